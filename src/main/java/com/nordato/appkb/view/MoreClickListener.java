package com.nordato.appkb.view;

import android.view.View;

import com.nordato.appkb.AdHeader;
import com.nordato.appkb.AdListListener;
import com.nordato.appkb.AdManager;
import com.nordato.appkb.MessageList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "More" asks the ad server again and shows the related grid anew with the answer.
 */
class MoreClickListener implements View.OnClickListener, AdListListener, Runnable {

	final SoftwareDetailView owner;

	MoreClickListener(SoftwareDetailView owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.showLoading();
		AdManager manager = new AdManager(owner.context);
		manager.setListener(this);
		manager.fetchAds(null, null, true);
	}

	/**
	 * Heard on the fetching thread; the grid is filled on the main thread.
	 */
	@Override
	public void onAdBodyList(AdHeader response) {
		owner.post(this);
	}

	@Override
	public void run() {
		Map items = new HashMap();
		List list = MessageList.getInstance().getItems();
		for (int i = 0; i < list.size(); i++) {
			items.put(i, list.get(i));
		}
		owner.relatedGrid.setAdapter(new MsgAdapter(owner.context, items));
		owner.showGrid();
	}
}
