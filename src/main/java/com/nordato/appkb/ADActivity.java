package com.nordato.appkb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.nordato.appkb.download.DownloadInitializer;
import com.nordato.appkb.util.AdExposureRecorder;
import com.nordato.appkb.util.AppHelper;
import com.nordato.appkb.util.Logger;
import com.nordato.appkb.view.AdBannerView;
import com.nordato.appkb.view.SoftwareDetailView;

import java.util.Stack;

/**
 * 手机上的确认下载页面
 */
public class ADActivity extends Activity {

    /**
     * Passed to AppHelper.startDownload when the ad is downloaded without a dialog.
     */
    Handler handler = new ActivityHandler(this);
    private AdBody message;
    private AdBannerView dialog;
    AdBannerView extraDialog;

    private Handler uiHandler;

    /**
     * Stack of SoftwareDetailView. The bottom entry is the first view pushed, and popView finishes
     * the activity rather than empty the stack.
     */
    private Stack viewStack = new Stack();
    protected SoftwareDetailView currentView;

    private TranslateAnimation slideOutToLeft;
    private TranslateAnimation slideInFromRight;
    private TranslateAnimation slideOutToRight;
    private TranslateAnimation slideInFromLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiHandler = new Handler();

        DownloadInitializer.init(this);

        // Window features must be requested before any content is set, so this comes before
        // showAdDialog.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without a "message" extra the activity finishes without showing anything.
        message = (AdBody) getIntent().getExtras().getSerializable("message");
        if (null != message) {
            showAdDialog();
        } else {
            finish();
        }

        initAnimations();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent replaces the current message. One with no "message" extra finishes the
        // activity even while a dialog is showing.
        message = (AdBody) intent.getExtras().getSerializable("message");
        if (null != message) {
            Logger.log("DDDDDDDDDDD");
            showAdDialog();
        } else {
            finish();
        }
    }

    private void showAdDialog() {
        // With showDialog set, the shared banner is hidden and a confirmation dialog is shown.
        // Otherwise exposure code 2 is recorded, the download starts at once and the activity
        // closes.
        Logger.log("showDialog-----------" + message.showDialog);
        // 是否弹框
        if (message.showDialog) {
            BannerController.getInstance(this).setVisibility(View.GONE);
            dialog = new AdBannerView(this, message, true);
            dialog.show();
            dialog.layout.relatedGrid.setOnItemClickListener(new ItemClickListener(
                    this));
        } else {
            Logger.log("是否弹框");
            AdExposureRecorder.getInstance().record(this, message.id, 2);
            AppHelper.startDownload(this, message, handler);
            finish();
        }
    }

    /**
     * The download has started: the dialogs close with the activity.
     */
    public void onAdClicked() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (extraDialog != null) {
            extraDialog.dismiss();
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while either dialog is showing. Once a dialog exists but is hidden,
        // back pops one detail view instead of the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (dialog != null && dialog.isShowing()) {
                return true;
            }

            if (extraDialog != null && extraDialog.isShowing()) {
                return true;
            }

            if ((dialog != null && !dialog.isShowing())
                    || (extraDialog != null && !extraDialog.isShowing())) {
                popView();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases the BannerController shared with other screens of the SDK.
        BannerController.getInstance(this).release();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The old top view slides out to the left and the new one slides in from the right. The very
     * first view is shown with no animation.
     */
    public void pushView(SoftwareDetailView softwareDetailView) {
        if (viewStack.size() > 0) {
            View topView = (View) viewStack.peek();
            topView.clearFocus();
            topView.startAnimation(slideOutToLeft);
        }
        viewStack.push(softwareDetailView);

        currentView = softwareDetailView;
        this.setContentView(currentView);
        currentView.requestFocus();
        if (viewStack.size() > 1) {
            currentView.startAnimation(slideInFromRight);
        }
    }

    /**
     * Returns the new top view, or null after finish() when at most one view remains.
     */
    public View popView() {
        if (viewStack.size() > 1) {
            View topView = (View) viewStack.pop();
            topView.clearFocus();
            topView.startAnimation(slideOutToRight);

            currentView = (SoftwareDetailView) viewStack.peek();
            this.setContentView(currentView);
            currentView.requestFocus();
            currentView.startAnimation(slideInFromLeft);
            return currentView;
        } else {
            finish();
            return null;
        }
    }

    @Override
    public String toString() {
        return "&*";
    }

    private void initAnimations() {
        // Offsets are fractions of the view's own width: -1f moves it one full width to the left,
        // 1f one full width to the right.
        slideOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f);

        slideOutToLeft.setDuration(400);
        // fillAfter keeps each view at its end position, so an outgoing view stays off screen
        // after its 400 ms linear slide.
        slideOutToLeft.setFillAfter(true);
        slideOutToLeft.setInterpolator(new LinearInterpolator());

        slideInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f);

        slideInFromRight.setDuration(400);
        slideInFromRight.setFillAfter(true);
        slideInFromRight.setInterpolator(new LinearInterpolator());

        slideOutToRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f);

        slideOutToRight.setDuration(400);
        slideOutToRight.setFillAfter(true);
        slideOutToRight.setInterpolator(new LinearInterpolator());

        slideInFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f);

        slideInFromLeft.setDuration(400);
        slideInFromLeft.setFillAfter(true);
        slideInFromLeft.setInterpolator(new LinearInterpolator());
    }
}
