package com.nordato.appkb.view;

import android.os.Handler;
import android.os.Message;

/**
 * A downloaded icon refreshes the related grid.
 */
class AdapterHandler extends Handler {

	final MsgAdapter adapter;

	AdapterHandler(MsgAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void handleMessage(Message msg) {
		adapter.notifyDataSetChanged();
	}
}
