package com.task.killer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Static wrapper around one shared GoogleAnalyticsTracker. Install and click events use different
 * account ids, and switching ids starts a new session.
 */
public class GoogleTrackerHelper {

	@SuppressWarnings("unused")
	private static final String TAG = GoogleTrackerHelper.class.getSimpleName();
	private static final String FORMAT_TRACK_CATEGORY_FOR_VERSION = "%s_%s";
	private static GoogleAnalyticsTracker tracker;
	public static final int Success = 1;
	public static final int Fail = 0;
	public static boolean isStart = false;

	public static final String TOPAPP_TAIL_HAS_NEW = "Has_new";
	public static final String TOPAPP_TAIL_NOT_NEW = "Not_new";

	private static String sCurrentAccountId = null;
	private static String sCurrentPageView = null;

	public static enum Category {
		App_Usage, Tools
	};

	// 通过不同的Account Id 来区分Install Event 和click event
	public class AccountId {
		public static final String ACCOUNT_ID_FOR_CLICK_EVENT = "UA-00000000-2";

		public static final String ACCOUNT_ID_FOR_INSTALL_EVENT = "UA-00000000-1";
	}

	public static enum PageView {
		Install_Analysis, Click_Analysis  
	}

	public static enum Action {

		App_Install,

		battery_saver_button_click,

		Promotion_result, optimize_button_click, task_tab_click, statistic_tab_click,

		tools_tab_click

	};

	/**
	 * 初始化
	 * 
	 * @param context
	 * @param isdebug
	 *            测试模式下开启debug，方便看日志
	 * @return
	 */
	public static GoogleAnalyticsTracker init(Context context, boolean isdebug) {
		// changeSession creates the tracker, so tracker is non-null by the setDebug call.
		changeSession(context, PageView.Install_Analysis,
				AccountId.ACCOUNT_ID_FOR_INSTALL_EVENT);
		isStart = true;
		tracker.setDebug(isdebug);
		return tracker;
	}

	/**
	 * 切换Session，这样可以便于数据分析
	 * 
	 * @param context
	 * @param pageView
	 * @param accountId
	 * @return
	 */
	private static GoogleAnalyticsTracker changeSession(Context context,
			PageView pageView, String accountId) {
		if (tracker == null) {
			tracker = GoogleAnalyticsTracker.getInstance();
		}
		// A session restarts only when the account id changes. With the same id, the running
		// session is kept and pageView is not tracked again.
		if (TextUtils.isEmpty(sCurrentAccountId)
				|| !sCurrentAccountId.equals(accountId)) {
			sCurrentAccountId = accountId;
			sCurrentPageView = pageView.toString();
			tracker.startNewSession(accountId, context);
			tracker.trackPageView(sCurrentPageView);
			tracker.dispatch();
		}
		// Set on every call, including when the current session is kept.
		isStart = true;
		return tracker;
	}

	private static void trackEvent(String category, final String action,
			final String label, final int value) {
		// Events sent before init or after stopSession are dropped without notice.
		if (isStart && tracker != null) {
			tracker.trackEvent(category, action, label, value);
		}
	}

	/**
	 * 统计安装
	 * @param context
	 * @param appPackageName
	 * @param versionName
	 * @param action
	 *            GoogleTrackerHelper.Action
	 * @param label
	 *            action's description
	 * @param value
	 *            1->install succeed 0->install failure
	 */
	public static void trackEventForInstall(Context context,
			String appPackageName, String versionName, GoogleTrackerHelper.Action action,
			String label, int value) {
		// Queued hits are dispatched before the session may switch, and again right after the
		// event, so it is sent now rather than at a later dispatch.
		disPatch();
		changeSession(context, PageView.Install_Analysis,
				AccountId.ACCOUNT_ID_FOR_INSTALL_EVENT);
		trackInstall(appPackageName, versionName, action.toString(), label,value);
		disPatch();
	}

	/**
	 * @param appPackageName
	 * @param versionName
	 *            与包名一起组成每个版本唯一的category
	 * @param action
	 *            GoogleTrackerHelper.Action
	 * @param label
	 *            the description of value
	 * @param value
	 *            1->install succeed 0->install failure
	 */
	private static void trackInstall(String appPackageName, String versionName,
			String action, String label, int value) {
		// The category joins package and version, so "pkg" and "2.0" give "pkg_2.0".
		trackEvent(String.format(FORMAT_TRACK_CATEGORY_FOR_VERSION,
				appPackageName, versionName), action, label, value);
	}

