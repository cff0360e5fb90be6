// Stand-in for the maker's promotion service SDK (not served by any registry): its log helper, used
// by the other promotion stand-ins.
package com.service.promotion.util.log;

import android.util.Log;

public final class LogHelper {

	private static volatile boolean sDebug = true;

	private LogHelper() {
	}

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	public static void d(String tag, String msg) {
		if (sDebug) {
			Log.d(tag, msg);
		}
	}
}
