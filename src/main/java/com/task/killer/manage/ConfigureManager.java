/*
 * Stores the app's settings and a few saved counters in the default SharedPreferences, with one
 * typed getter and setter pair per key. getInstance hands out one shared instance held through a
 * weak reference. Once no caller holds that instance, the next call builds a fresh one over the
 * same preferences file, so no stored value is lost. Each getter supplies its own default when the
 * key has never been written. Each setter writes a single key and commits synchronously before
 * returning.
 */
package com.task.killer.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.task.killer.strategy.AbstractStrategy;

import java.lang.ref.WeakReference;

public class ConfigureManager {

	/**
	 * Public preference keys. The value type stored under each key is fixed by the getter and
	 * setter that use it here, and SharedPreferences throws ClassCastException if a key is read
	 * back with a different type.
	 */
	public static final String KEY_IS_TOOLS_NEW_CHECK = "is_tools_new_check";
	public static final String KEY_SERVICE_STATR_DATE = "service_start_day";
	public static final String KEY_STATISTIC_PAST_TIME = "statistic_past_time";
	public static final String KEY_SHAKE_SPEED = "shakeSpeed";
	public static final String KEY_ALARM_REFRESH_MEMORY_INTERVAL = "alarmRefreshMemoryInterval";
	public static final String KEY_SHAKE_SERVICE_ENABLE = "shakeEnable";
	public static final String KEY_BACKUP_LAST_BATTERY_LEVEL = "keyBackupLastBatteryLevel";
	public static final String KEY_BACKUP_LAST_MEMORY_USED = "keyBackupLastMemoryUsed";

	public static final String KEY_AUTO_KILL_ENABLE = "autoKillEnable";
	public static final String KEY_AUTO_KILL_UPPER_LIMIT = "autoKillUpperLimit";
	public static final String KEY_AUTO_KILL_INTERVAL = "autoKillInterval";
	public static final String KEY_AUTO_KILL_TOAST_ENABLE = "autoKillToastEnable";
	private static final String KEY_VERSION_CODE = "versionCode";
	/**
	 * Public fixed array of package and process names; one entry carries a ':' process suffix.
	 * Nothing in this class reads it, and since it is an array, any caller can still replace its
	 * entries.
	 */
	public static final String[] IGNORE_LIST = { "com.android.inputmethod.latin", "com.android.inputmethod.pinyin",
			"com.android.alarmclock", "com.android.providers.media", "com.android.mms", "com.android.deskclock", "com.android.calendar",
			"com.android.voicedialer", "android.process.media", "com.android.providers.calendar", "com.android.clock", "com.android.providers.telephony",
			"com.android.heroled", "com.android.music", "com.android.vending", "com.android.wallpaper",
			"com.android.bluetooth", "com.google.android.inputmethod.pinyin", "com.google.android.providers.gmail", "com.google.android.apps.gtalkservice",
			"com.google.android.googleapps", "com.google.process.gapps", "com.google.android.talk", "com.google.android.gm", "com.google.android.apps.uploader", "com.google.android.apps.maps:FriendService",
			"com.htc.AddProgramWidget", "com.htc.android.worldclock", "com.htc.photo.widgets", "com.htc.music", "com.htc.android.mail", "com.htc.elroy.Weather",
			"com.htc.calendar", "com.htc.htctwitter", "com.htc.socialnetwork.accountmanager", "com.motorola.widgetapp.weather", "com.motorola.android.audioeffect",
			"com.motorola.widget.apncontrol", "com.motorola.thumbnailservice", "com.motorola.usb", "com.motorola.atcmd", "com.motorola.android.motophoneportal.androidui", "com.motorola.android.vvm",

			"com.timsu.astrid", "com.weather.Weather", "jp.aplix.midp", "jp.aplix.midp.factory", "com.svox.pico",
			"com.tmobile.myfaves", "com.mclaughlin.HeroLED", "com.motorola.blur.contacts",

			// easy
			"com.easy.battery.saver", "com.easy.downloader", "com.easy.launcher", "com.easy.app.manager" };

	private static final String KEY_SHOW_NOTIFICATION = "showNotification";
	private static final String KEY_AUTO_START = "autoStart";
	private static final String KEY_SECURITY_LEVEL = "securityLevel";
	private static final String KEY_FIRST_LAUNCH = "firstLaunch";
	private static final String KEY_FIRST_LOAD_DATA = "firstLoadData";

	/**
	 * Default auto-kill threshold of 80, inside the 0 to 100 range that setAutoKillUpperLimit
	 * accepts.
	 */
	private static final int MEMORY_MONITOR_UPPER_LIMIT_DEFAULT = 80;

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. The product is computed as an int and
	 * widened to long, and it fits without overflow.
	 */
	private static final long MEMORY_MONITOR_AUTO_KILL_INTERVAL_DEFALUT = 30 * 60 * 1000;

