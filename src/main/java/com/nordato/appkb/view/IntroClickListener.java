package com.nordato.appkb.view;

import android.view.View;

/**
 * Toggles the intro between five lines and all of it.
 */
class IntroClickListener implements View.OnClickListener {

	final SoftwareDetailView owner;

	IntroClickListener(SoftwareDetailView owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.introView.setMaxLines(owner.introView.getMaxLines() == 5 ? Integer.MAX_VALUE : 5);
	}
}
