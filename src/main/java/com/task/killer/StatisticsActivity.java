/*
 * Shows a statistics screen with the auto-kill state, days of service, kill frequency, total
 * memory released in the chosen time window, and a list of per-app statistics. Each onResume and
 * onMemoryRefresh calls fillStatisticsData for the header texts and then loadStatisticsApps, which
 * builds a fresh StatisticsAppAdapter from StatisticsManager. Tapping a row opens a menu whose
 * picked index is matched against the CONTEXT_MENU_INDEX constants. Killing from that menu checks
 * the process list, kills, then bumps the kill count both in the shown adapter and in DataManager.
 * Picking a time window stores its index in ConfigureManager and reloads the memory text and the
 * list.
 */
package com.task.killer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.utils.Formater;
import com.taldatec.task.killer.R;
import com.task.killer.adapter.StatisticsAppAdapter;
import com.task.killer.core.BaseActivity;
import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.StatisticsManager;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.AppStatisticsItem;
import com.task.killer.utils.ToastUtil;
import com.task.killer.view.AutoLoadListView;

import java.util.List;

public class StatisticsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The dialog passes the clicked position as which, so these values must follow the order of
	 * entries in R.array.menu_text.
	 */
	public static final int CONTEXT_MENU_INDEX_KILL = 0;
	public static final int CONTEXT_MENU_INDEX_SWITCH_TO = 1;
	public static final int CONTEXT_MENU_INDEX_IGNORE = 2;
	public static final int CONTEXT_MENU_INDEX_DETAIL = 3;

	private Button mBtnLastDays;
	private TextView mTotalMemOptimize;
	private TextView mServiceDays;
	private TextView mAutokillIndicator;
	private TextView mKillFreqIndicator;
	private AutoLoadListView mStatisticsListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.statistics);

		initContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloaded on every resume so changes made on other screens show up when the user comes
		// back.
		fillStatisticsData();
		loadStatisticsApps();
	}

	private void initContentView() {
		mStatisticsListView = (AutoLoadListView) findViewById(R.id.statistics_apps);
		mStatisticsListView.setOnItemClickListener(mStatisticsOnItemClickListener);
		// The no_data view is shown instead of the list whenever the current adapter has no rows.
		mStatisticsListView.setEmptyView(findViewById(R.id.no_data));

		mTotalMemOptimize = (TextView) findViewById(R.id.total_mem_optimized);
		mBtnLastDays = (Button) findViewById(R.id.btn_last_days);
		mServiceDays = (TextView) findViewById(R.id.service_days);
		mAutokillIndicator = (TextView) findViewById(R.id.auto_kill);
		mKillFreqIndicator = (TextView) findViewById(R.id.kill_frequency);
	}

	private final AdapterView.OnItemClickListener mStatisticsOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int postition, long id) {
			// The adapter is replaced on every load, so it is fetched from the list here rather
			// than kept in a field.
			StatisticsAppAdapter taskListAdapter = getAppListAdapter();
			final AppStatisticsItem statisticsItem = taskListAdapter.getItem(postition);
			StatisticsActivity.this.showMenuDialog(statisticsItem);
		}
	};

	/**
	 * Title and icon come from the getAppName and getAppIcon helpers of BaseActivity, looked up by
	 * the item's package name.
	 */
	private void showMenuDialog(final AppStatisticsItem statisticsItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getAppName(getBaseContext(), statisticsItem.getPackageName()));

		builder.setIcon(getAppIcon(getBaseContext(), statisticsItem.getPackageName()));
		builder.setItems(R.array.menu_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case CONTEXT_MENU_INDEX_KILL:
					StatisticsActivity.this.killApp(statisticsItem.getPackageName());
					break;
				case CONTEXT_MENU_INDEX_SWITCH_TO:
					launchApp(StatisticsActivity.this.getBaseContext(), statisticsItem.getPackageName());
					break;
				case CONTEXT_MENU_INDEX_IGNORE:
					addToIgnoreList(statisticsItem.getPackageName());
					break;
				case CONTEXT_MENU_INDEX_DETAIL:
					showAppDetail(statisticsItem.getPackageName());
					break;
				}
			}
		});

		builder.show();
	}

	/**
	 * Scans the running processes and returns true on the first whose process name equals the
	 * package name exactly and case-sensitively. A process named like "pkg:remote" does not match
	 * "pkg". A null or empty name returns false without querying ActivityManager.
	 */
	public boolean isAppRunning(String packageName) {
		boolean isRunning = false;

		if (!TextUtils.isEmpty(packageName)) {
			ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(
					Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
			int size = runningAppProcessInfos.size();
			for (int i = 0; i < size; ++i) {
				ActivityManager.RunningAppProcessInfo current = runningAppProcessInfos.get(i);

				if (packageName.equals(current.processName)) {
					isRunning = true;
					break;
				}
			}
		}

		return isRunning;
	}

	private void killApp(String packageName) {
		if (isAppRunning(packageName)) {
			String currentPackage = getPackageName();
			// When the target is this app itself, killATK is used instead of the general killApp
			// path.
			if (currentPackage.equals(packageName)) {
				SystemManager.getInstance(getBaseContext()).killATK();
			} else {
				SystemManager.getInstance(getBaseContext()).killApp(packageName);
			}
			// Counted only when a kill was attempted on a running process; the not-running branch
			// leaves counts unchanged.
			increaseAppKillCount(packageName);

			String successTips = getString(R.string.kill_success, getAppName(getBaseContext(), packageName));
			ToastUtil.showToast(getBaseContext(), successTips);
		} else {
			String notRunningTips = getString(R.string.app_not_running, getAppName(getBaseContext(), packageName));
			ToastUtil.showToast(getBaseContext(), notRunningTips);
		}
	}

	/**
	 * Increments the in-memory row so the list redraws at once, then writes the row through
	 * DataManager so the count survives a reload.
	 */
	private void increaseAppKillCount(String packageName) {
		StatisticsAppAdapter adapter = getAppListAdapter();

		AppStatisticsItem item = adapter.getItemByPackageName(packageName);
		if (item != null) {
			item.increaseKillCount();
			adapter.notifyDataSetChanged();
		}

		DataManager dataManager = DataManager.getInstance(getBaseContext());
		dataManager.updateAppStatisticsItem(item);
	}

	/**
	 * Returns null until fillStatisticsApps has set an adapter; the cast holds because that method
	 * sets only StatisticsAppAdapter.
	 */
	private StatisticsAppAdapter getAppListAdapter() {
		StatisticsAppAdapter taskListAdapter = null;
		ListAdapter adapter = mStatisticsListView.getAdapter();
		if (adapter != null) {
			taskListAdapter = (StatisticsAppAdapter) adapter;
		}
		return taskListAdapter;
	}

	private void fillStatisticsData() {
		ConfigureManager configureManager = ConfigureManager.getInstance(this);
		if (configureManager.isAutoKillEnable()) {
			mAutokillIndicator.setText(R.string.on);
		} else {
			mAutokillIndicator.setText(R.string.off);
		}

		int serviceDays = StatisticsManager.getServicesDays(this);
		String serviceDaysText;
		// Exactly 1 day uses the singular string; any other count, such as 0 or 5, uses the plural
		// one.
		if (1 == serviceDays) {
			serviceDaysText = getString(R.string.service_days, serviceDays);
		} else {
			serviceDaysText = getString(R.string.service_days_plural, serviceDays);
		}
		mServiceDays.setText(serviceDaysText);

		mKillFreqIndicator.setText(StatisticsManager.getKillFrequency(this));

		fillOptimizeData();
	}

	/**
	 * Holds only the texts that depend on the selected time window, so the window dialog can
	 * refresh them alone.
	 */
	private void fillOptimizeData() {
		mBtnLastDays.setText(StatisticsManager.getSelectedPastTimeText(this));
		mTotalMemOptimize.setText(this.getString(R.string.total_mem_optimize,
				Formater.formatShortFileSize(StatisticsManager.getTotalMemoryReleased(this))));
	}

	private void loadStatisticsApps() {
		// The selected window's value limits which app statistics are returned.
		long passTime = StatisticsManager.getSelectedPastTimeValue(this);
		List<AppStatisticsItem> appStatisticsItems = StatisticsManager.getLatestAppStatisticsItems(this, passTime);
		fillStatisticsApps(appStatisticsItems);
	}

	private void fillStatisticsApps(List<AppStatisticsItem> appStatisticsItems) {
		// A new adapter per load replaces the old rows instead of merging into them.
		StatisticsAppAdapter statisticsAppAdapter = new StatisticsAppAdapter(getBaseContext(), appStatisticsItems);
		mStatisticsListView.setAdapter(statisticsAppAdapter);
	}

	@Override
	public void onMemoryRefresh() {
		fillStatisticsData();
		loadStatisticsApps();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_last_days:
			showLastDaysDialog();
			break;
		}
	}

	private void showLastDaysDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The clicked position which indexes this array and is stored as the selected past time;
		// getSelectedPastTimeText and getSelectedPastTimeValue then read it back.
		CharSequence[] lastDays = StatisticsManager.getStatisticsPastTimeText(this.getBaseContext());
		builder.setTitle(R.string.menu_last_days_title);
		builder.setItems(lastDays, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConfigureManager configureManager = ConfigureManager.getInstance(getBaseContext());
				configureManager.setSelectedPastTime(which);

				// Auto-kill state, service days and kill frequency do not depend on the window, so
				// only the optimize texts and list reload.
				fillOptimizeData();
				loadStatisticsApps();
			}
		});
		builder.show();
	}
}
