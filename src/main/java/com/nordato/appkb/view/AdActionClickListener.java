/*
 * Handles taps on the views of an AdBannerView, choosing the action by the Integer tag on the
 * tapped view and reading ad data, context and state flags from the owning banner. Tag 2 opens a
 * built page URL, tag 1 runs the one-time main ad action, tag 4 shows a thank-you toast naming the
 * ad, and tag 11 shares the ad's text through a chooser.
 */
package com.nordato.appkb.view;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.nordato.appkb.ADActivity;
import com.nordato.appkb.util.ActionReporter;
import com.nordato.appkb.util.AdExposureRecorder;
import com.nordato.appkb.util.AppHelper;

class AdActionClickListener implements View.OnClickListener {

    final AdBannerView owner;

    AdActionClickListener(AdBannerView owner){
        this.owner=owner;
    }

    @Override
    public void onClick(View v) {
        // The tag must be an Integer because it is unboxed for the switch; tags with no matching
        // case do nothing.
        switch ((Integer) v.getTag()) {
            case 2:
                owner.context.startActivity(AppHelper.createWebIntent(AppHelper
                        .buildPageUrl(owner.adBody.name, owner.adBody.url)));
                break;
            case 1:
                // The flag is set before any work, so later taps with tag 1 do nothing while it
                // stays true.
                if (!owner.clicked) {
                    owner.clicked = true;

                    if (owner.adBody.adType == 1) {
                        AdExposureRecorder.getInstance().record(owner.context, owner.adBody.adId,
                                2);
                    } else if (owner.adBody.adType == 2) {
                        ActionReporter.getInstance().report(owner.context, owner.adBody.adId, 1);
                        // For ad type 2 with the app already installed, the break leaves the whole
                        // switch, so the app opens instead of a download starting and onAdClicked
                        // is skipped.
                        if (owner.appInstalled) {
                            AppHelper.openApp(owner.context, owner.adBody.packageName);
                            break;
                        }
                    }
                    // Ad types other than 1 and 2 record nothing but still download; the cast on
                    // the next line requires the context to be an ADActivity.
                    AppHelper.startDownload(owner.context, owner.adBody, owner.downloadTarget);
                    ((ADActivity) owner.context).onAdClicked();
                }
                break;
            case 4:
                Toast.makeText(owner.context,
                        "感谢您对" + owner.adBody.name + "的支持！", Toast.LENGTH_SHORT)
                        .show();
                break;
            case 11:
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain"); // 纯文本
                intent.putExtra(Intent.EXTRA_TEXT,
                        owner.adBody.title + "  \n" + owner.adBody.description + " \n" + owner.adBody.url);
                // The flag goes on the inner send intent; the chooser itself is started from the
                // owner's context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                owner.context.startActivity(Intent.createChooser(intent, "请选择共享方式"));
                break;
        }
    }

}
