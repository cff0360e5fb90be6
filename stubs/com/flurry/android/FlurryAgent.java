// Stand-in for the Flurry analytics SDK (an ad/analytics service that is not rebuilt): logs sessions,
// sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	/**
	 * The apiKey is ignored and nothing is sent, unlike the Flurry SDK, which reports the session
	 * to Flurry under that key.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start: " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end: " + context.getClass().getName());
	}
}
