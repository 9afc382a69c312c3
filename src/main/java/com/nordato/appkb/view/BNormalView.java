package com.nordato.appkb.view;

import android.content.Context;
import android.view.View;

/**
 * The floating banner that BannerController puts in its window.
 */
public class BNormalView extends BannerView implements View.OnClickListener {

	public boolean mHasWindowFocus = true;
	public boolean isShow;

	public BNormalView(Context context) {
		super(context);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		onBannerClicked();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		mHasWindowFocus = hasWindowFocus;
	}

	/**
	 * The rotation runs only while the banner is visible.
	 */
	public void setBannerVisibility(int visibility) {
		setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			resumeTimer();
		} else {
			pauseTimer();
		}
	}

	/**
	 * Shows the banner again, if it still qualifies when the main thread gets to it.
	 */
	public void reveal() {
		mHandler.post(new BannerRevealTask(this));
	}

	/**
	 * Saves the shown counts for the next request.
	 */
	public void saveState() {
		preADState();
	}
}
