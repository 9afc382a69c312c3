package com.nordato.appkb;

/**
 * 发送广告的执行类
 * 
 */
class SendThread extends Thread {

	final AdManager sender;
	final String tag;
	final String label;
	final boolean notify;

	SendThread(AdManager sender, String tag, String label, boolean notify) {
		this.sender = sender;
		this.tag = tag;
		this.label = label;
		this.notify = notify;
	}

	@Override
	public void run() {
		// Runs the ad fetch off the caller's thread, using the sender's own context.
		sender.fetchAdsInternal(sender.context, tag, label, notify);
	}
}
