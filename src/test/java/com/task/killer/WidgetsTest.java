/*
 * Tests the three home-screen widgets through Robolectric's ShadowAppWidgetManager. place() reads
 * each provider's initial layout from its manifest metadata as a launcher would, and the tests
 * then click views in the hosted widget or send broadcasts. They check texts, progress bars, state
 * drawables, toasts, alarms and the stored kill records. setUp clears the singletons and
 * registered observers, and it makes AsyncTasks run inline on the calling thread. It also installs
 * two packages, reports three background processes including this app's own, and leaves memory
 * half used.
 */
package com.task.killer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.utils.Formater;
import com.taldatec.task.killer.R;
import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.ScheduleManager;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.AppStatisticsItem;
import com.task.killer.widget.DashboardWidgetProvider;
import com.task.killer.widget.MiniOptimizeWidgetProvider;
import com.task.killer.widget.TogglesWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/** Jobs 29-31: the three home-screen widgets, placed through the host and clicked there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowHostAppWidgetManager.class, ShadowHostContentResolver.class })
public class WidgetsTest {
	private static final String ALPHA = "com.example.alpha";
	private static final String BETA = "com.example.beta";

	private Application app;
	private ShadowAppWidgetManager host;
	// Total memory as SystemManager reports it; setUsed derives availMem from it, so it is read
	// before the first setUsed.
	private long total;

	@Before
	public void setUp() {
		BackgroundSupport.resetSingletons();
		// The observer list is static, so it is cleared to keep registrations from one test out of
		// the next.
		ShadowHostContentResolver.sObservers.clear();
		// Runnable::run runs every AsyncTask at once on the calling thread, so looper idling alone
		// finishes a widget job here.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(app));
		install(app, ALPHA, null);
		install(app, BETA, null);
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		// Each process is named after its single package and all three share pid 100.
		for (String name : new String[] { ALPHA, BETA, app.getPackageName() }) {
			ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(name, 100, new String[] { name });
			p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
			processes.add(p);
		}
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setProcesses(processes);
		// BETA is left unchecked, and this app's own process is not killed either, so an optimize
		// run kills ALPHA only, as assertKilledAlphaOnly checks.
		DataManager.getInstance(app).addUnCheckList(BETA);
		total = SystemManager.getInstance(app).getTotalMemory();
		setUsed(total / 2);
	}

	@Test
	public void dashboardShowsMemoryRunningAppsAndBattery() throws Exception {
		// For example, with a total of 1000 MB, used is 376 MB and the bar shows 37.
		setUsed((long) (total * 0.376));
		int id = place(DashboardWidgetProvider.class);
		View view = host.getViewFor(id);
		assertEquals("Memory used: " + Formater.formatFileSize((long) (total * 0.376)) + "/"
				+ Formater.formatFileSize(total), text(view, R.id.WidgetMemoryUsageTextView));
		// 37.6 % is shown truncated
		assertEquals(37, ((ProgressBar) view.findViewById(R.id.WidgetMemoryProgressBar)).getProgress());
		// Three apps running counts all three processes from setUp, this app's own one included.
		assertEquals("3 apps running", text(view, R.id.WidgetRuningAppTextView));

		// with no level given or stored, the refresh is sent again once, not without end
		app.sendBroadcast(new Intent("com.mtk.widget.action.refresh.dashboard.battery"));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs at most 10 tasks, so if the refresh kept sending itself again the looper would
		// still be busy and the assertion would fail instead of the test hanging.
		for (int i = 0; i < 10 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		assertTrue(looper.isIdle());

		// without a level the stored one is shown; a level given is shown and stored
		ConfigureManager.getInstance(app).setLastWidgetBatteryLevel(57);
		app.sendBroadcast(new Intent("com.mtk.widget.action.refresh.dashboard.battery"));
		ShadowLooper.idleMainLooper();
		assertEquals("Battery: 57%", text(view, R.id.WidgetBatteryUsageTextView));
		// A level in the keyBatteryLevel extra sets the text and the progress bar and replaces the
		// stored level.
		app.sendBroadcast(new Intent("com.mtk.widget.action.refresh.dashboard.battery").putExtra("keyBatteryLevel", 42));
		ShadowLooper.idleMainLooper();
		assertEquals("Battery: 42%", text(view, R.id.WidgetBatteryUsageTextView));
		assertEquals(42, ((ProgressBar) view.findViewById(R.id.WidgetBatteryProgressBar)).getProgress());
		assertEquals(42, ConfigureManager.getInstance(app).getLastWidgetBatteryLevel());

		// a memory refresh on a new provider keeps the battery row when the launcher redraws
		new DashboardWidgetProvider().onReceive(app, new Intent("com.mtk.widget.action.refresh.dashboard.memory"));
		// Rebuilds the widget from the views the host last received, so the battery row survives
		// only if the memory update kept it.
		host.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals("Battery: 42%", text(host.getViewFor(id), R.id.WidgetBatteryUsageTextView));
	}

	@Test
	public void dashboardOptimizeKillsCheckedAppsOnly() throws Exception {
		View view = host.getViewFor(place(DashboardWidgetProvider.class));
		// With the schedule stopped first, an alarm for NotificationService found afterwards was
		// set by the optimize click.
		ScheduleManager.getInstance(app).stopNotificationSchedule();
		view.findViewById(R.id.WidgetDashboardOptimizeButton).performClick();
		ShadowLooper.idleMainLooper();
		assertKilledAlphaOnly();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		assertEquals(new ComponentName(app, NotificationService.class), shadowOf(alarms.getNextScheduledAlarm()
				.operation).getSavedIntent().getComponent());
	}

	@Test
	public void miniOptimizeKillsAndRefreshesTheDashboard() throws Exception {
		View dashboard = host.getViewFor(place(DashboardWidgetProvider.class));
		View mini = host.getViewFor(place(MiniOptimizeWidgetProvider.class));
		// Used memory is lowered before the click, so the refreshed dashboard must show a quarter
		// of the total.
		setUsed(total / 4);
		mini.findViewById(R.id.WidgetMiniOptimizeButton).performClick();
		// a quick second click, handled by a new receiver, runs while the first is queued: one run only
		new MiniOptimizeWidgetProvider().onReceive(app, new Intent("com.mtk.widget.action.click.mini.optimize"));
		ShadowLooper.idleMainLooper();
		// Exactly one toast shows that the queued second click did not start a second run.
		assertEquals(1, ShadowToast.shownToastCount());
		assertKilledAlphaOnly();
		assertEquals("Memory used: " + Formater.formatFileSize(total / 4) + "/" + Formater.formatFileSize(total),
				text(dashboard, R.id.WidgetMemoryUsageTextView));
	}

	@Test
	public void togglesFlipBluetoothWifiSyncAndShowTheirState() throws Exception {
		View view = host.getViewFor(place(TogglesWidgetProvider.class));
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
		// The starting sync setting is kept so the test can predict the toggle result and put it
		// back at the end.
		boolean sync = ContentResolver.getMasterSyncAutomatically();
		// Bluetooth starts off and Wi-Fi on, so each click must turn them the other way.
		shadowOf(bluetooth).setEnabled(false);
		wifi.setWifiEnabled(true);

		view.findViewById(R.id.WidgetToogleBlueToothLayout).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(bluetooth.isEnabled());
		// Turning-on shows the switching drawable and on shows the pressed one, followed by the on
		// toast.
		sendState(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
		assertState(R.drawable.btn_toggle_state_swtching, view, R.id.WidgetToogleBlueToothStateImageView);
		sendState(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertState(R.drawable.btn_toggle_state_pressed, view, R.id.WidgetToogleBlueToothStateImageView);
		assertEquals("Bluetooth is on.", toast());

		view.findViewById(R.id.WidgetToogleWifiLayout).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(wifi.isWifiEnabled());
		sendState(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertState(R.drawable.btn_toggle_state_default, view, R.id.WidgetToogleWifiStateImageView);
		assertEquals("Wi-Fi is off.", toast());

		// the receiver that was enabled watches sync status; the click reaches another receiver
		sendState(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		view.findViewById(R.id.WidgetToogleSyncLayout).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(!sync, ContentResolver.getMasterSyncAutomatically());
		// The expected drawable follows the starting value: if sync began on, the click turned it
		// off and the default drawable shows.
		assertState(sync ? R.drawable.btn_toggle_state_default : R.drawable.btn_toggle_state_pressed, view,
				R.id.WidgetToogleSyncStateImageView);
		assertEquals(sync ? "Auto sync is off." : "Auto sync is on.", toast());
		// The toast count is reset and sync is put back directly, not through the widget; the zero
		// count checks that this change shows no toast.
		ShadowToast.reset();
		ContentResolver.setMasterSyncAutomatically(sync);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void togglesOpenLocationSettingsAndBrightnessDialog() throws Exception {
		View view = host.getViewFor(place(TogglesWidgetProvider.class));
		view.findViewById(R.id.WidgetToogleGPSLayout).performClick();
		ShadowLooper.idleMainLooper();
		// The GPS toggle opens the location settings screen instead of switching anything itself.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		view.findViewById(R.id.WidgetToogleBrightnessLayout).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(new ComponentName(app, BrightnessDialogActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
	}

	/** Places the widget the way a launcher does: the layout comes from the manifest's provider file. */
	private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
		PackageManager pm = app.getPackageManager();
		ActivityInfo receiver = pm.getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA);
		XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips to the first start tag, the provider element that holds initialLayout.
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		// Gives 0 if the attribute is missing.
		int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		int id = host.createWidget(provider, layout);
		// Runs the update work the new widget posted, so its views are filled before the test
		// reads them.
		ShadowLooper.idleMainLooper();
		return id;
	}

	private void assertKilledAlphaOnly() {
		// Memory info does not change while the kill runs, and the toast reports 0 B freed.
		assertEquals("1 apps killed, 0 B freed", toast());
		List<AppStatisticsItem> killed = DataManager.getInstance(app).queryAllAppStatisticsItem();
		assertEquals(1, killed.size());
		assertEquals(ALPHA, killed.get(0).getPackageName());
		// One kill run is stored for the whole optimize, holding the single killed app.
		assertEquals(1, DataManager.getInstance(app).queryAllKillStatisticsItems().size());
		// getBackgroundPackage gives the package last passed to killBackgroundProcesses, so ALPHA
		// must be the last one killed.
		assertEquals(ALPHA, shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).getBackgroundPackage());
	}

	/** A phone hands each broadcast to a new receiver object, so the state comes to a fresh provider. */
	private void sendState(Intent intent) {
		new TogglesWidgetProvider().onReceive(app, intent);
		ShadowLooper.idleMainLooper();
	}

	private void assertState(int drawable, View view, int id) {
		Drawable shown = ((ImageView) view.findViewById(id)).getDrawable();
		// Compares the resource id the shown drawable was loaded from, not its pixels.
		assertEquals(drawable, shadowOf(shown).getCreatedFromResId());
	}

	private void setUsed(long used) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Available memory is total minus used, so setUsed(total / 2) leaves half of the total
		// free.
		info.availMem = total - used;
		info.totalMem = total;
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
	}

	/** Installs a package with a launcher activity running in a process of the package's name. */
	static void install(Application app, String pkg, String label) {
		// Builds the application, activity and package info by hand; label may be null, as setUp
		// passes.
		ApplicationInfo application = new ApplicationInfo();
		application.packageName = pkg;
		application.processName = pkg;
		application.nonLocalizedLabel = label;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = pkg + ".Main";
		activity.processName = pkg;
		activity.applicationInfo = application;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = application;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN and LAUNCHER filter gives the package a launchable activity, as an installed
		// app would have.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), launcher);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// Reads the toast text from the app's own toast layout, as TaskHost does.
		return text(ShadowToast.getLatestToast().getView(), R.id.MTKToastTextView);
	}
}
