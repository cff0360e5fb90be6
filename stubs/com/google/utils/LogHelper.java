// Stand-in for the maker's utility jar (not served by any registry): log helper over android.util.Log.
package com.google.utils;

import android.util.Log;

public final class LogHelper {

	/** Switches d() and i(); e() always logs. */
	private static volatile boolean sDebug = true;

	private LogHelper() {
	}

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	/** With args, msg is a String.format pattern. */
	public static void d(String tag, String msg, Object... args) {
		if (sDebug) {
			Log.d(tag, args == null || args.length == 0 ? msg : String.format(msg, args));
		}
	}

	public static void i(String tag, String msg) {
		if (sDebug) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
