/*
 * Records kill events in the database through DataManager and derives summary figures from them.
 * recordStaticsItem is the write path: it first makes sure a service start date is stored, then
 * adds one aggregate row per kill and updates or creates one row per process. The read side sums
 * released memory over the time window chosen in settings, counts days since the start date, and
 * rates manual kills per day. The chosen window is an index, stored by ConfigureManager, into two
 * parallel string-array resources: one of labels and one of values.
 */
package com.task.killer.manage;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.utils.LogHelper;
import com.taldatec.task.killer.R;
import com.task.killer.database.DataManager;
import com.task.killer.model.AppStatisticsItem;
import com.task.killer.model.KillReason;
import com.task.killer.model.KillStatisticsItem;
import com.task.killer.model.TaskInfo;

import java.util.List;

public class StatisticsManager {

	private static String TAG = StatisticsManager.class.getSimpleName();
	/**
	 * Per-day thresholds. 30 or more kills a day rates as high, 10 to under 30 as normal, and
	 * under 10 as low.
	 */
	private static final int HIGH_KILL_PER_DAY = 30;
	private static final int LOW_KILL_PER_DAY = 10;

	/**
	 * killedTaskInfos must not be null, because size() is called here before
	 * recordAppStatisticsItems gets to check it.
	 */
	public static void recordStaticsItem(Context context, List<TaskInfo> killedTaskInfos, long memoryReleased, KillReason killReason) {
		initServiceStartDate(context);
		recordKillStaticsItem(context, killedTaskInfos.size(), memoryReleased, killReason);
		recordAppStatisticsItems(context, killedTaskInfos);
	}

	/**
	 * 记录本次杀进程数和共释放内存
	 * 
	 * @param context
	 * @param appCount
	 * @param memoryReleased
	 */
	private static void recordKillStaticsItem(Context context, int appCount, long memoryReleased, KillReason killReason) {
		KillStatisticsItem killStatisticsItem = new KillStatisticsItem();
		killStatisticsItem.setAppCount(appCount);
		killStatisticsItem.setMemoryReleased(memoryReleased);
		killStatisticsItem.setKillDate(System.currentTimeMillis());
		killStatisticsItem.setKillReason(killReason);
		DataManager dataManager = DataManager.getInstance(context);
		dataManager.addKillStatisticsItem(killStatisticsItem);
	}

	private static List<KillStatisticsItem> getKillStatisticsItems(Context context) {
		DataManager dataManager = DataManager.getInstance(context);
		return dataManager.queryLastKillStatisticsItems(getSelectedPastTimeValue(context));
	}

	/**
	 * Sums released memory over the rows inside the selected past-time window, skipping null rows.
	 * An empty result gives 0.
	 */
	public static long getTotalMemoryReleased(Context context) {
		long totalMemoryReleased = 0;

		List<KillStatisticsItem> killStatisticsItems = getKillStatisticsItems(context);
		int size = killStatisticsItems.size();
		for (int i = 0; i < size; i++) {
			KillStatisticsItem current = killStatisticsItems.get(i);
			if (current != null) {
				totalMemoryReleased += current.getMemoryReleased();
			}
		}
		return totalMemoryReleased;
	}

	/**
	 * Elapsed time under one day still counts as 1 day; longer spans are rounded down. For
	 * example, 36 hours gives 1 and 50 hours gives 2.
	 */
	public static int getServicesDays(Context context) {
		ConfigureManager configureManager = ConfigureManager.getInstance(context);
		long startDate = configureManager.getServiceStartDate();
		long eclipsedTime = System.currentTimeMillis() - startDate;
		int days;
		if (eclipsedTime < DateUtils.DAY_IN_MILLIS) {
			days = 1;
		} else {
			days = (int) (eclipsedTime / DateUtils.DAY_IN_MILLIS);
		}
		return days;
	}

	/**
	 * 记录杀过的应用信息
	 */
	private static void recordAppStatisticsItems(Context context, List<TaskInfo> terminateTaskInfos) {

		if (terminateTaskInfos != null) {
			DataManager dataManager = DataManager.getInstance(context);
			int size = terminateTaskInfos.size();
			for (int i = 0; i < size; i++) {

				TaskInfo current = terminateTaskInfos.get(i);
				// Rows are keyed by the process name, which is stored in the packageName field.
				// Removal through removeAppStatisticsItems therefore has to pass that same name.
				AppStatisticsItem appStatisticsItem = dataManager.queryAppStatisticsItem(current.getProcessName());

				if (appStatisticsItem == null) {
					// 新的项目
					appStatisticsItem = new AppStatisticsItem();
					// A process seen for the first time starts with a kill count of 1, and its
					// average is set to this kill's memory usage.
					appStatisticsItem.setAvgMemoryUsed(current.getMemoryUsage());
					appStatisticsItem.setKillCount(1);
					appStatisticsItem.setLastKillDate(System.currentTimeMillis());
					appStatisticsItem.setPackageName(current.getProcessName());
					dataManager.addAppStatisticsItem(appStatisticsItem);
				} else {
					// 老的项目
					appStatisticsItem.updateAvgMemoryUsed(current.getMemoryUsage());
					appStatisticsItem.increaseKillCount();
					appStatisticsItem.setLastKillDate(System.currentTimeMillis());
					dataManager.updateAppStatisticsItem(appStatisticsItem);
				}
			}
		}
	}

