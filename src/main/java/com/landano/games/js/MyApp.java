/*
 * Keeps app-wide state in static fields and runs the launch-time bookkeeping: loading preferences,
 * starting analytics, counting launches and showing a rating prompt. init must run first, because
 * it stores the context, loads the preferences and creates the tracker, and the other methods read
 * these without null checks. manageResume then pings a counter URL on a background thread,
 * increments the stored launch count, records analytics events and may show the rating dialog
 * based on that count. The remaining static helpers add to the stored coin total, forward
 * analytics events and exit the process.
 */
package com.landano.games.js;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MyApp extends Application {
	
	/**
	 * Name of the private preferences file that holds the launch counter, the rating flag and the
	 * coin total.
	 */
	public static final String PREFS_NAME = "JumpAndSplashPrefsFile";
	public static Cocos2dxActivity cocos2dxActivity;
	/**
	 * Set by init and used for resources, dialogs, intents and the email helper, so it must be
	 * assigned before any of them run.
	 */
	public static Context theContext;
	public static GoogleAnalyticsTracker tracker;
	public static SharedPreferences preferences;
	public static TestsDemo mainActivity;
	
	static boolean debugMode;
	static boolean hasPaid;
	static String marketPlace;
	static String appStoreRootURL;
	static String userLanguage;
	static String geonamesRootURL;
	static boolean settingsChanged;
	
	static boolean transactionsRestored;
	static boolean appAlreadyLaunchedToday;
	
	static boolean isBillingSupported = true;
	
	public static void init(Context c) {
		// theContext is assigned first because getPreferences reads resources through it and
		// startGoogleAnalytics passes it to the tracker.
		theContext = c;
		getPreferences();
		startGoogleAnalytics();
	}
	
	private static void startGoogleAnalytics() {
		Log.d("MyApp", "private static void startGoogleAnalytics()");
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setDebug(BuildConfig.DEBUG);
		tracker.setAnonymizeIp(true);
		tracker.startNewSession("UA-XXXXXXXX-X", 20, theContext);
		tracker.dispatch();
	}

	private static void getPreferences() {
		Log.d("MyApp", "private static void getPreferences()");
		// Debug mode is on only when the debug_mode string resource equals "true" exactly; any
		// other value, including a different letter case, leaves it false.
		String debugModeString = theContext.getResources().getString(R.string.debug_mode);
		debugMode = false;
		if (debugModeString.equals("true")) debugMode = true;
		
	    preferences = theContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    
	    hasPaid = preferences.getBoolean("manageAll", false);
	    hasPaid = true;
	    
		
		Locale current = Locale.getDefault();
		// The language code comes from the device's default locale, for example "en".
		userLanguage = current.getLanguage();
		appStoreRootURL = "https://play.google.com/store/apps/details?id=";

		String lastLaunchDateString = preferences.getString("lastLaunchDate", "");
		transactionsRestored = preferences.getBoolean("transactionsRestored", false);

		if (lastLaunchDateString.equals("")) {

		}
		
	}
	
	
	public static void manageResume() {
		Log.d("MyApp", "public static void manageResume()");
		launchCounter();
		manageAlerts();
	}
	
	
	/**
	 * Runs on every resume: it pings the counter URL, increments the stored counter and then
	 * reports launch events to analytics.
	 */
	private static void launchCounter() {
		Log.d("MyApp", "private static void launchCounter()");
		launchCounterWithURLstring("http://bit.ly/JS_Android_Launches");

		Editor editor   = preferences.edit();
		int counter     = preferences.getInt    ("counter", 0);
		// The Init event is sent only while the stored counter is still 0. With counter 0, Init is
		// sent and 1 is stored; with counter 1, only 2 is stored.
		if (counter == 0) {
			Log.d("MyApp", "tracker.trackEvent(Init)");
			tracker.trackEvent("Init",                    theContext.getPackageName(), "NoLabel", 0);
		}
		counter++;
		editor.putInt("counter", counter);  
		// The commit completes before manageAlerts, called next, reads the counter, so that method
		// sees the incremented value.
		editor.commit();
		
	    if (hasPaid) {
	    	Log.d("MyApp", "tracker.trackEvent(hasPaid)");
	    	tracker.trackEvent("Launches_paid",        theContext.getPackageName(), "NoLabel", 0);
	    }
	    Log.d("MyApp", "tracker.trackEvent(Launches)");
		tracker.trackEvent("Launches",             theContext.getPackageName(), "NoLabel", 0);
		tracker.trackEvent("Launches_non_pirates", theContext.getPackageName(), "NoLabel", 0);

		tracker.trackPageView("/Launches");
		tracker.dispatch();
	}
	
	// Requests the given URL on a background thread so the launch gets counted
	public static void launchCounterWithURLstring(final String urlString) {
		// The request runs on its own thread so that network I/O stays off the caller's thread.
		// The response is never read: the input stream is opened and closed at once.
		Thread counterThread = new Thread() {
			public void run() {
				try {
					URL counterURL = new URL(urlString);
					URLConnection conn = counterURL.openConnection();
					conn.getInputStream().close();
				} catch (Exception e) {
					Log.d("MyApp", "counter failed");
				}
			}
		};
		counterThread.start();
	}
	
	private static void manageAlerts() {
		// The editor is final because the button listeners capture it and commit later, when they
		// are clicked.
		final Editor editor = preferences.edit();
		int counter     = preferences.getInt    ("counter", 0);
		boolean applicationRated = preferences.getBoolean("applicationRated", false);
		
		// The prompt appears from the second counted launch onward while the app is unrated:
		// counter 2 shows it, counter 1 does not.
		if (!applicationRated && counter > 1) {
			new AlertDialog.Builder(theContext)
			.setTitle("Rate me!")
			.setMessage("We're working hard to make great games. Would you mind taking a moment to share why you love this game?")
			.setPositiveButton("Let's go!", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Log.d("MyApp", "Positive");

					// Both the positive and negative buttons set applicationRated, which stops the
					// prompt on later resumes. The neutral button stores nothing, so the prompt
					// returns on the next resume.
					editor.putBoolean("applicationRated", true);
					editor.commit();
					
					// The store page address is appStoreRootURL, set in getPreferences, followed
					// by the package name.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreRootURL+theContext.getPackageName()));
					theContext.startActivity(browserIntent);
				}

			})
			.setNegativeButton("Don't ask any more", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Log.d("MyApp", "Negative");
				
					editor.putBoolean("applicationRated", true);
					editor.commit();
				}

			})
			.setNeutralButton("Later...", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					Log.d("MyApp", "Neutral");
				}
			})
			.show();
		}
	}

	public static void saveSettings() {
		Editor editor = preferences.edit();
		editor.commit();
	}
		
	/**
	 * Adds to a running total rather than replacing it; the total starts at 0 when the key is
	 * absent. For example, a stored 5 plus 3 stores 8.
	 */
	public static void addCoinsToDefaults(int nbOfCoinsToAdd) {
		Log.d("MyApp", "public static void addCoinsToDefaults(int nbOfCoinsToAdd ="+nbOfCoinsToAdd);
		Editor editor = preferences.edit();
		int previousNbOfCoins = preferences.getInt("inappCoinsToAdd", 0);
		Log.d("MyApp", "public static void addCoinsToDefaults previousNbOfCoins ="+previousNbOfCoins);
		int newNbOfCoins = previousNbOfCoins + nbOfCoinsToAdd;
		editor.putInt("inappCoinsToAdd", newNbOfCoins);
		editor.commit();
	}
	
	/**
	 * The event is sent with a numeric value of 0 and the tracker is dispatched immediately.
	 */
	public static void recordEventWithGanalytics(String category, String action, String label, String value) {
		Log.d("MyApp", "MyApp.java public static void recordEventWithGanalyticsJNI");
	    tracker.trackEvent(category, action, label, 0);
	    tracker.dispatch();
	}
	
	public static void killApp() {
		// Ends the whole process with status 0, so only preference changes that were already
		// committed persist.
		System.exit(0);
		
	}

}
