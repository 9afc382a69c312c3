/*
 * Shows one ad's detail in a dialog. The constructor copies the AdBody's text into a
 * SoftwareDetailView and switches it to launching when the package can already be launched. It
 * then starts one download for the icon and one per screenshot, all reporting to the same handler.
 * With related set, it also fills the grid with every other ad from MessageList. Everything is set
 * on the layout before setContentView.
 */
package com.nordato.appkb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Window;

import com.nordato.appkb.AdBody;
import com.nordato.appkb.DownloadProgressListener;
import com.nordato.appkb.Downloader;
import com.nordato.appkb.MessageList;
import com.nordato.appkb.download.DownloadTask;
import com.nordato.appkb.util.AppHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialog with an ad's detail view: its icon and screenshots are downloaded into place, and
 * with related set the grid lists the other ads.
 */
public class AdBannerView extends Dialog {

	Context context;
	AdBody adBody;
	boolean clicked, appInstalled;
	/**
	 * Hears of the downloaded images and APK.
	 */
	Handler downloadTarget;
	public SoftwareDetailView layout;
	int imageCount;

	public AdBannerView(Context context, AdBody body, boolean related) {
		super(context);
		this.context = context;
		this.adBody = body;
		// Must run before setContentView, since Android rejects window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		downloadTarget = new AdImageHandler(this);

		layout = new SoftwareDetailView(context, 0xff5297be);
		layout.setTitle(body.title);
		layout.setSubtitle(body.subtitle);
		layout.setName(body.name);
		layout.setType(body.category);
		layout.setVersion(body.version);
		layout.setSize(body.size);
		layout.setTime(body.time);
		layout.setLanguage(body.language);
		layout.setIntro(body.description);

		// The app counts as installed only when AppHelper can build a launch intent for its
		// package.
		appInstalled = AppHelper.buildLaunchIntent(context, body.packageName) != null;
		if (appInstalled) {
			layout.showLaunching();
		}

		// The icon has tag -1, the screenshots 0 to n-1.
		download(body.iconUrl, "icon.png.dat", -1);
		// A null image array means no screenshots. The placeholder count matches the downloads, so
		// each tag i has a slot to fill.
		imageCount = body.images == null ? 0 : body.images.length;
		layout.showPlaceholders(imageCount);
		for (int i = 0; i < imageCount; i++) {
			download(body.images[i], "image" + i + ".png.dat", i);
		}

		layout.setOnActionClickListener(new AdActionClickListener(this));

		if (related) {
			Map items = new HashMap();
			List list = MessageList.getInstance().getItems();
			for (int i = 0; i < list.size(); i++) {
				AdBody other = (AdBody) list.get(i);
				// Skips the shown ad. Keys are taken from items.size(), so they stay consecutive:
				// with ads 1, 2 and 3 and body 2, the keys are 0 for ad 1 and 1 for ad 3.
				if (other.id != body.id) {
					items.put(items.size(), other);
				}
			}
			layout.relatedGrid.setAdapter(new MsgAdapter(context, items));
			layout.showGrid();
		} else {
			layout.hideRelated();
		}

		setContentView(layout);
	}

	private void download(String url, String name, int tag) {
		// The target file is chosen by name and this ad's id.
		DownloadTask task = new DownloadTask(url, AppHelper.getDownloadFile(context, name, adBody.id), 0);
		// The tag is how the listener tells the icon from a screenshot and which screenshot it is.
		task.setTag(Integer.valueOf(tag));
		Downloader.start(context, task, new DownloadProgressListener(context, adBody, downloadTarget));
	}
}
