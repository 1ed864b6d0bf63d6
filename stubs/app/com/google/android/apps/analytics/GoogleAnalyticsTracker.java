/*
 * Stand-in for the Google Analytics library's tracker, which no package registry serves.
 * It holds only the members that MyApp calls: it keeps the hits that it is given and, on
 * dispatch, logs them under the tag "GoogleAnalyticsTracker" in place of sending them.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	private final List<String> hits = new ArrayList<String>();
	private boolean debug;
	private boolean anonymizeIp;
	private String accountId;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setAnonymizeIp(boolean anonymizeIp) {
		this.anonymizeIp = anonymizeIp;
	}

	/**
	 * Here dispatchPeriod only reaches the log. The library also dispatches on its own every
	 * dispatchPeriod seconds, while this stub logs hits only when dispatch is called.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		if (debug) Log.d(TAG, "session " + accountId + " for " + context.getPackageName() + ", dispatch every " + dispatchPeriod + " s");
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		hits.add("event " + category + " / " + action + " / " + label + " / " + value);
	}

	public synchronized void trackPageView(String page) {
		hits.add("page " + page);
	}

	public synchronized boolean dispatch() {
		if (accountId == null) return false;
		for (String hit : hits) {
			Log.d(TAG, accountId + (anonymizeIp ? " (anonymized) " : " ") + hit);
		}
		hits.clear();
		return true;
	}
}