	private static final String KEY_IGNORE_SERVICE_AND_FRONT_APP = "ignoreServiceFrontApp";

	/**
	 * Only weakly held, so the instance can be collected between uses and rebuilt later. This is
	 * harmless because all state lives in SharedPreferences, not in the object.
	 */
	private static WeakReference<ConfigureManager> sInstanceReference;

	private final SharedPreferences mPreferences;

	/**
	 * Synchronized so that two threads cannot each build an instance at the same time. The context
	 * is only used when a new instance has to be built; while one is cached, the argument is
	 * ignored.
	 */
	public synchronized static ConfigureManager getInstance(Context context) {
		ConfigureManager manager = sInstanceReference == null ? null : sInstanceReference.get();
		if (manager == null) {
			manager = new ConfigureManager(context);
			sInstanceReference = new WeakReference<ConfigureManager>(manager);
		}
		return manager;
	}

	/**
	 * Only the preferences object is kept, not the Context. The default preferences file is the
	 * one the Android preference screens also use.
	 */
	private ConfigureManager(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns -1 when no version code has been stored yet.
	 */
	public int getVersionCode() {
		return mPreferences.getInt(KEY_VERSION_CODE, -1);
	}

	/**
	 * commit() writes to disk before returning. Its boolean result is ignored here, so a failed
	 * write goes unreported; every setter below follows the same pattern.
	 */
	public void setVersionCode(int versionCode) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putInt(KEY_VERSION_CODE, versionCode);
		editor.commit();
	}

	/**
	 * Falls back to AbstractStrategy.SECURITY_LEVEL_HIGH until a level has been stored.
	 */
	public int getSecurityLevel() {
		return mPreferences.getInt(KEY_SECURITY_LEVEL, AbstractStrategy.SECURITY_LEVEL_HIGH);
	}

