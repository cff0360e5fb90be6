// Stand-in for the maker's promotion service SDK (not served by any registry): package helpers.
package com.service.promotion.util.apk;

import android.content.Context;

public final class ApkUtil {

	private ApkUtil() {
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
