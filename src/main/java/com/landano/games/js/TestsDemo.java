/*
 * Launcher activity of the game. onCreate hands this activity to MyApp and starts the BMA banner
 * and fullscreen ad. Every resume, including the first one after onCreate, goes to
 * MyApp.manageResume.
 */
package com.landano.games.js;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.pellazo.sdk.BMA;

import org.cocos2dx.lib.Cocos2dxActivity;

public class TestsDemo extends Cocos2dxActivity {
	
	/**
	 * Holds the SDK object for the activity's life. BMATest reads its bannerView through this
	 * private field by reflection, so renaming the field breaks those tests.
	 */
	private BMA bma;
	
	/**
	 * Shows the game's screen, hands the activity to MyApp (its dialogs and mails need one) and
	 * sets the ad SDK going: a banner in pubLayout and the fullscreen ad, which BMA rate-limits.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TestsDemo", "protected void onCreate(Bundle savedInstanceState)");
		setContentView(R.layout.test_demo);
		
		MyApp.mainActivity = this;
		MyApp.cocos2dxActivity = this;
		MyApp.init(this);
		
		BMA.enableVerboseMode(MyApp.debugMode);
		bma = new BMA("demoBMA", this);
		bma.getBanner((LinearLayout) findViewById(R.id.pubLayout));
		bma.getFullscreen();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyApp.manageResume();
	}
}
