/*
 * Rotating ad banner that stacks two children in a frame, an AdInfoLayout with icon, title and
 * subtitle and a full banner image, and shows one of them at a time. resumeTimer starts a
 * BannerRotateTask that chooses the current message and posts back to display it, and pauseTimer
 * stops it. Banner and icon images come from per-message files on external storage, and AdManager
 * is asked to download any that are absent. A click removes the message, reports it and opens a
 * detail or web screen depending on the message type.
 */
package com.nordato.appkb.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordato.appkb.ADActivity;
import com.nordato.appkb.AdBody;
import com.nordato.appkb.AdHeader;
import com.nordato.appkb.AdListListener;
import com.nordato.appkb.AdManager;
import com.nordato.appkb.BannerController;
import com.nordato.appkb.MessageList;
import com.nordato.appkb.WDActivity;
import com.nordato.appkb.util.AdExposureRecorder;
import com.nordato.appkb.util.AppHelper;
import com.nordato.appkb.util.AssetDrawables;
import com.nordato.appkb.util.BitmapLoader;
import com.nordato.appkb.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

class BannerView extends FrameLayout implements AdListListener{
	
	/**
	 * While false, the show methods neither change the counts nor swap what is displayed.
	 */
	private boolean windowFocus = true;
	
	int currentMsgIndex = 0;
	/**
	 * Seconds the current message stays up; BannerRotateTask copies it from each message.
	 */
	int mDuration = 10;
	
  Context mCtx;
	
	AdManager request;
	
	private AdInfoLayout mIconView;
	private ImageView bannerImage;
	
	/**
	 * True until the first rotation, which starts at index 0 instead of incrementing.
	 */
	boolean isFirst = true;
	
	/**
	 * Ten entry animations built once in bannerAnimationSet; one is picked at random for each
	 * display.
	 */
	private ArrayList animationSets;
	
  /**
   * Created with the view, so posted work runs on the thread that built it rather than on the
   * timer thread.
   */
  Handler mHandler = new Handler();
  
  /**
   * Message now on screen, or null before the first rotation picks one.
   */
  AdBody mCurrentMsg = null;
  
  /**
   * timer and task are set together by resumeTimer and cleared together by pauseTimer.
   */
  private Timer timer;
  
  private BannerRotateTask task;
  
	public BannerView(Context context) {
		super(context);
		init(context);
	}
	
	protected BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mCtx = context;
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		mIconView = new AdInfoLayout(context);
		// The info row gets an explicit pixel width from getDisplayWidthPixels instead of
		// WRAP_CONTENT.
		this.addView(mIconView, new FrameLayout.LayoutParams(
				getDisplayWidthPixels(context), FrameLayout.LayoutParams.WRAP_CONTENT));
		mIconView.setVisibility(View.GONE);

		bannerImage = new ImageView(context);
		LayoutParams params = new LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		this.addView(bannerImage, params);
		bannerImage.setVisibility(View.GONE);
		
		// This view receives AdManager results through onAdBodyList.
		request = new AdManager(context);
    request.setListener(this);
    this.setVisibility(View.GONE);
      
