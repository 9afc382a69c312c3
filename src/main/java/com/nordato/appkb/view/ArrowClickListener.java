package com.nordato.appkb.view;

/**
 * The arrow under the intro toggles it as a tap on the intro does.
 */
class ArrowClickListener extends IntroClickListener {

	ArrowClickListener(SoftwareDetailView owner) {
		super(owner);
	}
}
