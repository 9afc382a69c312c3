/*
 * Asks the ad server for ads, reports ad states and downloads the floating banner's images.
 * fetchAds starts a SendThread built from this manager and the request arguments. fetchAdsInternal
 * does the blocking request: it posts device info with the saved shown counts, parses the answer
 * into an AdHeader, adds each AdBody to MessageList and may tell the listener. Image downloads use
 * this object as their DownloadListener, and each finished image is handed to BannerController's
 * view on the main thread.
 */
package com.nordato.appkb;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.nordato.appkb.download.DownloadListener;
import com.nordato.appkb.download.DownloadTask;
import com.nordato.appkb.util.AppHelper;
import com.nordato.appkb.util.AssetDrawables;
import com.nordato.appkb.util.BitmapLoader;
import com.nordato.appkb.util.Logger;
import com.nordato.appkb.view.BNormalView;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * 广告请求与上报
 *
 */
public class AdManager implements DownloadListener {

    Context context;

    private AdListListener listener;

    /**
     * Download callbacks arrive on the download thread, and views may only be touched from the
     * main looper, so results are posted through this handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdManager(Context context) {
        this.context = context;
    }

    public void setListener(AdListListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches on a SendThread. The listener hears of the answer only when notify is set.
     */
    public void fetchAds(String tag, String label, boolean notify) {
        new SendThread(this, tag, label, notify).start();
    }

    /**
     * Blocks on the network, so it must run off the main thread. Any failure ends with a log line
     * and no listener call: an exception while building the request, a null answer or bad JSON.
     */
    void fetchAdsInternal(Context ctx, String tag, String label, boolean notify) {
        try {
            DeviceInfo info = new DeviceInfo(ctx);
            // The shown counts saved by BannerView.preADState.
            info.advertState = ctx.getSharedPreferences("badstate", Context.MODE_PRIVATE)
                    .getString("currentState", null);
            info.currentId = tag;
            JSONObject json = info.toJson();
            json.put("label", label);

            // false makes postJson wait and return the answer body.
            String answer = AppHelper.postJson(ctx, "ads", json, false);
            if (answer == null)
                return;

            AdHeader header = new AdHeader();
            header.fromJson(new JSONObject(answer));
            // The ads are queued into MessageList even when notify is false.
            for (Iterator it = header.list.iterator(); it.hasNext(); ) {
                MessageList.getInstance().add((AdBody) it.next());
            }

            if (notify && listener != null) {
                listener.onAdBodyList(header);
            }
        } catch (Exception e) {
            Logger.log("fetch failed: " + e);
        }
    }

    /**
     * Sends the ad's id, the state and the header's isAdvert flag on a background thread; the
     * answer is not read.
     */
    public void reportAdState(Context ctx, AdHeader header, AdBody body, int state) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", body.id);
            json.put("state", state);
            json.put("isAdvert", header.isAdvert);
            AppHelper.postJson(ctx, "report", json, true);
        } catch (Exception e) {
            Logger.log("report failed: " + e);
        }
    }

    public void downloadBanner(AdBody body) {
        download(body.bannerUrl, "banner.png.dat", body);
    }

    public void downloadIcon(AdBody body) {
        download(body.iconUrl, "icon.png.dat", body);
    }

    private void download(String url, String name, AdBody body) {
        // Each ad has its own folder, download/kbanner/<id>/, so the banner and icon of different
        // ads never overwrite each other. The body is set as the tag so that onStatusChanged can
        // tell which ad the image belongs to.
        DownloadTask task = new DownloadTask(url, AppHelper.getDownloadFile(context, name, body.id), 0);
        task.setTag(body);
        Downloader.start(context, task, this);
    }

    /**
     * A finished image goes to the banner, on the main thread, while its ad is still the one
     * shown.
     */
    @Override
    public void onStatusChanged(final DownloadTask task, int status) {
        // Only status 4 (finished) matters; a stopped download (5) leaves the banner unchanged.
        if (status != 4)
            return;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BNormalView view = BannerController.getInstance(context).view;
                // If the banner has moved on to another ad in the meantime, the image is dropped.
                if (!view.isCurrentMsg(((AdBody) task.getTag()).id))
                    return;

                File file = task.getFile();
                Bitmap bitmap = BitmapLoader.loadBitmap(context, file.getPath());
                // The file name tells the two kinds apart: names starting with "banner" come from
                // downloadBanner, all others from downloadIcon.
                if (file.getName().startsWith("banner")) {
                    view.setBannerImage(bitmap);
                } else {
                    view.setIconImageView(AssetDrawables.toDrawable(context, bitmap));
                }
            }
        });
    }

    @Override
    public void onProgress(DownloadTask task, long downloaded) {
    }
}
