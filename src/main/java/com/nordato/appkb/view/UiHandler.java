package com.nordato.appkb.view;

import android.os.Handler;
import android.os.Message;

/**
 * Selects the screenshot that a DelayedSelector sends in arg1.
 */
class UiHandler extends Handler {

	final SoftwareDetailView view;

	UiHandler(SoftwareDetailView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		view.screenshotGallery.setSelection(msg.arg1, true);
	}
}
