/*
 * Builds, entirely in code, a detail screen for one application. It has a title bar with an icon
 * and two text lines, a scrolling body and a bottom bar with three tagged controls. The body holds
 * a name, a screenshot gallery, optional info rows, a capped intro and a related-apps grid.
 * Callers fill the screen through the setters after construction. The screenshot methods push the
 * same bitmaps into both the inline gallery and a hidden full-screen gallery stacked over the
 * content. Clicks on the bottom bar go through onClick to whatever listener
 * setOnActionClickListener stored.
 */
package com.nordato.appkb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nordato.appkb.util.AppHelper;
import com.nordato.appkb.util.AssetDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// 客户端软件详情视图
public class SoftwareDetailView extends RelativeLayout implements OnClickListener {
   private ImageView iconView, downloadIcon;
   private TextView titleView, subtitleView, nameView, typeView, 
         versionView, sizeView, timeView, languageView, downloadLabel;
   TextView introView;
   ImageView expandButton;
   private LinearLayout contentLayout, relatedSection;
   private ProgressBar loadingBar;
   public MyGridView relatedGrid;
   ImageGallery screenshotGallery, fullscreenGallery;
   private OnClickListener clickListener;
   /**
    * Count passed to the last showPlaceholders call, zero before that; setScreenshots preselects
    * the second image only when it is above 2.
    */
   private int imageCount;
   boolean initialized = false, dirty = false;
   Map cache = new HashMap();
   /**
    * Created with a reference back to this view before any child is built.
    */
   Handler handler; // UI handler
   /**
    * Last index given to setSelectedIndex; scheduleSelection receives it when fading is requested.
    */
   int selectedIndex;
   ResultListener resultListener;
   /**
    * Held so the screenshot methods can read the display metrics through the window service.
    */
   Context context;
   private ThemeHelper theme;

