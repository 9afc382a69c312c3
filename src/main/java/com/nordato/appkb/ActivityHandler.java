/*
 * Handles the message sent once an ad's APK has downloaded. It adds the ad to the saved list of
 * downloaded apps, then reports the download: exposure code 3 for adType 1, or action 2 for adType
 * 2.
 */
package com.nordato.appkb;

import android.os.Handler;
import android.os.Message;

import com.nordato.appkb.util.ActionReporter;
import com.nordato.appkb.util.AdExposureRecorder;
import com.nordato.appkb.util.AppHelper;

/**
 * ADActivity的下载事件处理
 *
 */
class ActivityHandler extends Handler {

    final ADActivity activity;

    ActivityHandler(ADActivity activity) {
        this.activity = activity;
    }

    /**
     * what 3 carries the AdBody whose APK is downloaded.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 3) {
            AdBody body = (AdBody) msg.obj;
            AppHelper.saveDownloadApp(activity, body);
            // Any other adType is saved but reported nowhere.
            if (body.adType == 1) {
                AdExposureRecorder.getInstance().record(activity, body.adId, 3);
            } else if (body.adType == 2) {
                ActionReporter.getInstance().report(activity, body.adId, 2);
            }
        }
    }
}
