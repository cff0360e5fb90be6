// Stand-in for the maker's promotion service SDK (not served by any registry; its statistics server
// is not rebuilt): the statistics tracker, which sends nothing.
package com.service.promotion.util.tracker;

import android.content.Context;

import com.service.promotion.util.log.LogHelper;

public final class PromotionTrackerHelper {

	private PromotionTrackerHelper() {
	}

	public static void init(Context context, boolean report) {
		LogHelper.d("PromotionTrackerHelper", "init for " + context.getPackageName()
				+ ", report=" + report + " (nothing is sent)");
	}
}
