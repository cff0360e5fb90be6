/*
 * Drives MainActivity under Robolectric through its start-up, tab host, options menu, back key,
 * top bar, tip overlays and More tab. Each test begins in setUp, which resets the shared
 * singletons and re-runs Application.onCreate. Most tests then call start, which builds the
 * activity and waits until the progress dialog shown while the ignore list fills off the main
 * thread has closed. install registers packages with a launcher activity in the shadow package
 * manager, so task lists and plugin rows can resolve them. The helpers menu and back feed input to
 * the activity and then drain the main looper, and waitFor polls because AsyncTask work runs on
 * real threads.
 */
package com.task.killer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easy.platform.EasyPluginCenter;
import com.easy.platform.business.EasyPluginServiceListener;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.service.promotion.service.PSServicesHelper;
import com.taldatec.task.killer.R;
import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.TaskInfo;
import com.task.killer.plugin.EasyPluginConfig;
import com.task.killer.plugin.PluginActivity;
import com.task.killer.strategy.AbstractStrategy;
import com.task.killer.utils.GoogleTrackerHelper;
import com.task.killer.view.CheckStateButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 1-5 and 16: the start, the tab host, the options menu, the back key, the top bar and tips, the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {
	/**
	 * The application under test; setUp runs its onCreate again for every test.
	 */
	private Application app;
	/**
	 * Records broadcasts and started or stopped activities and services, which the tests read back
	 * as queues.
	 */
	private ShadowApplication shadowApp;
	/**
	 * Shadow package manager that install writes fake packages and launcher activities into.
	 */
	private ShadowPackageManager packages;

	@Before
	public void setUp() throws Exception {
		// Runs before app.onCreate so the app starts on freshly reset singletons rather than on
		// those left by an earlier test.
		BackgroundSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		app.onCreate();
		shadowApp = shadowOf(app);
		packages = shadowOf(app.getPackageManager());
	}

	private MainActivity start() {
		// setup() takes the activity through create, start, resume and visible in one call.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the ignore list is filled on a background thread behind a progress dialog
		final Dialog init = ShadowDialog.getLatestDialog();
		// The dialog is captured before waiting, and a null capture ends the wait at once when
		// start-up showed no dialog.
		waitFor(() -> init == null || !init.isShowing());
		return main;
	}

	private static void idle() {
		// Runs every task now due on the main looper; tasks posted with a delay stay queued until
		// the looper clock is advanced.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Makes the package, process and application name all equal pkg and adds an activity pkg +
	 * ".Main" matched by MAIN/LAUNCHER, so install("com.example.notes", 0) yields the launchable
	 * component com.example.notes/com.example.notes.Main; flags carries ApplicationInfo bits such
	 * as FLAG_SYSTEM.
	 */
	private void install(String pkg, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.processName = pkg;
		info.applicationInfo.flags = flags;
		ActivityInfo launcher = new ActivityInfo();
		launcher.name = pkg + ".Main";
		launcher.packageName = pkg;
		launcher.processName = pkg;
		launcher.applicationInfo = info.applicationInfo;
		packages.installPackage(info);
		packages.addOrUpdateActivity(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(new ComponentName(pkg, launcher.name), filter);
	}

	@Test
	public void startOpensInfoTabFillsIgnoreListAndShowsFirstLaunchTips() throws Exception {
		// A system, persistent app that the start-up task is expected to put on the ignore list.
		install("com.example.persistent", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_PERSISTENT);
		// Built directly rather than through start so the test can first check that the start-up
		// dialog is a ProgressDialog.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Dialog init = ShadowDialog.getLatestDialog();
		assertTrue(init instanceof ProgressDialog);
		waitFor(() -> !init.isShowing());
		assertTrue(DataManager.getInstance(app).isPackageIgnored("com.example.persistent"));
		assertTrue(ConfigureManager.getInstance(app).getServiceStartDate() > 0);
		assertTrue(main.getCurrentActivity() instanceof DashboardActivity);
		// The first broadcast after start must be the launcher shortcut request, and its shortcut
		// intent points back at MainActivity.
		Intent shortcut = shadowApp.getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(new ComponentName(app, MainActivity.class),
				((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent());
		assertFalse(MainActivity.isShakeTipsVisible());
		// Advancing the looper clock by one second runs the delayed task that shows the shake
		// tips; before that they are hidden.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(MainActivity.isShakeTipsVisible());
	}

	@Test
	public void tabsEmbedTheirScreens() {
		MainActivity main = start();
		// Parallel arrays: clicking tabs[i] must leave screens[i] as the current activity, and its
		// decor view as the only child of R.id.content, so a tab switch replaces the embedded
		// screen rather than stacking it.
		int[] tabs = { R.id.btn_tasks, R.id.btn_statistics, R.id.btn_tools, R.id.btn_info };
		Class<?>[] screens = { RunningAppsActivity.class, StatisticsActivity.class, PluginActivity.class,
				DashboardActivity.class };
		FrameLayout content = (FrameLayout) main.findViewById(R.id.content);
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			idle();
			assertEquals(screens[i], main.getCurrentActivity().getClass());
			assertEquals(1, content.getChildCount());
			assertEquals(main.getCurrentActivity().getWindow().getDecorView(), content.getChildAt(0));
		}
	}

	@Test
	public void optionsMenuRunsEachItem() {
		// A memory notification is posted before start so that Exit can be shown to cancel it.
		SystemManager.getInstance(app).showMemoryNotification(50, R.drawable.icon);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		MainActivity main = start();
		// Start-up must schedule at least one alarm, which Exit is later expected to clear.
		assertFalse(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().isEmpty());

		// getNextStartedActivity removes the intent it returns, so each check sees only what the
		// item just chosen started.
		menu(main, R.string.service);
		assertEquals(new ComponentName("com.android.settings", "com.android.settings.RunningServices"),
				shadowOf((Activity) main).getNextStartedActivity().getComponent());
		menu(main, R.string.setting);
		// Settings is opened for a result, so its intent sits in the for-result queue rather than
		// the plain one.
		assertEquals(SettingActivity.class.getName(),
				shadowOf((Activity) main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		menu(main, R.string.rating_us);
		assertEquals("market://details?id=" + app.getPackageName(),
				shadowOf((Activity) main).getNextStartedActivity().getDataString());
		menu(main, R.string.share);
		Intent share = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));

		// Exit must cancel the notification, clear the alarms, stop the three services, finish the
		// current tab and kill the process.
		menu(main, R.string.exit);
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().isEmpty());
		List<String> stopped = new ArrayList<String>();
		// Drains the stopped-service queue until getNextStoppedService returns null.
		for (Intent i; (i = shadowApp.getNextStoppedService()) != null;) {
			stopped.add(i.getComponent().getClassName());
		}
		assertTrue(stopped.containsAll(Arrays.asList(AutoKillService.class.getName(), NoneSerive.class.getName(),
				NotificationService.class.getName())));
		// the tabs finish (on a phone each takes its group along) and the process ends
		assertTrue(main.getCurrentActivity().isFinishing());
		// ShadowProcess only records the kill of this process id, so the test JVM keeps running.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void filterLevelChangesTheTaskList() {
		// Two user apps: at the high level only com.example.notes is expected in the list, at the
		// low level both.
		install("com.google.android.gm", 0);
		install("com.example.notes", 0);
		// Both processes are reported with background importance, as process builds them.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Arrays.asList(process("com.google.android.gm"), process("com.example.notes")));
		MainActivity main = start();
		main.findViewById(R.id.btn_tasks).performClick();
		// each ActivityManager the host makes adds this app's own process to the list
		List<String> high = taskList(main, null);
		assertTrue(high.contains("com.example.notes") && !high.contains("com.google.android.gm"));

		menu(main, R.string.filter);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView levels = dialog.getListView();
		// The checked row equals the stored level, so the level constants double as row positions
		// in the filter dialog.
		assertEquals(AbstractStrategy.SECURITY_LEVEL_HIGH, levels.getCheckedItemPosition());
		// Picking a row must close the dialog, store the level and reload the list; handing the
		// current adapter to taskList waits for a new one.
		levels.performItemClick(null, AbstractStrategy.SECURITY_LEVEL_LOW, 0);
		assertFalse(dialog.isShowing());
		assertEquals(AbstractStrategy.SECURITY_LEVEL_LOW, ConfigureManager.getInstance(app).getSecurityLevel());
		assertTrue(taskList(main, ((ListView) main.getCurrentActivity().findViewById(R.id.task_list)).getAdapter())
				.containsAll(Arrays.asList("com.google.android.gm", "com.example.notes")));
	}

	@Test
	public void backShowsQuitDialogUnlessTipsShowAndItsLeftButtonQuits() {
		MainActivity main = start();
		// One second later the shake tips are showing, and while they show back must open no new
		// dialog, checked by identity with the latest dialog.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(MainActivity.isShakeTipsVisible());
		Dialog before = ShadowDialog.getLatestDialog();
		back(main);
		assertTrue(before == ShadowDialog.getLatestDialog());

		// Hiding the tips and moving to another tab lets back reach the quit dialog.
		MainActivity.hideTipsLayout();
		main.findViewById(R.id.btn_statistics).performClick();
		idle();
		back(main);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit != before && quit.isShowing());
		// The positive button carries the ps_left_btn_text label, and clicking it finishes the
		// main activity.
		assertEquals(main.getString(R.string.ps_left_btn_text),
				quit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(main.isFinishing());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void topAppsButtonAndTipsOverlays() {
		MainActivity main = start();
		// The static field is cleared first, so the value read after the click can only have been
		// set by it.
		ReflectionHelpers.setStaticField(PSServicesHelper.class, "sThemeType", null);
		main.findViewById(R.id.btn_top_apps).performClick();
		// the click reaches the promotion SDK with the app's theme
		assertEquals("black", ReflectionHelpers.getStaticField(PSServicesHelper.class, "sThemeType"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		FrameLayout indicators = (FrameLayout) main.findViewById(R.id.indicator_tips_layout);
		// four indicator images and the done button
		assertEquals(5, indicators.getChildCount());
		// Tapping the shake tips hides them and brings up the indicator tips.
		main.findViewById(R.id.shake_tips_layout).performClick();
		assertFalse(MainActivity.isShakeTipsVisible());
		assertTrue(MainActivity.isIndicatorTipsVisible());
		indicators.getChildAt(4).performClick();
		assertFalse(MainActivity.isIndicatorTipsVisible());
		// The dashboard's ShowTipButton shows the indicator tips again, and the count staying at 5
		// shows no second set of children is added.
		main.getCurrentActivity().findViewById(R.id.ShowTipButton).performClick();
		assertTrue(MainActivity.isIndicatorTipsVisible());
		assertEquals(5, indicators.getChildCount());
	}

	@Test
	public void moreTabListsPluginsLaunchesOrOffersThemAndClearsTheNewMark() {
		// Row 0 is backed by this installed package and launches it, while the app in row 1 is not
		// installed and leads to the market.
		install("com.example.batterysaver", 0);
		MainActivity main = start();
		CheckStateButton tools = (CheckStateButton) main.findViewById(R.id.btn_tools);
		// The new mark starts on and, once the tab is opened, is cleared both on the button and in
		// EasyPluginConfig's stored flag.
		assertTrue(tools.isShowNewMark());
		tools.performClick();
		idle();
		assertFalse(tools.isShowNewMark());
		assertFalse(EasyPluginConfig.isShowNewMark(app));

		ListView list = (ListView) main.getCurrentActivity().findViewById(R.id.list_view_tools);
		assertEquals(3, list.getAdapter().getCount());
		// getView with a null convertView builds a fresh row for position 0, which is then passed
		// as the clicked view.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Battery Saver", ((TextView) row.findViewById(R.id.plugin_tools_title)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertEquals("com.example.batterysaver", shadowApp.getNextStartedActivity().getComponent().getPackageName());
		list.performItemClick(null, 1, 1);
		assertEquals("market://details?id=com.example.appmanager", shadowApp.getNextStartedActivity().getDataString());
		// an update callback replaces the list before its refresh runs: a tap opens the row shown
		EasyPluginServiceListener update = ReflectionHelpers.getField(main.getCurrentActivity(), "mPluginListener");
		update.onUpdatePluginListCompleted(false, null);
		list.performItemClick(row, 0, 0);
		assertEquals("com.example.batterysaver", shadowApp.getNextStartedActivity().getComponent().getPackageName());

		// the next start finds the same plugin list, so the mark stays off
		tools = (CheckStateButton) start().findViewById(R.id.btn_tools);
		assertFalse(tools.isShowNewMark());
	}

	@Test
	public void closedMainLeavesNoListenerAndTheNextTracksInANewSession() {
		start();
		// A second main screen goes through its whole lifecycle, and after destroy its plugin
		// listener must be gone from the center's list.
		ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
		closed.get().findViewById(R.id.btn_tasks).performClick();
		closed.pause().stop().destroy();
		// The plugin center's private listener list, read by reflection.
		List<?> listeners = ReflectionHelpers.getField(EasyPluginCenter.getInstance(), "mListeners");
		assertFalse(listeners.contains(ReflectionHelpers.getField(closed.get(), "mPluginListener")));

		start().findViewById(R.id.btn_tasks).performClick();
		// After a tasks-tab click on a fresh main screen, the tracker must hold the click-event
		// account id.
		assertEquals(GoogleTrackerHelper.AccountId.ACCOUNT_ID_FOR_CLICK_EVENT,
				ReflectionHelpers.getField(GoogleAnalyticsTracker.getInstance(), "mAccountId"));
	}

	/**
	 * Lets the activity fill a new RoboMenu, selects the first item whose title equals the string
	 * resource and drains the looper; when no title matches it fails with that title, so a renamed
	 * or removed item is named in the failure.
	 */
	private void menu(MainActivity main, int title) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (main.getString(title).equals(item.getTitle().toString())) {
				main.onOptionsItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + main.getString(title));
	}

	private static void back(MainActivity main) {
		// Only ACTION_DOWN is dispatched; no matching up event is sent.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static ActivityManager.RunningAppProcessInfo process(String name) {
		// Process and package name are both name and the pid is the name's length, so
		// "com.example.notes" gets pid 17; importance is background.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, name.length(),
				new String[] { name });
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		return info;
	}

	/** Waits for the Tasks tab to show a list other than the one given, then returns its process names. */
	private static List<String> taskList(MainActivity main, Object old) {
		// The list is looked up once in the current tab, and each adapter item is read as a
		// TaskInfo.
		final ListView list = (ListView) main.getCurrentActivity().findViewById(R.id.task_list);
		// Holds once an adapter is set and it is a different object from old.
		waitFor(() -> list.getAdapter() != null && list.getAdapter() != old);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TaskInfo) list.getAdapter().getItem(i)).getProcessName());
		}
		return names;
	}

	/** Idles the main looper until the condition holds, as AsyncTasks run their background on real threads. */
	private static void waitFor(java.util.function.BooleanSupplier condition) {
		// At most 200 rounds of a 10 ms sleep followed by a looper drain, about two seconds; the
		// final assert checks again so a timeout fails the test instead of returning.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// InterruptedException is checked and this method declares none, so it is rethrown
				// as an AssertionError.
				throw new AssertionError(e);
			}
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
