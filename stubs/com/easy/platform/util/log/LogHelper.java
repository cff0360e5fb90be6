// Stand-in for the maker's plugin center library (not served by any registry): its log helper.
package com.easy.platform.util.log;

import android.util.Log;

public final class LogHelper {

	private LogHelper() {
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
