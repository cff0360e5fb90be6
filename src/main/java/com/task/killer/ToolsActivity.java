/*
 * Shows a list of companion apps and lets the user open or install each one. The list is built
 * from parallel constant arrays in onResume, where each ToolItem checks whether its package is
 * installed. It is then handed to a new ToolsAdapter together with the shared click listener. A
 * tap on an installed app launches it. A tap on an app that is not installed opens a confirmation
 * dialog that leads to its store page. Both branches record an analytics click first.
 */
package com.task.killer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taldatec.task.killer.R;
import com.task.killer.adapter.ToolsAdapter;
import com.task.killer.core.BaseActivity;
import com.task.killer.model.ToolItem;
import com.task.killer.utils.GoogleTrackerHelper;
import com.task.killer.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ToolsActivity extends BaseActivity {

	private static final String FORMAT_ACTION_TOOL_CLICK = "%s_button_click";

	private ListView mListView;

	/**
	 * PACKAGES, APP_NAMES, APP_DESCRIPTION, APP_ICON and MARKET_URLS are read index by index in
	 * generateToolItems. Each must have at least PACKAGES.length entries, and entry i of every
	 * array must describe the same app.
	 */
	private final String[] PACKAGES = {
			"com.easy.battery.saver",
			"com.easy.app.manager",
			"com.et.easy.download"};
	private final String[] APP_NAMES = {
			"Battery Saver",
			"App Manager",
			"Downloader"};
	private final String[] APP_DESCRIPTION = {
			"Save Battery, extend a long life of phone use.",
			"All in one app manager including app lock, uninstaller, backup, etc.",
			"Download all files, speed up downloads and well organize files."};
	private final int[] APP_ICON = {
			R.drawable.icon_battery_saver,
			R.drawable.icon_app_manager,
			R.drawable.icon_downloader};
	/**
	 * The referrer value is URL-encoded (%3D for '=', %26 for '&'), so the utm parameters stay
	 * inside referrer instead of becoming separate query parameters.
	 */
	private final String[] MARKET_URLS = {
 "market://details?id=com.easy.battery.saver&referrer=utm_source%3Dtask_killer%26utm_medium%3Dinapp%26utm_campaign%3Diac",
 "market://details?id=com.easy.app.manager&referrer=utm_source%3Dtask_killer%26utm_medium%3Dinapp%26utm_campaign%3Diac",
 "market://details?id=com.et.easy.download&referrer=utm_source%3Dtask_killer%26utm_medium%3Dinapp%26utm_campaign%3Diac"};

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, final View view, final int position,
				final long id) {
			final ToolsAdapter adapter = (ToolsAdapter) mListView.getAdapter();
			ToolItem item = adapter.getItem(position);
			// Install state is whatever checkInstall saw when the list was last built in onResume,
			// not a fresh check at tap time.
			if (item.isToolInstlled()) {
				// open application
				GoogleTrackerHelper.trackClickOnToolApp(getBaseContext(),
						String.format(FORMAT_ACTION_TOOL_CLICK, item.getPackageName()),
						"installed", 1);
				BaseActivity.launchApp(getBaseContext(), item.getPackageName());
			} else {
				GoogleTrackerHelper.trackClickOnToolApp(getBaseContext(),
						String.format(FORMAT_ACTION_TOOL_CLICK, item.getPackageName()),
						"not_installed", 1);
				showInstallDialog(item); // install
			}
		};
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tools);
		initContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here rather than in onCreate repeats the install check each time the screen
		// returns to the foreground. An app installed from the store therefore switches to the
		// launch branch.
		fillData(generateToolItems());
	}

	@Override
	public void onMemoryRefresh() {
	}

	private void initContentView() {
		mListView = (ListView) findViewById(R.id.list_view_tools);
	}

	private List<ToolItem> generateToolItems() {
		final List<ToolItem> items = new ArrayList<>();

		for (int i = 0; i < PACKAGES.length; i++) {
			items.add(generateToolItem(PACKAGES[i], APP_NAMES[i], APP_DESCRIPTION[i], APP_ICON[i],
					MARKET_URLS[i]));
		}

		return items;
	}

	private ToolItem generateToolItem(final String packageName, final String appName,
			final String description, final int appIcon, final String marketUrl) {
		final ToolItem item = new ToolItem(packageName);
		item.setAppName(appName);
		item.setAppDescription(description);
		item.setAppIcon(appIcon);
		// Sets the installed flag that the click listener later branches on.
		item.checkInstall(getBaseContext());
		item.setMarketUrl(marketUrl);
		return item;
	}

	private void fillData(final List<ToolItem> toolItems) {
		final ToolsAdapter ta = new ToolsAdapter(getBaseContext(), toolItems);
		// A fresh adapter replaces any previous one on every resume, so stale items are dropped.
		mListView.setAdapter(ta);
		mListView.setOnItemClickListener(mOnItemClickListener);
	}

	private void showInstallDialog(final ToolItem toolItem) {
		// The activity itself, not the base context, is passed to the builder, because showing a
		// dialog needs an activity window.
		final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
		builder.setTitle(R.string.tools_dialog_title);
		builder.setMessage(R.string.tools_dialog_msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				GoogleTrackerHelper
						.savePackageClickEvent(getBaseContext(), toolItem.getPackageName());
				BaseActivity.openBrowser(getBaseContext(), toolItem.getMarketUrl());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

}
