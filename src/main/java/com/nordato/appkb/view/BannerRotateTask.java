/*
 * Timer task that picks the next message from the shared MessageList and stores it and its
 * duration on the BannerView. It then posts the display work through the view's Handler rather
 * than touching views from the timer thread.
 */
package com.nordato.appkb.view;

import com.nordato.appkb.MessageList;
import com.nordato.appkb.util.Logger;

import java.util.TimerTask;

class BannerRotateTask extends TimerTask {

    final BannerView bannerView;

    BannerRotateTask(BannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void run() {
        // With an empty list, the index and message stay as they were, so an earlier message is
        // shown again.
        if(MessageList.getInstance().size() != 0) {
            if(!bannerView.isFirst) {
                bannerView.currentMsgIndex++;
            }
            else {
                bannerView.isFirst = false;
                bannerView.currentMsgIndex = 0;
            }

            // Wraps past the end: with three messages, index 2 advances to 3 and resets to 0.
            if(bannerView.currentMsgIndex >= MessageList.getInstance().size()) {
                bannerView.currentMsgIndex = 0;
            }
            Logger.log("currentMsgIndex----->" + bannerView.currentMsgIndex);

            bannerView.mCurrentMsg = MessageList.getInstance().get(bannerView.currentMsgIndex);
            bannerView.mDuration = bannerView.mCurrentMsg.duration;
        }

        if(bannerView.mCurrentMsg != null) {
            bannerView.mHandler.post(new BannerShowRunnable(this));
            try {
                // Blocks this timer thread so the next rotation cannot start early; a duration of
                // 10 sleeps 9 s, and a zero or negative duration sleeps 0.
                Thread.sleep(Math.max(0, bannerView.mDuration - 1) * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