    bannerAnimationSet();
	}
	
	public void requestBanner() {
		// Fetches only when AppHelper.hasAssets reports true; otherwise the call does nothing.
		if(AppHelper.hasAssets(mCtx)) {
				request.fetchAds(null, null, true);
		}
	}
	
	protected void onBannerClicked() {
		// Clickability doubles as a guard: the first click turns it off, so repeated taps return
		// here until it is enabled again.
		if(!isClickable()) return;
		
		   this.setClickable(false);
			
			Intent intent = new Intent();
			if(mCurrentMsg != null) {
				// Removes the first list entry with the same id and stops iterating right after,
				// so the iterator never advances over the changed list.
				Iterator i = MessageList.getInstance().getItems().iterator();
				while(i.hasNext()) {
					AdBody body = (AdBody) i.next();
					if(body.id == mCurrentMsg.id) {
						MessageList.getInstance().remove(body);
						break;
					}
				}
				
        // Reports the click with state 1 using the header that BannerController holds, which must
        // still be set here because it is cleared a few steps later.
        request.reportAdState(mCtx, BannerController.getInstance(mCtx).getHeader(), mCurrentMsg, 1);
        
		        // Exposure is recorded only when the header is not flagged as an advert.
		        if (!BannerController.getInstance(mCtx).getHeader().isAdvert) {
		            AdExposureRecorder.getInstance().record(mCtx, mCurrentMsg.id, 1);
		        }
		        
		        BannerController.getInstance(mCtx).clearHeader();
		        
					// Type 0 opens the class AppHelper.findActivityClass resolves for ADActivity,
					// with the message serialized into the extras. Type 1 hides the controller and
					// opens the web screen with the message url, and any other type starts
					// nothing.
					switch(mCurrentMsg.type) {
					case 0:
						intent.setClass(mCtx, AppHelper.findActivityClass(mCtx, ADActivity.class));
						Bundle bundle =new Bundle();
						bundle.putSerializable("message", mCurrentMsg);
						intent.putExtras(bundle);
						// NEW_TASK is required when an activity is started from a context that is
						// not an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mCtx.startActivity(intent);
						break;
					case 1:
						BannerController.getInstance(mCtx).setVisibility(View.GONE);
						intent.putExtra("ads_url", mCurrentMsg.url);
						intent.setClass(mCtx, AppHelper.findActivityClass(mCtx, WDActivity.class));
			        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mCtx.startActivity(intent);
						break;
					}
					
		}
	}
	
	public void pauseTimer() {
		// A cancelled Timer cannot be rescheduled, so both references are dropped and resumeTimer
		// builds new ones.
		if(timer != null) {
			timer.cancel();
			timer = null;
			task = null;
		}
	}
	
	public void resumeTimer() {
		
		// Builds a timer only when none exists, so repeated resumes do not start parallel
		// rotations; the first run is immediate, then once per second.
		if(timer == null) {
			timer = new Timer();
			task = new BannerRotateTask(this);
	    timer.schedule(task, 0, 1000);
    }
	}
	
	final void showBannerImage() {
	      // The banner file lives at <external storage>/download/kbanner/<message
	      // id>/banner.png.dat.
	      String filePath = Environment.getExternalStorageDirectory()
			         + "/"
			         + "download/kbanner/" + mCurrentMsg.id
			         + "/banner.png.dat"; 
	           
				File banner = new File(filePath);
				// Without the banner file, it requests a download and falls back to the icon
				// layout with no animation.
				if(!banner.exists()) {
				  request.downloadBanner(mCurrentMsg);
				  showLayout(false);
				}
				else {
					if(windowFocus) {
						// While focused, each display adds one to shownCount and takes one from
						// remainingCount.
						mCurrentMsg.shownCount++;
						mCurrentMsg.remainingCount--;
						
					  Bitmap bitmap = BitmapLoader.loadBitmap(mCtx, filePath);
					  bannerImage.setImageBitmap(bitmap);
					  
				    mIconView.setVisibility(View.GONE);
					  bannerImage.setVisibility(View.VISIBLE);
					  
					  Logger.log("bannerAnimationSet--->" + animationSets.size());
					  
						// Math.random() is below 1, so with ten sets the index runs from 0 to 9.
						int index = (int)(Math.random() * animationSets.size());
						Logger.log("index--->" + index);
						bannerImage.startAnimation((Animation) animationSets.get(index));
					}
				}
		
	}
    
    /**
     * Builds ten 500 ms entries: a slide from the top, a fade in and a scale-up from the center,
     * then slides from the left, right, bottom, top-left, bottom-left, bottom-right and top-right.
     * Translations are fractions of the view's own size and end at its resting place.
     */
    private void bannerAnimationSet() {
    	animationSets = new ArrayList();
    	
    	AnimationSet animationSet0 = new AnimationSet(true);
    	TranslateAnimation animation0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
    	animation0.setDuration(500);
    	animationSet0.addAnimation(animation0);
    	animationSets.add(animationSet0);
    	
    	AnimationSet animationSet1 = new AnimationSet(true);
    	AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
    	animation1.setDuration(500);
    	animationSet1.addAnimation(animation1);
    	animationSets.add(animationSet1);
    	
    	AnimationSet animationSet2 = new AnimationSet(true);
    	ScaleAnimation animation2 = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f ,
    			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	animation2.setFillAfter(true);
    	animation2.setDuration(500);
    	animationSet2.addAnimation(animation2);
    	animationSets.add(animationSet2);
    	
    	AnimationSet animationSet3 = new AnimationSet(true);
    	TranslateAnimation animation3 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
    	animation3.setDuration(500);
    	animationSet3.addAnimation(animation3);
    	animationSets.add(animationSet3);
    	
    	AnimationSet animationSet4 = new AnimationSet(true);
    	TranslateAnimation animation4 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
    	animation4.setDuration(500);
    	animationSet4.addAnimation(animation4);
    	animationSets.add(animationSet4);
    	
    	AnimationSet animationSet5 = new AnimationSet(true);
    	TranslateAnimation animation5 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    	animation5.setDuration(500);
    	animationSet5.addAnimation(animation5);
    	animationSets.add(animationSet5);
    	
    	AnimationSet animationSet6 = new AnimationSet(true);
    	TranslateAnimation animation6 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
    	animation6.setDuration(500);
    	animationSet6.addAnimation(animation6);
    	animationSets.add(animationSet6);
    	
    	AnimationSet animationSet7 = new AnimationSet(true);
    	TranslateAnimation animation7 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    	animation7.setDuration(500);
    	animationSet7.addAnimation(animation7);
    	animationSets.add(animationSet7);
    	
    	AnimationSet animationSet8 = new AnimationSet(true);
    	TranslateAnimation animation8 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    	animation8.setDuration(500);
    	animationSet8.addAnimation(animation8);
    	animationSets.add(animationSet8);
    	
    	AnimationSet animationSet9 = new AnimationSet(true);
    	TranslateAnimation animation9 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
    	animation9.setDuration(500);
    	animationSet9.addAnimation(animation9);
    	animationSets.add(animationSet9);
    }
    
    final void showLayout(boolean animation) {
    	Drawable drawable = null;
	      String filePath = Environment.getExternalStorageDirectory()
			         + "/"
			         + "download/kbanner/" + mCurrentMsg.id // 图标在本地存储根据id来区分
			         + "/icon.png.dat"; 
				File icon = new File(filePath);
				// Until the icon file exists, a download is requested and the asset placeholder
				// b/a0.png is shown.
				if(!icon.exists()) {
					request.downloadIcon(mCurrentMsg);
					drawable = AssetDrawables.loadDrawable(mCtx, "b/a0.png");
				}
				else {
				  drawable = BitmapLoader.loadDrawable(mCtx, filePath);
				  
				}
				
		// showBannerImage's fallback also lands here, so a missing banner still counts one display
		// when focused.
		if(windowFocus) {
			  mCurrentMsg.shownCount++;
			  mCurrentMsg.remainingCount--;
		    mIconView.setIconDrawable(drawable);
		    mIconView.setTitle(mCurrentMsg.title);
		    mIconView.setSubtitle(mCurrentMsg.subtitle);
		    
		    bannerImage.setVisibility(View.GONE);
		    mIconView.setVisibility(View.VISIBLE);
			     
			     // Animation is skipped when this is called as the banner-image fallback.
			     if(animation) {
	            Logger.log("bannerAnimationSet--->" + animationSets.size());
					     int index = (int)(Math.random() * animationSets.size());
						   Logger.log("index--->" + index);
						   mIconView.startAnimation((Animation) animationSets.get(index));
	            }
		    
		} 
				
    }
	
	@Override
	public void onAdBodyList(AdHeader header) {
		// The header is only stored here; the click handler reads it later and then clears it.
		BannerController.getInstance(mCtx).setHeader(header);
		return;
	}
	
	// 记录窗口是否有焦点，无焦点时不展示广告
	public void onWindowFocusChanged (boolean hasWindowFocus) {
		windowFocus = hasWindowFocus;
	}
	

	/**
	 * Saves view counts to the badstate preferences as id,0,shownCount entries joined by
	 * semicolons, skipping messages never shown. For example, ids 5 and 9 shown 2 and 1 times give
	 * 5,0,2;9,0,1. When nothing was shown it stores null, and commit writes synchronously.
	 */
	final void preADState() {
	  SharedPreferences sp = mCtx.getSharedPreferences("badstate", Context.MODE_PRIVATE);
	  StringBuffer sb = null;
	  
      for(int i = 0; i < MessageList.getInstance().size(); i++) {
 		 int shownCount = MessageList.getInstance().get(i).shownCount;
 		 if(shownCount != 0) {
 			 // The first entry creates the buffer, and each later entry is preceded by a
 			 // semicolon.
 			 if(sb == null) {
 				 sb = new StringBuffer();
 			 }
 			 else {
 				sb.append(";"); 
 			}
 			sb.append(MessageList.getInstance().get(i).id);
 			sb.append(",");
 			sb.append(0);
 			sb.append(",");
 			sb.append(shownCount);
 		}
	 }
      
      SharedPreferences.Editor editor = sp.edit();
      editor.putString("currentState", sb == null ? null : sb.toString());
      editor.commit();
    if(sb != null) {
      Logger.log("STATE-----" + sb.toString());
    }
  }
	
	protected static int getDisplayWidthPixels(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Returns widthPixels in portrait and heightPixels in any other orientation.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return dm.widthPixels;
        }
        else {
            return dm.heightPixels;
        }
    }
	
  	public void setBannerImage(Bitmap bitmap) {
		// Ignored while the banner image is already showing, so a second call cannot replace or
		// re-animate a banner already on screen.
		if(bannerImage.getVisibility() == View.VISIBLE) return;
		
		mIconView.setVisibility(View.GONE);
		bannerImage.setImageBitmap(bitmap);
		bannerImage.setVisibility(View.VISIBLE);
  		
  		// Uses its own 700 ms scale-up from the center rather than a random set.
  		AnimationSet animationSet = new AnimationSet(true);
    	ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f ,
    			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	scaleAnimation.setFillAfter(true);
    	scaleAnimation.setDuration(700);
    	animationSet.addAnimation(scaleAnimation);
		
		bannerImage.startAnimation(animationSet);
	}
	
	public void setIconImageView(Drawable drawable) {
		// The icon is applied only while the info row is on screen; otherwise it is dropped.
		if(mIconView.getVisibility() == View.VISIBLE) {
		    mIconView.setIconDrawable(drawable);
		}
	}
	
	public boolean isCurrentMsg(int messageId) {
	  // False when no message has been picked yet.
	  if(mCurrentMsg != null) {
		return mCurrentMsg.id == messageId;
	  }
	  return false;
	}
}
