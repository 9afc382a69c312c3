/*
 * Lays out one row of the related grid: a 40 dp icon on the left and a column with a title over a
 * smaller grey subtitle. The fields are left open for the adapter to fill per ad.
 */
package com.nordato.appkb.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordato.appkb.util.AppHelper;

/**
 * One row of the related grid: icon, name and summary.
 */
class MsgHolder extends LinearLayout {

	final MsgAdapter adapter;
	ImageView image;
	TextView title, subtitle;

	MsgHolder(MsgAdapter adapter, Context context) {
		super(context);
		this.adapter = adapter;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// One 5 dp value serves as the row's padding and as the gap between the icon and the
		// texts.
		int margin = AppHelper.dp2px(context, 5);
		setPadding(margin, margin, margin, margin);

		image = new ImageView(context);
		addView(image, AppHelper.dp2px(context, 40), AppHelper.dp2px(context, 40));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(margin, 0, 0, 0);
		addView(texts, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		title = new TextView(context);
		title.setTextSize(15);
		title.setTextColor(0xff34424b);
		// One line each, so long names or summaries don't make a row taller.
		title.setSingleLine();
		texts.addView(title);

		subtitle = new TextView(context);
		subtitle.setTextSize(12);
		subtitle.setTextColor(0xff666666);
		subtitle.setSingleLine();
		texts.addView(subtitle);
	}
}
