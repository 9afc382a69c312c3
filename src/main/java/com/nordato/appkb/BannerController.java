/*
 * Owns the one floating banner view and places it in a system overlay window through
 * WindowManager. show adds or moves the window, marks the view shown, requests a banner, resumes
 * its timer and reveals it. hide reverses the shown flag and timer and takes the window away, and
 * recycle saves the shown counts. It also holds the current AdHeader for the rest of the code.
 */
package com.nordato.appkb;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.nordato.appkb.view.BNormalView;

/**
 * 悬浮Banner窗口的控制类。The single instance keeps the first Context it was given.
 *
 */
public class BannerController {

    private static BannerController instance;

    final BNormalView view;

    private WindowManager windowManager;

    private AdHeader header = new AdHeader();

    private BannerController(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        view = new BNormalView(context);
    }

    public static BannerController getInstance(Context context) {
        if (instance == null) {
            instance = new BannerController(context);
        }
        return instance;
    }

    /**
     * Adds the banner window at x,y the first time, and moves it there afterwards.
     */
    public void show(int x, int y, boolean animated) {
        // From Android O, windows over other apps need TYPE_APPLICATION_OVERLAY; older versions
        // use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input to the windows beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP|LEFT gravity, x and y are offsets from the screen's top left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        if (animated) {
            params.windowAnimations = android.R.style.Animation_Toast;
        }

        // WindowManager throws IllegalStateException when a view already added is added again, so
        // an attached view is only updated.
        if (view.getParent() == null) {
            windowManager.addView(view, params);
        } else {
            windowManager.updateViewLayout(view, params);
        }

        view.isShow = true;
        view.requestBanner();
        view.resumeTimer();
        view.reveal();
    }

    public void hide() {
        view.isShow = false;
        view.pauseTimer();
        // hide may run while the window is not attached; the check keeps removeView away from a
        // view the manager does not hold.
        if (view.getParent() != null) {
            windowManager.removeView(view);
        }
    }

    /**
     * Saves the shown counts for the next request.
     */
    public void recycle() {
        view.saveState();
    }

    public void setVisibility(int visibility) {
        view.setBannerVisibility(visibility);
    }

    /**
     * Brings the banner back once ADActivity or WDActivity closes.
     */
    public void release() {
        view.reveal();
    }

    public AdHeader getHeader() {
        return header;
    }

    public void setHeader(AdHeader header) {
        this.header = header;
    }

    public void clearHeader() {
        // Leaves an empty header, with isAdvert false and no ads, instead of null.
        header = new AdHeader();
    }
}
