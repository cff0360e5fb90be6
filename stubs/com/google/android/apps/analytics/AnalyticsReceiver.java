// Stand-in for the Google Analytics for Android SDK (an analytics service that is not rebuilt): its
// install referrer receiver, which only logs the referrer.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AnalyticsReceiver extends BroadcastReceiver {

	private static final String TAG = "AnalyticsReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only logs the referrer, whereas the Analytics SDK's receiver stores it so the tracker
		// can report the install campaign.
		Log.i(TAG, "install referrer: " + intent.getStringExtra("referrer"));
	}
}
