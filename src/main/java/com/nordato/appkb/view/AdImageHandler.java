/*
 * Receives messages for an AdBannerView on the handler's thread. A message with what 3 carries an
 * AdBody whose download is saved and then recorded or reported by ad type. Any other message
 * carries a bundle with an image index under "tag" and a file path under "filePath"; the file is
 * decoded and placed as the icon or as one screenshot.
 */
package com.nordato.appkb.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nordato.appkb.AdBody;
import com.nordato.appkb.util.ActionReporter;
import com.nordato.appkb.util.AdExposureRecorder;
import com.nordato.appkb.util.AppHelper;
import com.nordato.appkb.util.BitmapLoader;

class AdImageHandler extends Handler {
    final AdBannerView owner;

    AdImageHandler(AdBannerView owner){
        this.owner=owner;
    }
    @Override
    public void handleMessage(Message msg) {
        // msg.obj must be an AdBody here; ad types other than 1 and 2 are saved but neither
        // recorded nor reported.
        if (msg.what == 3) {
            AdBody body=(AdBody)msg.obj;
            AppHelper.saveDownloadApp(owner.context, body);
            if (body.adType == 1) {
                AdExposureRecorder.getInstance().record(owner.context, body.adId, 3);
            } else if (body.adType == 2) {
                ActionReporter.getInstance().report(owner.context, body.adId, 2);
            }
            return;
        }

        Bundle data = msg.getData();
        // Bundle.getInt returns 0 when the key is absent, so a message without "tag" fills
        // screenshot slot 0.
        int imgId = data.getInt("tag");
        String filePath = data.getString("filePath");
        if (filePath != null) {

            Bitmap bitmap = BitmapLoader.loadBitmap(owner.context, filePath);
            // The bitmap is dropped when decoding fails or the banner has no layout.
            if (bitmap != null && owner.layout != null) {
                if (imgId == -1) {
                    owner.layout.setIcon(bitmap);
                } else if (imgId > -1 && imgId < owner.imageCount) {
                    owner.layout.addScreenshot(bitmap, imgId);
                }
            }
        }
    }
}
