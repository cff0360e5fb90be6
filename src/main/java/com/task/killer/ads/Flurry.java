/*
 * Wraps the analytics agent so that every session starts with one shared key, and pairs each start
 * with an end call that takes only the context.
 */
package com.task.killer.ads;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class Flurry {

    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    public static void onStartSession(Context context) {
        FlurryAgent.onStartSession(context, FLURRY_API_KEY);
    }

    public static void onEndSession(Context context) {
        FlurryAgent.onEndSession(context);
    }
}
