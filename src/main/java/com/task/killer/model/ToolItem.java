/*
 * Holds display and install state for one tool app identified by its package name. checkInstall
 * must run before isToolInstlled or getIconLevel give a meaningful answer. It asks the
 * PackageManager for the package, copies the package label into the app name when found, and
 * records whether the lookup succeeded. getIconLevel turns that flag into drawable level 0 when
 * installed and 1 when not. The other fields are plain values that callers set and read.
 */
package com.task.killer.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ToolItem {
	// App Status
	private static final int DRAWABLE_LEVEL_ENABLE = 0;
	private static final int DRAWABLE_LEVEL_DISABLE = 1;

	// Life Service App Info
	private String mPackageName;
	private String mMarketUrl;

	// App Info
	private CharSequence mAppName;
	private String mAppDescription;
	private int mAppIcon;

	/**
	 * False until checkInstall finds the package, and not updated on its own if the app is later
	 * installed or removed.
	 */
	private boolean isToolInstlled;

	public ToolItem(String packageName) {
		this.mPackageName = packageName;
	}

	public void checkInstall(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			// Flags 0 request no extra data. Only a missing package, which throws
			// NameNotFoundException, marks the tool as not installed.
			ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);
			if (appInfo != null) {
				mAppName = appInfo.loadLabel(pm);
			}
			isToolInstlled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isToolInstlled = false;
		}
	}

	public boolean isToolInstlled() {
		return isToolInstlled;
	}

	public int getIconLevel() {
		int iconLevel;
		if (isToolInstlled) {
			iconLevel = DRAWABLE_LEVEL_ENABLE;
		} else {
			iconLevel = DRAWABLE_LEVEL_DISABLE;
		}
		return iconLevel;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String mPackageName) {
		this.mPackageName = mPackageName;
	}

	public CharSequence getAppName() {
		return mAppName;
	}

	public void setAppName(CharSequence mAppName) {
		this.mAppName = mAppName;
	}

	public String getAppDescription() {
		return mAppDescription;
	}

	public void setAppDescription(String mAppDescription) {
		this.mAppDescription = mAppDescription;
	}

	public int getAppIcon() {
		return mAppIcon;
	}

	public void setAppIcon(int mAppIcon) {
		this.mAppIcon = mAppIcon;
	}

	public String getMarketUrl() {
		return mMarketUrl;
	}

	public void setMarketUrl(String mMarketUrl) {
		this.mMarketUrl = mMarketUrl;
	}

}