	/**
	 * A null or empty name is ignored, so nothing is deleted.
	 */
	public static void removeAppStatisticsItems(Context context, String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			DataManager dataManager = DataManager.getInstance(context);
			dataManager.deleteAppStatisticsItemByPackageName(packageName);
		}
	}

	/**
	 * 所有被杀的统计信息
	 * 
	 * @param context
	 * @return
	 */
	public static List<AppStatisticsItem> getAppStatisticsItems(Context context) {
		DataManager dataManager = DataManager.getInstance(context);
		return dataManager.queryAllAppStatisticsItem();
	}

	public static List<AppStatisticsItem> getLatestAppStatisticsItems(Context context, long passTime) {
		DataManager dataManager = DataManager.getInstance(context);
		return dataManager.queryLatestAppStatisticsItems(passTime);
	}

	public static CharSequence[] getStatisticsPastTimeText(Context context) {
		return context.getResources().getStringArray(R.array.statistics_past_time);
	}

	public static String getSelectedPastTimeText(Context context) {
		ConfigureManager configureManager = ConfigureManager.getInstance(context);
		int index = configureManager.getSelectedPastTime();
		CharSequence[] pastTimes = context.getResources().getStringArray(R.array.statistics_past_time);
		// The stored index must lie within the resource array, or an
		// ArrayIndexOutOfBoundsException is thrown.
		return pastTimes[index].toString();
	}

	public static long getSelectedPastTimeValue(Context context) {
		ConfigureManager configureManager = ConfigureManager.getInstance(context);
		int index = configureManager.getSelectedPastTime();
		CharSequence[] pastTimesValues = context.getResources().getStringArray(R.array.statistics_past_time_value);
		// The value array must run parallel to the label array, and each entry must parse as a
		// long, or parseLong throws NumberFormatException.
		return Long.parseLong(pastTimesValues[index].toString());
	}

	public static void initServiceStartDate(Context context) {
		ConfigureManager configureManager = ConfigureManager.getInstance(context);
		// Only the first recorded kill writes the date; later calls see a non-zero value and leave
		// it unchanged.
		if (configureManager.getServiceStartDate() == 0) {
			configureManager.setServiceStartDate(System.currentTimeMillis());
		}
	}

	/**
	 * 根据每天的手动自杀次数来判断，手动杀进程的频率。
	 */
	public static CharSequence getKillFrequency(Context context) {

		CharSequence[] killFrequencys = context.getResources().getStringArray(R.array.kill_frequency);
		DataManager dataManager = DataManager.getInstance(context);
		long lastDaysTime = System.currentTimeMillis() - dataManager.queryFirstManualKillDate();
		// The window reaches a minute before the first manual kill, so the query's strict
		// comparison still counts that kill.
		int killCount = dataManager.queryManualKillItemCount(lastDaysTime + DateUtils.MINUTE_IN_MILLIS);
		// Whole days since the first manual kill, rounded down. Zero becomes 1, so the division
		// below never divides by zero.
		int killDays = (int) (lastDaysTime / DateUtils.DAY_IN_MILLIS);
		killDays = killDays == 0 ? 1 : killDays;

		// For example, 45 kills over 3 days gives 15.0 per day, which falls in the normal band. 12
		// kills within the first day gives 12 / 1 = 12.0, also normal.
		float killCountPerDay = (float) killCount / killDays;
		LogHelper.d(TAG, "killCountPerDay=" + killCountPerDay);

		return decideKillFrequency(killFrequencys, killCountPerDay);
	}

	private static CharSequence decideKillFrequency(CharSequence[] frequencys, float killCountPerDay) {
		CharSequence frequency = "";
		// The resource array needs at least three entries, ordered high, normal, low. A rate of
		// exactly 30.0 picks index 0, and exactly 10.0 picks index 1.
		if (killCountPerDay >= HIGH_KILL_PER_DAY) {
			// high frequency
			frequency = frequencys[0];
		} else if (killCountPerDay >= LOW_KILL_PER_DAY && killCountPerDay < HIGH_KILL_PER_DAY) {
			// normal frequency
			frequency = frequencys[1];
		} else if (killCountPerDay < LOW_KILL_PER_DAY) {
			// low frequency
			frequency = frequencys[2];
		}
		return frequency;
	}
}
