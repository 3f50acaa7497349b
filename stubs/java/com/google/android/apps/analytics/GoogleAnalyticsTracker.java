/* Stand-in for the analytics tracking service's client library: each hit is written to the log. */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker instance;
	private String account;

	public static GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public void startNewSession(String account, int dispatchPeriod, Context context) {
		// Context is ignored here; the real tracker keeps hits in a store for dispatch.
		this.account = account;
		Log.i("GoogleAnalyticsTracker", "session " + account + " dispatch " + dispatchPeriod + "s");
	}

	public void trackPageView(String page) {
		Log.i("GoogleAnalyticsTracker", account + " pageview " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i("GoogleAnalyticsTracker", account + " event " + category + " " + action + " " + label + " " + value);
	}
}
