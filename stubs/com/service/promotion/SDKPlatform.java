// Stand-in for the maker's promotion service SDK (not served by any registry; its server is not
// rebuilt): platform settings.
package com.service.promotion;

import android.util.Log;

public final class SDKPlatform {

	private SDKPlatform() {
	}

	/** There is no SDK server to switch to debug; the choice is only logged. */
	public static void setDebug(boolean debug) {
		Log.d("SDKPlatform", "debug=" + debug);
	}
}
