package com.nordato.appkb.view;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap in the full-screen gallery closes it on the same screenshot.
 */
class FullscreenItemClickListener implements AdapterView.OnItemClickListener {

	final SoftwareDetailView owner;

	FullscreenItemClickListener(SoftwareDetailView owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		owner.hideFullscreen();
		owner.setSelectedIndex(position, true);
	}
}
