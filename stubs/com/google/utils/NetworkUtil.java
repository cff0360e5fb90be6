// Stand-in for the maker's utility jar (not served by any registry): network helper setup.
package com.google.utils;

import android.app.Activity;
import android.content.Context;

public final class NetworkUtil {

	/** Application context kept from init(); the activity itself is not held. */
	private static Context sContext;

	private NetworkUtil() {
	}

	public static void init(Activity activity) {
		sContext = activity.getApplicationContext();
	}
}
