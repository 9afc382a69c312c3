package com.nordato.appkb;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.nordato.appkb.util.AppHelper;

/**
 * Banner广告管理类
 *
 */
public class BManager {

    private BannerController banner;

    public static final int TOP = 0;

    /**
     * BOTTOM and RIGHT are not final. The first call that passes -2 replaces them with the
     * measured pixel value, so later callers must pass the current field, not a literal -2.
     */
    public static int BOTTOM = -2;

    public static final int LEFT = 0;

    public static int RIGHT = -2;

    /**
     * The -1 centring values get no special handling here and reach banner.show unchanged.
     */
    public static final int CENTER_HORIZONTAL = -1; // 横向居中

    public static final int CENTER_VERTICAL = -1; // 纵向居中

    static String cooId = null;

    private Context context;

    /**
     * When the stored timestamp has expired, the new time is saved first, then the downloaded-app
     * list and the cache are cleared.
     */
    private BManager(Context context) {
        this.context = context;
        banner = BannerController.getInstance(context);

        /*
         * 判断是否更新请求内容
         */
        if (AppHelper.isTimestampExpired(context)) {
            AppHelper.saveCurrentTime(context);
            AppHelper.clearDownloadApps(context);
            AppHelper.clearCache();
        }
    }

    private static BManager manager;

    /**
     * 获取SDK操作句柄
     *
     * @return 返回SDK操作句柄
     */
    public static BManager getInstance(Context context) {
        // Keeps the Context from the first call. Contexts passed later are ignored.
        if (manager == null) {
            manager = new BManager(context);
        }
        return manager;
    }

    /**
     * 设置cooId
     *
     * @param id cooId
     */
    public void setCooId(String id) {
        AppHelper.saveCooId(context, id);
    }

    /**
     * 在指定位置显示Banner条幅
     *
     * @param x        Banner条幅横坐标
     * @param y        Banner条幅纵坐标
     * @param animated 是否开启动画
     */
    public void showTopBanner(int x, int y, boolean animated) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (y == BOTTOM) {
            y = display.getHeight();
            BOTTOM = y;
        }

        if (x == RIGHT) {
            x = getDisplayWidthPixels(context);
            RIGHT = x;
        }

        banner.show(x, y, animated);
    }

    /**
     * 在指定位置显示Banner条幅
     *
     * @param x Banner条幅横坐标
     * @param y Banner条幅纵坐标
     */
    public void showTopBanner(int x, int y) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (y == BOTTOM) {
            y = display.getHeight();
            BOTTOM = y;
        }

        if (x == RIGHT) {
            x = getDisplayWidthPixels(context);
            RIGHT = x;
        }
        // This overload always animates.
        banner.show(x, y, true);
    }

    /**
     * 在顶端显示Banner条幅
     */
    public void showTopBannerOnTop() {
        showTopBanner(LEFT, TOP, true);
    }

    /**
     * 在底部显示Banner条幅
     */
    public void showTopBannerOnBottom() {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The bottom position is the display height used as the y coordinate.
        showTopBanner(LEFT, display.getHeight(), true);
    }

    /**
     * 关闭顶部Banner条幅广告
     */
    public void removeTopBanner() {
        banner.hide();
    }

    /**
     * 关闭并回收Banner条幅
     */
    public void recycle() {
        removeTopBanner();
        banner.recycle();

        // Same expiry check as the constructor, run after the banner is hidden and recycled.
        if (AppHelper.isTimestampExpired(context)) {
            AppHelper.saveCurrentTime(context);
            AppHelper.clearCache();
            AppHelper.clearDownloadApps(context);
        }
    }

    /**
     * 获取手机屏幕宽度
     *
     * @param context 上下文
     * @return 手机屏幕宽度
     */
    private int getDisplayWidthPixels(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // In orientations other than portrait, width and height are swapped, so the
        // value stays the portrait width. A 1080x1920 device held in landscape reports 1920 wide
        // and returns 1080.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return dm.widthPixels;
        }
        return dm.heightPixels;
    }

    private int getDisplayHeightPixels(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Mirror of getDisplayWidthPixels: returns the portrait height, e.g. 1920 on a 1080x1920
        // device in either orientation.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return dm.heightPixels;
        }
        return dm.widthPixels;
    }
}
