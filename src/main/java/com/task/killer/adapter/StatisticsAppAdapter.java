/*
 * Binds per-app statistics rows on top of AbstractAutoLoadAdapter. The whole list is passed in at
 * construction and setHasMoreData(false) is set, so loadMoreItem returning null does not add
 * paging. Rows read icon and name through the base class's loadCachedIcon and loadCachedAppName,
 * while loadIcon resolves them from PackageManager and hands them to pushAppInfo.
 * getItemByPackageName lets the activity find a row to update after a kill.
 */
package com.task.killer.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.utils.Formater;
import com.taldatec.task.killer.R;
import com.task.killer.model.AppStatisticsItem;
import com.task.killer.view.AbstractAutoLoadAdapter;

import java.util.List;

public class StatisticsAppAdapter extends AbstractAutoLoadAdapter<AppStatisticsItem> {

	private final PackageManager mPackageManager;
	private final LayoutInflater mInflater;

	public StatisticsAppAdapter(Context context, List<AppStatisticsItem> list) {
		super(context, list);
		mPackageManager = context.getPackageManager();
		mInflater = LayoutInflater.from(context);

		setHasMoreData(false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = mInflater.inflate(R.layout.statistics_list_item, null);
		}

		final AppStatisticsItem current = getItem(position);

		ImageView appIconView = (ImageView) view.findViewById(R.id.app_icon);
		TextView appNameView = (TextView) view.findViewById(R.id.app_name);
		TextView usedMemView = (TextView) view.findViewById(R.id.used_memory);
		TextView killCountView = (TextView) view.findViewById(R.id.kill_count);

		// A missing cached icon falls back to the generic drawable so a recycled row never shows
		// another app's icon.
		Drawable iconCache = loadCachedIcon(current.getPackageName());
		if (iconCache != null) {
			appIconView.setBackgroundDrawable(iconCache);
		} else {
			appIconView.setBackgroundResource(R.drawable.ic_menu_info_details);
		}

		CharSequence appName = loadCachedAppName(current.getPackageName());
		appNameView.setText(appName);

		usedMemView
				.setText(getContext().getString(R.string.mem_used, Formater.formatFileSize(current.getAvgMemoryUsed())));

		// Shows the count prefixed with X, e.g. a kill count of 3 reads "X3".
		killCountView.setText("X" + current.getKillCount());

		return view;
	}

	@Override
	public boolean isItemCached(AppStatisticsItem item) {
		return false;
	}

	@Override
	public List<AppStatisticsItem> loadMoreItem(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		return null;
	}

	@Override
	public boolean loadIcon(AppStatisticsItem currentItem) {
		// Returns true only when the package resolves and has a non-null icon; the label is passed
		// to pushAppInfo together with the icon and never on its own. An uninstalled package
		// raises NameNotFoundException, which is logged and yields false.
		boolean success = false;
		try {
			ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(currentItem.getPackageName(), 0);
			Drawable iconDrawable = applicationInfo.loadIcon(mPackageManager);
			CharSequence appName = applicationInfo.loadLabel(mPackageManager);

			if (iconDrawable != null) {
				pushAppInfo(currentItem.getPackageName(), iconDrawable, appName);
				success = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns the first row whose package name matches exactly, or null for an empty name or no
	 * match.
	 */
	public AppStatisticsItem getItemByPackageName(String packageName) {
		AppStatisticsItem item = null;
		if (!TextUtils.isEmpty(packageName)) {
			int count = getCount();
			for (int i = 0; i < count; ++i) {
				AppStatisticsItem current = getItem(i);
				if (packageName.equals(current.getPackageName())) {
					item = current;
					break;
				}
			}
		}
		return item;
	}
}
