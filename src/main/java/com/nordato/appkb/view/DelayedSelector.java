package com.nordato.appkb.view;

/**
 * Waits a moment, then has the view's handler select the screenshot at index.
 */
class DelayedSelector extends Thread {

	final SoftwareDetailView view;
	final int index;

	DelayedSelector(SoftwareDetailView view, int index) {
		this.view = view;
		this.index = index;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			return;
		}
		view.handler.sendMessage(view.handler.obtainMessage(0, index, 0));
	}
}
