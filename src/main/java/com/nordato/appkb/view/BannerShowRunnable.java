package com.nordato.appkb.view;

import android.text.TextUtils;

/**
 * Shows the rotation's current message on the main thread, clickable again: the banner image when
 * it has one, else icon, title and subtitle.
 */
class BannerShowRunnable implements Runnable {

	final BannerRotateTask task;

	BannerShowRunnable(BannerRotateTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		BannerView view = task.bannerView;
		view.setClickable(true);
		if (!TextUtils.isEmpty(view.mCurrentMsg.bannerUrl)) {
			view.showBannerImage();
		} else {
			view.showLayout(true);
		}
	}
}
