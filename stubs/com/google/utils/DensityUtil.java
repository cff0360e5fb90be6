// Stand-in for the maker's utility jar (not served by any registry): dip conversion and screen size.
package com.google.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class DensityUtil {

	private DensityUtil() {
	}

	/** Converts dip to pixels with the system display density, rounded to the nearest pixel. */
	public static int dipToPixel(int dip) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return Math.round(dip * density);
	}

	/** True when the system configuration reports a small screen size. */
	public static boolean isSmallScreen() {
		int size = Resources.getSystem().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}
}