	public void setSecurityLevel(int securityLevel) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putInt(KEY_SECURITY_LEVEL, securityLevel);
		editor.commit();
	}

	/**
	 * Auto start counts as on until it is explicitly set to false.
	 */
	public boolean isAutoStartEnable() {
		return mPreferences.getBoolean(KEY_AUTO_START, true);
	}

	public void setAutoStartEnable(boolean enable) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_AUTO_START, enable);
		editor.commit();
	}

	/**
	 * The notification counts as shown until it is explicitly turned off.
	 */
	public boolean isShowNotificationEnable() {
		return mPreferences.getBoolean(KEY_SHOW_NOTIFICATION, true);
	}

	public void setShowNotificationEnable(boolean enable) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_SHOW_NOTIFICATION, enable);
		editor.commit();
	}

	/**
	 * Defaults to false, meaning services and the front app are not ignored unless the user turns
	 * this on.
	 */
	public boolean isIgnoreServiceFrontApp() {
		return mPreferences.getBoolean(KEY_IGNORE_SERVICE_AND_FRONT_APP, false);
	}

	public void setIgnoreServiceFrontApp(boolean ignored) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_IGNORE_SERVICE_AND_FRONT_APP, ignored);
		editor.commit();
	}

	/**
	 * Reads true on a fresh install and stays true until setFirstLaunch(false) is committed.
	 */
	public boolean isFirstLaunch() {
		return mPreferences.getBoolean(KEY_FIRST_LAUNCH, true);
	}

	public void setFirstLaunch(boolean isFirstLaunch) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_FIRST_LAUNCH, isFirstLaunch);
		editor.commit();
	}

	/**
	 * Same pattern as isFirstLaunch, with a separate key so the two flags can be cleared at
	 * different times.
	 */
	public boolean isFirstLoadData() {
		return mPreferences.getBoolean(KEY_FIRST_LOAD_DATA, true);
	}

	public void setFirstLoadData(boolean isFirstLoadData) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_FIRST_LOAD_DATA, isFirstLoadData);
		editor.commit();
	}

	/**
	 * Auto kill is off by default.
	 */
	public boolean isAutoKillEnable() {
		return mPreferences.getBoolean(KEY_AUTO_KILL_ENABLE, false);
	}

	public void setAutoKillEnable(boolean startMonitor) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_AUTO_KILL_ENABLE, startMonitor);
		editor.commit();
	}

	public int getAutoKillUpperLimit() {
		return mPreferences.getInt(KEY_AUTO_KILL_UPPER_LIMIT, MEMORY_MONITOR_UPPER_LIMIT_DEFAULT);
	}

	/**
	 * Values outside 0 to 100 are dropped silently and the stored limit stays unchanged. For
	 * example, 120 or -5 leaves the previous value, or 80 if none was ever stored.
	 */
	public void setAutoKillUpperLimit(int limit) {
		if (limit < 0 || limit > 100) {
			return;
		}
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putInt(KEY_AUTO_KILL_UPPER_LIMIT, limit);
		editor.commit();
	}

	/**
	 * Interval in milliseconds. ScheduleManager.startAutoKillSchedule reads it as the alarm's
	 * repeat interval.
	 */
	public long getAutoKillInterval() {
		return mPreferences.getLong(KEY_AUTO_KILL_INTERVAL, MEMORY_MONITOR_AUTO_KILL_INTERVAL_DEFALUT);
	}

	public void setAutoKillInterval(long monitorInterval) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putLong(KEY_AUTO_KILL_INTERVAL, monitorInterval);
		editor.commit();
	}

	/**
	 * 5 * 60 * 1000 = 300,000 ms, so the notification refresh alarm repeats every 5 minutes until
	 * another value is stored.
	 */
	private static final long ALARM_REFRESH_MEMORY_INTERVAL_DEFAULT = 5 * 60 * 1000;

	public long getAlarmRefreshMemoryInterval() {
		return mPreferences.getLong(KEY_ALARM_REFRESH_MEMORY_INTERVAL, ALARM_REFRESH_MEMORY_INTERVAL_DEFAULT);
	}

	public void setAlarmRefreshMemoryInterval(long interval) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putLong(KEY_ALARM_REFRESH_MEMORY_INTERVAL, interval);
		editor.commit();
	}

	public boolean isShakeOptimizeEnable() {
		return mPreferences.getBoolean(KEY_SHAKE_SERVICE_ENABLE, false);
	}

	public void setShakeOptimizeEnable(boolean shakeEnable) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_SHAKE_SERVICE_ENABLE, shakeEnable);
		editor.commit();
	}

	public boolean isAutokillToastEnable() {
		return mPreferences.getBoolean(KEY_AUTO_KILL_TOAST_ENABLE, true);
	}

	public void setAutoKillToastEnable(boolean autoKillToast) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_AUTO_KILL_TOAST_ENABLE, autoKillToast);
		editor.commit();
	}

	/**
	 * Sentinel returned by getShakeSpeed when no speed has been stored.
	 */
	public static final int DEFAULT_SHAKE_SPEED = 9999;

	/**
	 * Compares the int sentinel with the stored float. 9999 is exactly representable as a float,
	 * so the equality holds when nothing is stored. It also holds if 9999 itself was saved, which
	 * then reads as not set.
	 */
	public boolean hasSetShakeSpeed() {
		return DEFAULT_SHAKE_SPEED != getShakeSpeed();
	}

	public float getShakeSpeed() {
		return mPreferences.getFloat(KEY_SHAKE_SPEED, DEFAULT_SHAKE_SPEED);
	}

	public void setShakeSpeed(float speed) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putFloat(KEY_SHAKE_SPEED, speed);
		editor.commit();
	}

	/**
	 * Zero is returned until a battery level has been saved.
	 */
	public static final int DEFAULT_BACKUP_LAST_BATTERY_USED = 0;

	public int getLastWidgetBatteryLevel() {
		return mPreferences.getInt(KEY_BACKUP_LAST_BATTERY_LEVEL, DEFAULT_BACKUP_LAST_BATTERY_USED);
	}

	public void setLastWidgetBatteryLevel(int lastBatteryLevel) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putInt(KEY_BACKUP_LAST_BATTERY_LEVEL, lastBatteryLevel);
		editor.commit();
	}

	/**
	 * Zero is returned until a memory value has been saved.
	 */
	public static final long DEFAULT_BACKUP_LAST_MEMORY_USED = 0;

	public long getLastWidgetMemoryUsed() {
		return mPreferences.getLong(KEY_BACKUP_LAST_MEMORY_USED, DEFAULT_BACKUP_LAST_MEMORY_USED);
	}

	public void setLastWidgetMemoryUsed(long lastMemoryLevel) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putLong(KEY_BACKUP_LAST_MEMORY_USED, lastMemoryLevel);
		editor.commit();
	}

	/**
	 * Index into the statistics_past_time and statistics_past_time_value arrays used by
	 * StatisticsManager. The default 0 selects the first entry of each.
	 */
	public int getSelectedPastTime() {
		return mPreferences.getInt(KEY_STATISTIC_PAST_TIME, 0);
	}

	public void setSelectedPastTime(int selectedIndex) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putInt(KEY_STATISTIC_PAST_TIME, selectedIndex);
		editor.commit();
	}

	/**
	 * 0 means no start date has been recorded; StatisticsManager.initServiceStartDate relies on
	 * this to write the date only once.
	 */
	public long getServiceStartDate() {
		return mPreferences.getLong(KEY_SERVICE_STATR_DATE, 0);
	}

	public void setServiceStartDate(long startDate) {
		final SharedPreferences preferences = mPreferences;
		Editor editor = preferences.edit();
		editor.putLong(KEY_SERVICE_STATR_DATE, startDate);
		editor.commit();
	}
}