   /**
    * Builds the entire view tree in one pass; theme is handed to ThemeHelper, whose title and
    * bottom bar backgrounds are applied below. Views are added in on-screen order, so moving an
    * addView call moves that element on screen.
    */
   public SoftwareDetailView(Context context, int theme) {
      super(context);
      this.context = context;
      handler = new UiHandler(this);
      // ThemeHelper must exist before the title container and bottom bar read its titleBackground
      // and bottomBarBackground fields.
      this.theme = new ThemeHelper(this, theme);
      contentLayout = new LinearLayout(context);
      contentLayout.setOrientation(LinearLayout.VERTICAL);
      RelativeLayout.LayoutParams padParam;
         contentLayout.setBackgroundColor(Color.WHITE);
         // The white content panel fills this RelativeLayout with a 2dp inset on each side; the
         // full-screen gallery added at the end has no inset.
         padParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
               LayoutParams.FILL_PARENT);
         padParam.setMargins(AppHelper.dp2px(context, 2),
               AppHelper.dp2px(context, 2),
               AppHelper.dp2px(context, 2),
               AppHelper.dp2px(context, 2));
      this.addView(contentLayout, padParam);
      // Solid fill for the title bar and the bottom bar; in both places a theme drawable set right
      // after replaces it as the background.
      int bgColor = Color.parseColor("#5297be");
      // 标题区
      LinearLayout titleContainer = new LinearLayout(context);
      titleContainer.setOrientation(LinearLayout.HORIZONTAL);
      titleContainer.setBackgroundColor(bgColor);
      titleContainer.setBackgroundDrawable(this.theme.titleBackground);
      contentLayout.addView(titleContainer, LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      iconView = new ImageView(context);
      iconView.setImageDrawable(AssetDrawables.loadDrawable(context, "b/a0.png"));
      LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.gravity = Gravity.CENTER_VERTICAL;
      linearParam.setMargins(AppHelper.dp2px(context, 5),
            AppHelper.dp2px(context, 5), AppHelper.dp2px(context, 3),
            AppHelper.dp2px(context, 5));
      titleContainer.addView(iconView, linearParam);
      LinearLayout titleTextContainer = new LinearLayout(context);
      titleTextContainer.setOrientation(LinearLayout.VERTICAL);
      // Weight 1 gives the text column all the width the icon leaves, so single-line titles end in
      // an ellipsis instead of widening the bar.
      linearParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      linearParam.gravity = Gravity.CENTER_VERTICAL;
      // Unlike the surrounding margins, this value is raw pixels and is not passed through dp2px.
      linearParam.leftMargin = 5;
      titleContainer.addView(titleTextContainer, linearParam);
      titleView = new TextView(context);
      titleView.setTextColor(Color.WHITE);
      titleView.setTextSize(18);
      titleView.setSingleLine();
      titleView.setEllipsize(TruncateAt.END);
      titleTextContainer.addView(titleView, LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      subtitleView = new TextView(context);
      subtitleView.setTextColor(Color.WHITE);
      subtitleView.setTextSize(16);
      subtitleView.setSingleLine();
      subtitleView.setEllipsize(TruncateAt.END);
      titleTextContainer.addView(subtitleView, LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      // 标题分割线
      ImageView titleDivider = new ImageView(context);
      titleDivider.setBackgroundColor(0xffb9bcbd);
      // A height of 1 is raw pixels, so each divider in this view stays one pixel thick at every
      // density.
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
      contentLayout.addView(titleDivider, linearParam);
      // 主要内容区
      ScrollView mainContent = new ScrollView(context);
      // Weight 1 with wrap height makes the scroll area take whatever height the title bar and
      // bottom bar leave, which keeps the bottom bar pinned below it.
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      contentLayout.addView(mainContent, linearParam);
      LinearLayout mainContentWrapper = new LinearLayout(context);
      mainContentWrapper.setOrientation(LinearLayout.VERTICAL);
      // Bottom padding leaves 10dp under the last section when scrolled to the end.
      mainContentWrapper.setPadding(0, 0, 0, AppHelper.dp2px(context, 10));
      mainContent.addView(mainContentWrapper, LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      // 应用名称
      nameView = new TextView(context);
      nameView.setTextSize(16);
      nameView.setTextColor(0xff34424b);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.leftMargin = linearParam.rightMargin = AppHelper.dp2px(context, 5);
      linearParam.topMargin = AppHelper.dp2px(context, 10);
      mainContentWrapper.addView(nameView, linearParam);
      // 截图
      screenshotGallery = new ImageGallery(context);
      screenshotGallery.setBackgroundColor(Color.rgb(236, 236, 236));
      // Gallery padding and spacing are raw pixels, not dp.
      screenshotGallery.setPadding(0, 20, 0, 40);
      screenshotGallery.setSpacing(10);
      screenshotGallery.setFadingEdgeLength(0);
      screenshotGallery.setUnselectedAlpha(1.1f);
      // These two bitmaps become the default images for both galleries, and the full-screen one
      // reuses the same instances.
      Bitmap defaultScreenshot = AssetDrawables.loadBitmap(context, "b/a11.png");
      Bitmap secondaryScreenshot = AssetDrawables.loadBitmap(context, "b/a12.png");
      // Bitmap density 240 makes Android scale them by screen dpi over 240 when drawn: on a 160
      // dpi screen a 300 px image draws 200 px wide.
      defaultScreenshot.setDensity(240);
      secondaryScreenshot.setDensity(240);
      screenshotGallery.setDefaultImages(defaultScreenshot, secondaryScreenshot);
      linearParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.topMargin = AppHelper.dp2px(context, 10);
      mainContentWrapper.addView(screenshotGallery, linearParam);
      // type
      typeView = new TextView(context);
      typeView.setTextSize(14);
      typeView.setTextColor(0xff666666);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.setMargins(AppHelper.dp2px(context, 5), AppHelper.dp2px(context, 10), 0, 0);
      mainContentWrapper.addView(typeView, linearParam);
      // Hidden until setType gets a non-empty string; version, size, time and language below start
      // GONE the same way.
      typeView.setVisibility(View.GONE);
      // version/size
      LinearLayout wrapper = new LinearLayout(context);
      wrapper.setOrientation(LinearLayout.HORIZONTAL);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.setMargins(AppHelper.dp2px(context, 5), AppHelper.dp2px(context, 5), 0, 0);
      mainContentWrapper.addView(wrapper, linearParam);
      versionView = new TextView(context);
      versionView.setTextColor(0xff666666);
      versionView.setTextSize(14);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.weight = 1;
      wrapper.addView(versionView, linearParam);
      versionView.setVisibility(View.GONE);
      sizeView = new TextView(context);
      sizeView.setTextColor(0xff666666);
      sizeView.setTextSize(14);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.weight = 1;
      wrapper.addView(sizeView, linearParam);
      sizeView.setVisibility(View.GONE);
      // time/language
      wrapper = new LinearLayout(context);
      wrapper.setOrientation(LinearLayout.HORIZONTAL);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.setMargins(AppHelper.dp2px(context, 5),
            AppHelper.dp2px(context, 5), 0, AppHelper.dp2px(context, 5));
      mainContentWrapper.addView(wrapper, linearParam);
      timeView = new TextView(context);
      timeView.setTextColor(0xff666666);
      timeView.setTextSize(14);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.weight = 1;
      wrapper.addView(timeView, linearParam);
      timeView.setVisibility(View.GONE);
      languageView = new TextView(context);
      languageView.setTextColor(0xff666666);
      languageView.setTextSize(14);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.weight = 1;
      wrapper.addView(languageView, linearParam);
      languageView.setVisibility(View.GONE);
      // 介绍
      LinearLayout introContainer = new LinearLayout(context);
      introContainer.setOrientation(LinearLayout.VERTICAL);
      mainContentWrapper.addView(introContainer, LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      introContainer.setGravity(Gravity.CENTER_HORIZONTAL);
      ImageView introDivider = new ImageView(context);
      introDivider.setBackgroundColor(0xffb9bcbd);
      linearParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, 1);
      introContainer.addView(introDivider, linearParam);
      linearParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      TextView title = new TextView(context);
      title.setText("软件介绍：");
      title.setTextSize(17);
      title.setTextColor(0xff1e840a);
      title.setPadding(AppHelper.dp2px(context, 5), AppHelper.dp2px(context, 2), 0, 0);
      introContainer.addView(title, linearParam);
      introView = new TextView(context);
      introView.setTextSize(15);
      // Line spacing adds 5dp between lines on top of the normal 1x multiplier.
      introView.setLineSpacing(AppHelper.dp2px(context, 5), 1);
      introView.setTextColor(0xff666666);
      linearParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.leftMargin = linearParam.rightMargin = AppHelper.dp2px(context, 5);
      introContainer.addView(introView, linearParam);
      // The intro starts capped at five lines; both the text and expandButton get click listeners
      // that hold this view.
      introView.setMaxLines(5);
      introView.setOnClickListener(new IntroClickListener(this));
      expandButton = new ImageView(context);
      linearParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.gravity = Gravity.RIGHT;
      linearParam.rightMargin = AppHelper.dp2px(context, 10);
      linearParam.topMargin = AppHelper.dp2px(context, 5);
      introContainer.addView(expandButton, linearParam);
      expandButton.setBackgroundDrawable(AssetDrawables.loadDrawable(context, "b/a1.png"));
      expandButton.setOnClickListener(new ArrowClickListener(this));
      // 相关软件list
      relatedSection = new LinearLayout(context);
      relatedSection.setOrientation(LinearLayout.VERTICAL);
      relatedSection.setGravity(Gravity.CENTER_HORIZONTAL);
      ImageView relatedSectionDiv1 = new ImageView(context);
      relatedSectionDiv1.setBackgroundColor(0xffb9bcbd);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
      relatedSection.addView(relatedSectionDiv1, linearParam);
      LinearLayout relatedTitleWrapper = new LinearLayout(context);
      relatedTitleWrapper.setOrientation(LinearLayout.HORIZONTAL);
      relatedTitleWrapper.setGravity(Gravity.CENTER_VERTICAL);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      relatedSection.addView(relatedTitleWrapper, linearParam);
      linearParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.weight = 1;
      title = new TextView(context);
      title.setText("下载此软件的用户还下载了：");
      title.setTextSize(17);
      title.setTextColor(0xff34424b);
      title.setPadding(AppHelper.dp2px(context, 5), 0, 0, 0);
      relatedTitleWrapper.addView(title, linearParam);
      ImageButton moreAppsButton = new ImageButton(context);
      moreAppsButton.setOnClickListener(new MoreClickListener(this));
      // StateListDrawable picks the first state set that matches, so the pressed entry must come
      // before the enabled one, or the enabled image would also show while pressed.
      StateListDrawable moreAppsDrawable = new StateListDrawable();
      moreAppsDrawable.addState(new int[] { android.R.attr.state_pressed },
            AssetDrawables.loadDrawable(context, "b/a9.png"));
      moreAppsDrawable.addState(new int[] { android.R.attr.state_enabled },
            AssetDrawables.loadDrawable(context, "b/a8.png"));
      moreAppsButton.setBackgroundDrawable(moreAppsDrawable);
      linearParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.setMargins(0, AppHelper.dp2px(context, 3),
            AppHelper.dp2px(context, 10), AppHelper.dp2px(context, 3));
      relatedTitleWrapper.addView(moreAppsButton, linearParam);
      ImageView relatedSectionDiv2 = new ImageView(context);
      relatedSectionDiv2.setBackgroundColor(0xffb9bcbd);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
      relatedSection.addView(relatedSectionDiv2, linearParam);
      // Holds the loading bar and the related grid side by side; showLoading and showGrid switch
      // which of the two is visible.
      LinearLayout grid = new LinearLayout(context);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      relatedSection.addView(grid, linearParam);
      relatedGrid = new MyGridView(context);
      relatedGrid.setNumColumns(2);
      loadingBar = new ProgressBar(this.context);
      // 40dp top and bottom padding gives the spinner a tall area while related apps load.
      loadingBar.setPadding(0, AppHelper.dp2px(context, 40),
            0, AppHelper.dp2px(context, 40));
      loadingBar.setVisibility(View.GONE);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.gravity = Gravity.CENTER;
      grid.addView(loadingBar, linearParam);
      // Must run after both relatedGrid and loadingBar exist, since it changes both; the section
      // therefore starts with the spinner shown and the grid hidden.
      showLoading(); // 默认显示加载状态
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.setMargins(0, 0, 0, 0);
      grid.addView(relatedGrid, linearParam);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.topMargin = linearParam.bottomMargin = AppHelper.dp2px(context, 10);
      mainContentWrapper.addView(relatedSection, linearParam);
      // 下载区
      // 分割线
      ImageView downloadDivider = new ImageView(context);
      downloadDivider.setBackgroundColor(0xffb9bcbd);
      linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
      // This divider and the bottom bar go into contentLayout, not the scroll content, so they
      // stay fixed under the scrolling area.
      contentLayout.addView(downloadDivider, linearParam);

      FrameLayout downloadBarWrapper = new FrameLayout(context);
      downloadBarWrapper.setBackgroundColor(bgColor);
      linearParam = new LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.FILL_PARENT,
                 LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParam.gravity = Gravity.BOTTOM;
      contentLayout.addView(downloadBarWrapper, linearParam);

      // The bar row sits in a vertical wrapper centered inside a FrameLayout whose background is
      // the theme's bottom bar drawable.
      LinearLayout downloadBarWrapper2 = new LinearLayout(context);
      downloadBarWrapper2.setOrientation(LinearLayout.VERTICAL);
      LinearLayout downloadBar = new LinearLayout(context);
      downloadBarWrapper2.addView(downloadBar);
      
      FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                 LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
      param.gravity = Gravity.CENTER;
      downloadBarWrapper.addView(downloadBarWrapper2, param);
      downloadBarWrapper.setBackgroundDrawable(this.theme.bottomBarBackground);
      // left button
      LinearLayout buttonWrapper = new LinearLayout(context);
      buttonWrapper.setGravity(Gravity.CENTER);
      linearParam = new LinearLayout.LayoutParams(
                 LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      linearParam.gravity = Gravity.CENTER;
      linearParam.setMargins(
         AppHelper.dp2px(context, 5), AppHelper.dp2px(context, 5),
         AppHelper.dp2px(context, 0), AppHelper.dp2px(context, 5));
      Button button = new Button(context);
      StateListDrawable drawable = new StateListDrawable();
      drawable.addState(new int[] { android.R.attr.state_pressed },
            AssetDrawables.loadDrawable(context, "b/a18.png"));
      drawable.addState(new int[] { android.R.attr.state_enabled },
            AssetDrawables.loadDrawable(context, "b/a17.png"));
      button.setBackgroundDrawable(drawable);
      downloadBar.addView(button, linearParam);
      // The tags 4, 1 and 2 on the three controls are the only thing that tells them apart, since
      // all three send their view through the same onClick to the action listener.
      button.setTag(4);
      button.setOnClickListener(this);

      // center button
      buttonWrapper = new LinearLayout(context);
      buttonWrapper.setGravity(Gravity.CENTER);
      drawable = new StateListDrawable();
      // Nine-patch images let this background stretch to whatever width weight 1 assigns below.
      drawable.addState(new int[] { android.R.attr.state_pressed },
            AssetDrawables.loadNinePatch(context, "b/a16.9.png"));
      drawable.addState(new int[] { android.R.attr.state_enabled },
            AssetDrawables.loadNinePatch(context, "b/a15.9.png"));
      buttonWrapper.setBackgroundDrawable(drawable);
      buttonWrapper.setTag(1);
      buttonWrapper.setOnClickListener(this);
      linearParam = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
      linearParam.setMargins(
          AppHelper.dp2px(context, 5), AppHelper.dp2px(context, 5),
          AppHelper.dp2px(context, 0), AppHelper.dp2px(context, 5));
      // Weight 1 gives the center control all the width the two side buttons leave.
      linearParam.weight = 1;
      linearParam.gravity = Gravity.CENTER;
      downloadBar.addView(buttonWrapper, linearParam);
      // center button icon
      downloadIcon = new ImageView(context);
      downloadIcon.setBackgroundDrawable(AssetDrawables.loadDrawable(context, "b/a14.png"));
      LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.WRAP_CONTENT,
                 LinearLayout.LayoutParams.WRAP_CONTENT);
      linearParams.rightMargin = AppHelper.dp2px(context, 5);
      buttonWrapper.addView(downloadIcon, linearParams);
      // center button label
      downloadLabel = new TextView(context);
      downloadLabel.setText("免费下载");
      downloadLabel.setTextColor(Color.WHITE);
      downloadLabel.setTextSize(20);
      buttonWrapper.addView(downloadLabel, LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      
      // right button
      buttonWrapper = new LinearLayout(context);
      buttonWrapper.setGravity(Gravity.CENTER);
      linearParam = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      linearParam.setMargins(
         AppHelper.dp2px(context, 5), AppHelper.dp2px(context, 5),
         AppHelper.dp2px(context, 5), AppHelper.dp2px(context, 5));
      linearParam.gravity = Gravity.CENTER;
      button = new Button(context);
      drawable = new StateListDrawable();
      drawable.addState(new int[] { android.R.attr.state_pressed },
            AssetDrawables.loadDrawable(context, "b/a3.png"));
      drawable.addState(new int[] { android.R.attr.state_enabled },
            AssetDrawables.loadDrawable(context, "b/a2.png"));
      button.setBackgroundDrawable(drawable);
      button.setTag(2);
      downloadBar.addView(button, linearParam);
      button.setOnClickListener(this);

      // 设置全屏大图
      fullscreenGallery = new ImageGallery(this.getContext(), Color.WHITE);
      fullscreenGallery.setSpacing(10);
      // ARGB 0xd0000000 is black at alpha 208 of 255, roughly 82 percent opaque, so anything
      // behind shows faintly.
      fullscreenGallery.setBackgroundColor(0xd0000000);
      fullscreenGallery.setUnselectedAlpha(1.1f);
      fullscreenGallery.setPadding(0, 10, 0, 20);
      fullscreenGallery.setDefaultImages(defaultScreenshot, secondaryScreenshot);
      RelativeLayout.LayoutParams fullscreenParam = new RelativeLayout.LayoutParams(
                 RelativeLayout.LayoutParams.FILL_PARENT,
                 RelativeLayout.LayoutParams.FILL_PARENT);
      fullscreenParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
      fullscreenParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
      this.addView(fullscreenGallery, fullscreenParam);
      fullscreenGallery.setVisibility(View.GONE);

      // 设置事件响应
      screenshotGallery.setOnItemClickListener(new ScreenshotItemClickListener(this));
      fullscreenGallery.setOnItemClickListener(new FullscreenItemClickListener(this));
   }

   /**
    * Forwards clicks from all three bottom bar controls to the listener from
    * setOnActionClickListener; with none set, clicks are dropped.
    */
   @Override
   public void onClick(View view) {
      if (clickListener != null) clickListener.onClick(view);
   }

   /**
    * Converts the bitmap through AssetDrawables with this view's context and replaces the default
    * icon loaded in the constructor.
    */
   public void setIcon(Bitmap icon) {
      Drawable iconDrawable = AssetDrawables.toDrawable(this.getContext(), icon);
      iconView.setImageDrawable(iconDrawable);
   }

   public void setName(String name) {
      nameView.setText(name);
   }

   public void setTitle(String title) {
      titleView.setText(title);
   }

   public void setSubtitle(String subtitle) {
      subtitleView.setText(subtitle);
   }

   /**
    * Prefixes the type label and shows the row; null or empty input leaves the previous text and
    * visibility as they were. setVersion, setTime and setLanguage follow the same rule.
    */
   public void setType(String type) {
      if (type != null && (!"".equals(type))) {
         typeView.setText("类型：" + type);
         typeView.setVisibility(View.VISIBLE);
      }
   }
   
   public void setVersion(String version) {
      if (version != null && (!"".equals(version))) {
         versionView.setText("版本：" + version);
         versionView.setVisibility(View.VISIBLE);
      }
   }
  
   /**
    * Zero is skipped, leaving the row as it was; any other value, negative included, is formatted
    * by formatSize.
    */
   public void setSize(float size) {
      if (size != 0) {
         sizeView.setText("大小：" + formatSize(size));
         sizeView.setVisibility(View.VISIBLE);
      }
   }
  
   public void setTime(String time) {
      if (time != null && (!"".equals(time))) {
         timeView.setText("时间：" + time);
         timeView.setVisibility(View.VISIBLE);
      }
   }

   public void setLanguage(String language) {
      if (language != null && (!"".equals(language))) {
         languageView.setText("语言：" + language);
         languageView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Switches the center control to the launch label and hides its icon; no method here reverts
    * it.
    */
   public void showLaunching() {
      downloadLabel.setText("启动");
      downloadIcon.setVisibility(View.GONE);
   }

   /**
    * Sets each bitmap's density to screen dpi / 0.8, then hands the same list to both galleries.
    * Every element must be a Bitmap, or the cast throws.
    */
   public void setScreenshots(List screenshots) {
      Iterator it = screenshots.iterator();
      while (it.hasNext()) {
         Bitmap bmp = (Bitmap) it.next();
         DisplayMetrics metrics = new DisplayMetrics();
         ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().
            getMetrics(metrics);
         // A density of dpi / 0.8 makes the bitmap draw at 80 percent of its pixel size: on a 240
         // dpi screen the density becomes 300, so a 500 px screenshot draws 400 px wide.
         bmp.setDensity((int) (metrics.densityDpi / 0.8f));
      }
      screenshotGallery.setImages(screenshots);
      fullscreenGallery.setImages(screenshots);
      // Uses imageCount from the last showPlaceholders call, not this list's size; with 3 or more
      // placeholders the second image is selected.
      if (imageCount > 2) {
         screenshotGallery.setSelection(1);
      }
   }

   /**
    * Records count, then fills both galleries with count references to one placeholder bitmap;
    * addScreenshot can later replace them by position.
    */
   public void showPlaceholders(int count) {
      imageCount = count;
      Bitmap bmp = AssetDrawables.loadBitmap(this.getContext(), "b/a10.png");
      DisplayMetrics metrics = new DisplayMetrics();
      ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().
         getMetrics(metrics);
      // Density is set here and again by setScreenshots; the result is the same dpi / 0.8 value.
      bmp.setDensity((int) (metrics.densityDpi / 0.8f));
      List list = new ArrayList(count);
      for (int i = 0; i < count; ++i) {
         list.add(bmp);
      }
      setScreenshots(list);
   }

   /**
    * Scales the bitmap like setScreenshots and puts it at position in both galleries, so the
    * inline and full-screen views stay in step.
    */
   public void addScreenshot(Bitmap screenshot, int position) {
      DisplayMetrics metrics = new DisplayMetrics();
      ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().
         getMetrics(metrics);
      screenshot.setDensity((int) (metrics.densityDpi / 0.8f));
      screenshotGallery.setImage(screenshot, position);
      fullscreenGallery.setImage(screenshot, position);
   }


   private String formatSize(float size) {
      // Values above 1 MiB show as megabytes, others as kilobytes, truncated to two decimals:
      // 1572864 gives 1.5M, 2500 gives 2.44K, and exactly 1048576 falls to the K branch as
      // 1024.0K.
      if (size > (1 << 20)) return (int) (size / (1 << 20) * 100.0f) / 100.0f + "M";
      else return (int) (size / (1 << 10) * 100.0f) / 100.0f + "K";
   }

   public void setIntro(String intro) {
      introView.setText(intro);
   }

   /**
    * Returns true only when the full-screen gallery was visible and has been hidden, with
    * contentLayout made visible again; otherwise nothing changes and it returns false.
    */
   public boolean hideFullscreen() {
      if (fullscreenGallery.getVisibility() == View.VISIBLE) {
         fullscreenGallery.setVisibility(View.GONE);
         contentLayout.setVisibility(View.VISIBLE);
         return true;
      }
      return false;
   }

   /**
    * Replaces any earlier listener; null turns bottom bar clicks into no-ops.
    */
   public void setOnActionClickListener(OnClickListener listener) {
      clickListener = listener;
   }

   /**
    * Hides the whole related section, header and grid included; nothing here shows it again.
    */
   public void hideRelated() {
      relatedSection.setVisibility(View.GONE);
   }

   public void showLoading() {
      relatedGrid.setVisibility(View.GONE);
      loadingBar.setVisibility(View.VISIBLE);
   }

   public void showGrid() {
      relatedGrid.setVisibility(View.VISIBLE);
      loadingBar.setVisibility(View.GONE);
   }

   /**
    * Always stores the index; a DelayedSelector is started for it only when fade is true.
    */
   public void setSelectedIndex(int index, boolean fade) {
      selectedIndex = index;
      if (fade) {
         scheduleSelection(selectedIndex);
      }
   }

   /**
    * Each call starts a new DelayedSelector for the given index; earlier ones are not cancelled
    * here.
    */
   public void scheduleSelection(int selectedIndex) {
      new DelayedSelector(this, selectedIndex).start();
   }
}
