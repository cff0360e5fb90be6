// Stand-in for the maker's plugin center library (not served by any registry): one catalogue entry.
package com.easy.platform.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.easy.platform.util.log.LogHelper;

public class EasyPluginProxy {

	private static final String TAG = "EasyPluginProxy";

	private final Context mContext;
	private final String mTitle;
	private final String mSummary;
	private final String mPackageName;
	private final String mMarketUrl;

	public EasyPluginProxy(Context context, String title, String summary, String packageName,
			String marketUrl) {
		mContext = context;
		mTitle = title;
		mSummary = summary;
		mPackageName = packageName;
		mMarketUrl = marketUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSummary() {
		return mSummary;
	}

	/** There is no icon server, so there is never an icon; callers show their default. */
	public Drawable getIconDrawable() {
		return null;
	}

	/** Launches the plugin when it is installed, otherwise opens its market address. */
	public void clickPlugin() {
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mPackageName);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mMarketUrl));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogHelper.i(TAG, "nothing can open " + intent + " for " + mPackageName);
		}
	}

	public String dump() {
		return "EasyPluginProxy{title=" + mTitle + ", summary=" + mSummary + ", packageName="
				+ mPackageName + ", marketUrl=" + mMarketUrl + "}";
	}
}
