/*
 * Runnable that makes the banner visible, but only if the banner still has window focus and isShow
 * is set when it runs.
 */
package com.nordato.appkb.view;

import android.view.View;

class BannerRevealTask implements Runnable {
   final BNormalView bannerView;
   BannerRevealTask(BNormalView bannerView) {
      this.bannerView = bannerView;
   }
   @Override
   public void run() {
      if (bannerView.mHasWindowFocus && bannerView.isShow) {
         bannerView.setBannerVisibility(View.VISIBLE);
      }
   }
}
