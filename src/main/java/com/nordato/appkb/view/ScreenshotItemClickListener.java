/*
 * Opens the full-screen gallery on the screenshot that was tapped.
 */
package com.nordato.appkb.view;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped screenshot opens the full-screen gallery at its position.
 */
class ScreenshotItemClickListener implements AdapterView.OnItemClickListener {

	final SoftwareDetailView owner;

	ScreenshotItemClickListener(SoftwareDetailView owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Selecting before showing makes the gallery open on the tapped screenshot rather than the
		// previous one.
		owner.fullscreenGallery.setSelection(position);
		owner.fullscreenGallery.setVisibility(View.VISIBLE);
	}
}
