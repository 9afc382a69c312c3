package com.nordato.appkb.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Backgrounds of the detail view's title and bottom bars, in the theme colour.
 */
class ThemeHelper {

	final SoftwareDetailView owner;
	Drawable titleBackground, bottomBarBackground;

	ThemeHelper(SoftwareDetailView owner, int color) {
		this.owner = owner;
		titleBackground = new ColorDrawable(color);
		bottomBarBackground = new ColorDrawable(color);
	}
}
