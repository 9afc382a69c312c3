/*
 * Opens a detail dialog for the related app tapped in a list: ADActivity's extraDialog is replaced
 * with an AdBannerView for that ad, built with false so it has no related list.
 */
package com.nordato.appkb;

import android.view.View;
import android.widget.AdapterView;

import com.nordato.appkb.view.AdBannerView;

/**
 * 相关软件点击：打开该软件的详情，不带相关列表
 *
 */
class ItemClickListener implements AdapterView.OnItemClickListener {

    final ADActivity activity;

    ItemClickListener(ADActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        AdBody body = (AdBody) parent.getItemAtPosition(position);
        activity.extraDialog = new AdBannerView(activity, body, false);
        activity.extraDialog.show();
    }
}
