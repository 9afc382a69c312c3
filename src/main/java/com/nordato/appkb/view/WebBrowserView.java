/*
 * Builds a browser screen in code: a RelativeLayout with a title strip at the top, a bottom
 * toolbar of back, forward, reload and open-externally buttons, a thin progress bar above the
 * toolbar, and a WebView filling the space between title and progress bar. Fixed numeric view ids
 * serve both as RelativeLayout anchors and as the keys onClick and the enable/disable helpers
 * switch on, so each id must match in every place it appears. Back and forward start disabled with
 * grayscale icons, and setButtonEnabled and setButtonDisabled swap between the colored and
 * grayscale icons. A WebProgressClient receives this view, and loadUrl is how content is put into
 * the WebView.
 */
package com.nordato.appkb.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordato.appkb.util.AppHelper;
import com.nordato.appkb.util.AssetDrawables;

import java.util.List;

public class WebBrowserView extends LinearLayout implements View.OnClickListener  {

    /**
     * Used to finish the screen, query the package manager, load asset drawables and convert dp to
     * pixels.
     */
    private Activity activity;
    ResultListener callback=null;

    public WebBrowserView(Activity activity){
        super(activity);
        this.activity = activity;
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutParams mParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(mParams);
        initViews(activity);
    }

    private LinearLayout toolbar;
    ImageButton backButton;
    ImageButton forwardButton;
    TextView titleView;
    ProgressBar progressBar;
    WebView webView;

    /**
     * Colored and grayscale icons are both kept so enabling or disabling a button only swaps
     * drawables without loading the asset again.
     */
    private Drawable backIcon;
    private Drawable forwardIcon;

    private Drawable forwardDisabledIcon;
    private Drawable backDisabledIcon;


    /**
     * The constructor calls this once to build the whole hierarchy.
     */
    public void initViews(Context context){
        RelativeLayout root = new RelativeLayout(context);
        root.setBackgroundColor(0xff5297be);

        this.addView(root);

        toolbar = new LinearLayout(context);
        // Id 20003 is the anchor for the progress bar's ABOVE rule.
        toolbar.setId(20003);
        toolbar.setBackgroundColor(0x991f0906);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);//垂直居中

        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Pinned to the bottom, so the progress bar and WebView stack upward from it.
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        root.addView(toolbar,toolbarParams);

