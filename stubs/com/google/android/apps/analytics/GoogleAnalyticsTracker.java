// Stand-in for the Google Analytics for Android SDK (an analytics service that is not rebuilt): logs
// the hits when debug is set, sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker sInstance;

	private String mAccountId;
	private boolean mDebug;

	private GoogleAnalyticsTracker() {
	}

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public void startNewSession(String accountId, Context context) {
		mAccountId = accountId;
		log("start session");
	}

	public void trackPageView(String pageUrl) {
		log("page view " + pageUrl);
	}

	public void trackEvent(String category, String action, String label, int value) {
		log("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/** There is nothing queued to send; always reports the dispatch as started. */
	public boolean dispatch() {
		return true;
	}

	public void stopSession() {
		log("stop session");
		mAccountId = null;
	}

	/**
	 * Hits are only logged, and only when debug is set, whereas the Analytics SDK's tracker queues
	 * every hit for dispatch to Google Analytics whatever the debug flag.
	 */
	private void log(String hit) {
		if (mDebug) {
			Log.d(TAG, "[" + mAccountId + "] " + hit);
		}
	}
}
