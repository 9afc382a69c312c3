/*
 * Builds a horizontal ad row in code: an icon on the left and a vertical column holding a one-line
 * title above a one-line subtitle, on a flat blue rounded background. Callers fill it through the
 * three setters after construction, and every size goes through dp(), which reads the stored
 * context.
 */
package com.nordato.appkb.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordato.appkb.util.AppHelper;

public class AdInfoLayout extends LinearLayout {
	private ImageView icon;
	private TextView title;
	private TextView subtitle;
	private Context context;
	
	@SuppressWarnings("deprecation")
	public AdInfoLayout(Context context) {
		super(context);
		// Assigned before the background is built, because every dp() call below reads this field.
		this.context = context;
		
		// All three color stops are the same, so the gradient paints a flat fill.
		GradientDrawable grad = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xff0978bf, 0xff0978bf, 0xff0978bf });
		
		// Radii go in x,y pairs clockwise from top-left, so the two top corners get 2dp and the
		// two bottom corners 1dp.
		grad.setCornerRadii(new float[] {
				dp(2), dp(2),  
				dp(2), dp(2),  
				dp(1), dp(1),
				dp(1), dp(1) });

		setBackgroundDrawable(grad);
		
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		icon = new ImageView(context);
		icon.setScaleType(ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
	    	LinearLayout.LayoutParams.WRAP_CONTENT);
		iconParams.gravity=Gravity.CENTER_VERTICAL;
		iconParams.setMargins(dp(3), dp(1), dp(3), dp(1));
		addView(icon, iconParams);
		
		LinearLayout subLayout = new LinearLayout(context);
	    subLayout.setOrientation(LinearLayout.VERTICAL);
	    addView(subLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
		
		title = new TextView(context);
		title.setTextSize(16);
		title.setTextColor(0xffffff00);
		// One END truncation setting is shared by the title and the subtitle, so text too long for
		// its single line ends in an ellipsis.
		TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
		title.setEllipsize(ellipsize);
		title.setSingleLine(true);
	    LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 
	    		LayoutParams.WRAP_CONTENT);
	    titleParams.setMargins(0, dp(4), 0, 0);
	    subLayout.addView(title, titleParams);
	    
	    subtitle = new TextView(context);
	    subtitle.setTextSize(12);
	    subtitle.setSingleLine(true);
	    subtitle.setEllipsize(ellipsize);
	    subtitle.setTextColor(0xffffffff);
	    LinearLayout.LayoutParams subParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
	    subParams.setMargins(0, dp(5), 0, 0);
	    subLayout.addView(subtitle, subParams);
	}
	
	public void setIconDrawable(Drawable iconDrawable) {
	  // The drawable becomes the icon view's background, not its image content, so under
	  // WRAP_CONTENT the view takes its size from that drawable.
	  icon.setBackgroundDrawable(iconDrawable);
	}
	
	public void setTitle(String titleText) {
		title.setText(titleText);
	}
	
	public void setSubtitle(String subtitleText) {
		// subtitleText must be non-null because it is trimmed, and leading and trailing whitespace
		// is dropped before display.
		subtitle.setText(subtitleText.trim());
	}
	
	private int dp(int value) {
		return AppHelper.dp2px(context, value);
	}
}