        titleView = new TextView(context);
        // Id 20000 is the anchor for the WebView's BELOW rule.
        titleView.setId(20000);
        titleView.setTextSize(12.0f);
        titleView.setTextColor(Color.BLACK);
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { Color.WHITE, 0xffdddddd, Color.WHITE });
        // Pairs are x/y radii for top-left, top-right, bottom-right and bottom-left, giving 2dp
        // top corners and 1dp bottom corners.
        shape.setCornerRadii(new float[] { dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2),
                dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1) });
        titleView.setBackgroundDrawable(shape);

        titleView.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setSingleLine();

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.width=RelativeLayout.LayoutParams.MATCH_PARENT;
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(titleView,titleParams);

        backButton = new ImageButton(context);
        backButton.setId(20001);
        StateListDrawable backBackground = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so pressed gray wins over the
        // transparent enabled state; a disabled button matches neither and shows no background.
        backBackground.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xff777777));
        backBackground.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(Color.TRANSPARENT));
        backButton.setBackgroundDrawable(backBackground);
        // The grayscale icon is shown first because the WebView has no history yet.
        backDisabledIcon = AppHelper.grayscale(AssetDrawables.loadDrawable(activity,"b/a4.png"), 0);
        backIcon = AssetDrawables.loadDrawable(activity,"b/a4.png");
        backButton.setImageDrawable(backDisabledIcon);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // All four buttons use weight 1 with wrap-content widths, so spare toolbar width is split
        // evenly among them.
        backParams.weight = 1;
        backParams.gravity = Gravity.CENTER;
        toolbar.addView(backButton, backParams);
        backButton.setOnClickListener(this);

        forwardButton = new ImageButton(activity);
        forwardButton.setId(20002);
        StateListDrawable forwardBackground = new StateListDrawable();
        forwardBackground.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xff777777));
        forwardBackground.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(Color.TRANSPARENT));
        forwardButton.setBackgroundDrawable(forwardBackground);
        forwardDisabledIcon = AppHelper.grayscale(AssetDrawables.loadDrawable(activity,"b/a5.png"), 0);
        forwardIcon = AssetDrawables.loadDrawable(activity,"b/a5.png");
        forwardButton.setImageDrawable(forwardDisabledIcon);
        forwardButton.setOnClickListener(this);
        LinearLayout.LayoutParams forwardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        forwardParams.weight = 1;
        forwardParams.gravity = Gravity.CENTER;
        toolbar.addView(forwardButton,forwardParams);

        ImageButton reloadButton = new ImageButton(context);
        reloadButton.setId(20006);
        reloadButton.setImageDrawable(AssetDrawables.loadDrawable(context,"b/a7.png"));
        StateListDrawable reloadBackground = new StateListDrawable();
        reloadBackground.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xff777777));
        reloadBackground.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(Color.TRANSPARENT));
        reloadButton.setBackgroundDrawable(reloadBackground);
        LinearLayout.LayoutParams reloadParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        reloadParams.weight = 1;
        reloadParams.gravity = Gravity.CENTER;
        toolbar.addView(reloadButton, reloadParams);
        reloadButton.setOnClickListener(this);


        ImageButton openButton = new ImageButton(context);
        openButton.setId(20007);
        openButton.setImageDrawable(AssetDrawables.loadDrawable(context, "b/a6.png"));
        StateListDrawable openBackground = new StateListDrawable();
        openBackground.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xff777777));
        openBackground.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(Color.TRANSPARENT));
        openButton.setBackgroundDrawable(openBackground);
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        openParams.weight = 1;
        openParams.gravity = Gravity.CENTER;
        toolbar.addView(openButton, openParams);
        openButton.setOnClickListener(this);


        // The horizontal bar style can only be applied through this three-argument constructor
        // with the style attribute.
        progressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 8);

        progressParams.addRule(RelativeLayout.ABOVE,20003);

        progressBar.setId(20004);
        root.addView(progressBar, progressParams);

        // prepare WEBVIEW
        webView =new WebView(context);
        webView.setPadding(0, 0, 0, 0);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.WHITE);
        webView.requestFocus();

        WebSettings s = webView.getSettings();
        // Wide viewport plus overview mode load pages zoomed out to the screen width; built-in
        // zoom lets the user pinch in.
        s.setJavaScriptEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setSaveFormData(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        // The client gets a reference to this view; the package-private view fields and the
        // enable/disable helpers can be reached from classes in the same package.
        webView.setWebChromeClient(new WebProgressClient(this));
        // Setting any WebViewClient makes the WebView load clicked links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        webViewParams.addRule(RelativeLayout.BELOW,20000);
        // The WebView fills the space between the title (20000) and the progress bar (20004),
        // which sits above the toolbar.
        webViewParams.addRule(RelativeLayout.ABOVE,20004);

        root.addView(webView,webViewParams);
        // Both history buttons are made unclickable until something enables them.
        setButtonDisabled(forwardButton);
        setButtonDisabled(backButton);
    }



    @Override
    public void onClick(View v) {
        // The cases are the ids given in initViews; id 20005 finishes the hosting activity.
        switch (v.getId()){
            case 20001:
                // Taps at either end of the history do nothing.
                if(webView.canGoBack())
                    webView.goBack();
                break;
            case 20002:
                if(webView.canGoForward())
                    webView.goForward();
                break;
            case 20006:
                reload();
                break;
            case 20007:
                openInBrowser();
                break;
            case 20005:
                activity.finish();
                break;
        }
    }

    private void reload() {
        webView.reload();
    }
    private void openInBrowser() {
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        // getUrl is null before any page loads, and then the method returns without doing
        // anything.
        if(webView.getUrl()==null)return;
        browserIntent.setData(Uri.parse(webView.getUrl()));

        final PackageManager packageManager = activity.getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(
                browserIntent, 0);
        // The intent is started only when at least one activity can handle it, so a device with no
        // browser does not throw ActivityNotFoundException.
        if (list != null && list.size() != 0) {
            activity.startActivity(browserIntent);
        }

    }

    private int dpToPx(int dpValue) {
        return AppHelper.dp2px(activity,dpValue);
    }


    /**
     * Loading a page does not change the state of the back and forward buttons.
     */
    public void loadUrl(String url){
        webView.loadUrl(url);
    }


    /**
     * Only ids 20001 and 20002 get their colored icon back; any other button is just made enabled
     * and clickable.
     */
    void setButtonEnabled(ImageButton button) {
        button.setEnabled(true);
        button.setClickable(true);
        switch (button.getId()) {
            case 20001:
                button.setImageDrawable(backIcon);
                break;
            case 20002:
                button.setImageDrawable(forwardIcon);
                break;
        }
    }

    /**
     * Being final, this method cannot be overridden, so the calls made to it while the constructor
     * is still running always use this code.
     */
    final void setButtonDisabled(ImageButton button) {
        button.setEnabled(false);
        button.setClickable(false);
        switch (button.getId()) {
            case 20001:
                button.setImageDrawable(backDisabledIcon);
                break;
            case 20002:
                button.setImageDrawable(forwardDisabledIcon);
                break;

        }
    }
}
