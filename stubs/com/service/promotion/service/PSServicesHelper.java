// Stand-in for the maker's promotion service SDK (not served by any registry). Its promotion server
// is not rebuilt, so there are never new promoted apps and "Top apps" only logs.
package com.service.promotion.service;

import android.app.Activity;

import com.service.promotion.model.topapps.listener.NewMarkStateListener;
import com.service.promotion.util.log.LogHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PSServicesHelper {

	private static final String TAG = "PSServicesHelper";

	private static final List<NewMarkStateListener> sListeners =
			new CopyOnWriteArrayList<NewMarkStateListener>();
	private static String sThemeType;

	private PSServicesHelper() {
	}

	public static void appInit(int appIconResId, int defaultAdResId) {
		LogHelper.d(TAG, "appInit icon=0x" + Integer.toHexString(appIconResId)
				+ " defaultAd=0x" + Integer.toHexString(defaultAdResId));
	}

	public static void setUseDophinTopApp(boolean use) {
		LogHelper.d(TAG, "setUseDophinTopApp " + use);
	}

	public static void start(Activity activity) {
		LogHelper.d(TAG, "start from " + activity.getClass().getName()
				+ ": no promotion server, nothing to start");
	}

	public static void setTopAppThemeType(String themeType) {
		sThemeType = themeType;
	}

	public static void handleTopAppClickEvent(Activity activity, boolean isNewMark) {
		handleTopAppClickEvent(activity, isNewMark, false);
	}

	public static void handleTopAppClickEvent(Activity activity, boolean isNewMark,
			boolean flag) {
		LogHelper.d(TAG, "top apps clicked in " + activity.getClass().getName() + " (theme="
				+ sThemeType + ", newMark=" + isNewMark + ", flag=" + flag
				+ "): no promotion server, nothing to show");
	}

	/** There are no new promoted apps, so every listener is told to hide its mark. */
	public static void refreshNewIconVisibility() {
		for (NewMarkStateListener listener : sListeners) {
			listener.hideNewMark();
		}
	}

	/** Keeps the listener and tells it the current state: no new promoted apps. */
	public static void addNewMarkStateListener(NewMarkStateListener listener) {
		if (listener != null && !sListeners.contains(listener)) {
			sListeners.add(listener);
			listener.hideNewMark();
		}
	}

	public static void removeNewMarkStateListener(NewMarkStateListener listener) {
		sListeners.remove(listener);
	}
}
