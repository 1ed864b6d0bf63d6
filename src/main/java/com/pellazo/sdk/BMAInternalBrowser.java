/*
 * Activity that opens the "url" extra in a WebView with JavaScript enabled. It keeps the static
 * BMA.BMA_IWB_DISPLAYED true from onCreate until onDestroy, and BMA's link handling starts it with
 * that extra.
 */
package com.pellazo.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BMAInternalBrowser extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BMA.BMA_IWB_DISPLAYED = true;
		
		String url = getIntent().getStringExtra("url");
		BMA.debug("Internal browser: " + url);
		
		WebView wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		// keep the pages that the ad links to inside this browser
		wv.setWebViewClient(new WebViewClient());
		setContentView(wv);
		wv.loadUrl(url);
	}
	
	@Override
	protected void onDestroy() {
		BMA.BMA_IWB_DISPLAYED = false;
		
		super.onDestroy();
	}
}
