package com.nordato.appkb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.nordato.appkb.view.WebBrowserView;

public class WDActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		String ads_url = getIntent().getStringExtra("ads_url");

		WebBrowserView webView = new WebBrowserView(this);

		webView.loadUrl(ads_url);

		this.setContentView(webView);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Each new intent builds a fresh WebBrowserView that replaces the previous page.
		String ads_url = intent.getStringExtra("ads_url");

		WebBrowserView webView = new WebBrowserView(this);

		webView.loadUrl(ads_url);

		this.setContentView(webView);
	}

	@Override
	protected void onDestroy() {
		// Releases the shared BannerController, as ADActivity does.
		BannerController.getInstance(this).release();
		super.onDestroy();
	}

}