	/**
	 * 跟踪BatterySaver按钮的点击
	 * 
	 * @param context
	 * @param action
	 *            battery button
	 * @param label
	 * @param value
	 *            0不用关系任意int值
	 */
	public static void trackClickOnBatterySaver(Context context,
			GoogleTrackerHelper.Action action, String label, int value) {
		disPatch();
		changeSession(context, PageView.Click_Analysis,
				AccountId.ACCOUNT_ID_FOR_CLICK_EVENT);

		trackEventOnClick(Category.App_Usage.toString(), action.toString(),
				label, value);
		disPatch();
	}

	/**
	 * 跟踪clickEvent
	 * 
	 * @param category
	 * @param action
	 *            动作的描述
	 * @param label
	 *            跟踪事件的描述名称
	 * @param value
	 *            0不用关系任意int值
	 */
	private static void trackEventOnClick(String category, String action,
			String label, int value) {
		trackEvent(category, action, label, value);
	}

	/**
	 * 跟踪Optimize按钮的点击
	 * 
	 * @param context
	 * @param action
	 *            optimize button
	 * @param label
	 * @param value
	 *            0不用关系任意int值
	 */
	public static void trackClickOnOptimizeBtn(Context context,
			GoogleTrackerHelper.Action action, String label, int value) {
		disPatch();
		changeSession(context, PageView.Click_Analysis,
				AccountId.ACCOUNT_ID_FOR_CLICK_EVENT);
		trackEventOnClick(Category.App_Usage.toString(), action.toString(),
				label, value);
		disPatch();
	}

	/**
	 * 跟踪Tab菜单的点击
	 * 
	 * @param context
	 * @param action
	 *            tab button
	 * @param label
	 *            打开了哪个Tab
	 * @param value
	 *            0不用关系任意int值
	 */
	public static void trackClickOnTabBtn(Context context,
			GoogleTrackerHelper.Action action, String label, int value) {
		disPatch();
		changeSession(context, PageView.Click_Analysis,
				AccountId.ACCOUNT_ID_FOR_CLICK_EVENT);
		trackEventOnClick(Category.App_Usage.toString(), action.toString(),
				label, value);
		disPatch();
	}
	
	/**
	 * 跟踪工具应用的点击
	 * @param context
	 * @param action
	 * @param label
	 * @param value
	 */
	public static void trackClickOnToolApp(Context context,
			String action, String label, int value) {
		disPatch();
		changeSession(context, PageView.Click_Analysis,
				AccountId.ACCOUNT_ID_FOR_CLICK_EVENT);
		trackEventOnClick(Category.Tools.toString(), action,
				label, value);
		disPatch();
	}

	private static void disPatch() {
		if (isStart && tracker != null) {
			tracker.dispatch();
		}
	}

	/**
	 * Dispatches first so queued hits go out before the session ends. sCurrentAccountId is
	 * cleared, so the next changeSession starts a new session even for the same account id.
	 */
	public static void stopSession() {
		if (isStart && tracker != null) {
			tracker.dispatch();
			tracker.stopSession();
			isStart = false;
			sCurrentAccountId = null;
		}
	}

	/**
	 * 记录apk点击事件
	 * 
	 * @param context
	 * @param packageName
	 *            注意存到Preference中的时候不要用中文字符做key
	 */
	public static void savePackageClickEvent(Context context,
			String packageName) {
		SharedPreferences prefrences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefrences.edit();
		// The package name is itself the key in the app's default preferences, so it shares that
		// namespace with every other setting there.
		editor.putLong(packageName, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Five minutes: 1000 ms × 60 × 5 = 300000 ms.
	 */
	private static final long CLICK_TIME_OUT = 1000 * 60 * 5;

	/**
	 * 判断上一次的点击事件是否过期
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isClickEventOverTime(Context context,
			String packageName) {
		SharedPreferences prefrences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// 默认值设置为0表示,如果不存在任何key会被判断为超时
		long preClickTime = prefrences.getLong(packageName, 0);
		// A missing key reads 0, so the click counts as expired. A clock set back can make the
		// difference negative, and the click then counts as fresh.
		boolean isOvertime = (System.currentTimeMillis() - preClickTime) > CLICK_TIME_OUT ? true
				: false;
		return isOvertime;
	}

	/**
	 * 判断本地SharedPreference中是否含有点击记录
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean containsPackageClickRecord(Context context,
			String packageName) {
		SharedPreferences prefrences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefrences.contains(packageName);
	}

	/**
	 * 移除本地SharedPreference中的记录
	 * 
	 * @param context
	 * @param packageName
	 */
	public static void removePackageClickEvent(Context context,
			String packageName) {
		SharedPreferences prefrences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefrences.edit();
		editor.remove(packageName);
		editor.commit();
	}
}
