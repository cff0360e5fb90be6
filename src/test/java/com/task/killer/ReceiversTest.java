/*
 * Sends boot, unlock, package and install-referrer broadcasts to the manifest receivers and checks
 * the alarms, started services, statistics and analytics hits they cause. broadcast finds the
 * single receiver that the manifest resolves for each intent, addresses it by class and drains the
 * looper. alarmTargets reads the services behind the scheduled alarms, and lastHit reads the last
 * event the tracker logged. setUp resets the singletons and turns on tracker debug so that hits
 * reach ShadowLog.
 */
package com.task.killer;

import static com.task.killer.BackgroundSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.model.AppStatisticsItem;
import com.task.killer.utils.GoogleTrackerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 27 and 28: BootReceiver, AppTrackReceiver and TaskKillerInstallTracker. */
@RunWith(RobolectricTestRunner.class)
// The click record is stamped with System.currentTimeMillis(); instrumented, it reads the test's clock.
@Config(instrumentedPackages = "com.task.killer.utils")
public class ReceiversTest {
	private Application app;
	/**
	 * Configuration singleton, fetched again after the reset so each test sets flags on a fresh
	 * instance.
	 */
	private ConfigureManager config;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetSingletons();
		config = ConfigureManager.getInstance(app);
		// The analytics stand-in logs its hits in debug mode.
		GoogleAnalyticsTracker.getInstance().setDebug(true);
	}

	@Test
	public void bootStartsAlarmsOnlyWithAutoStart() {
		config.setAutoKillEnable(true);
		config.setAutoStartEnable(false);
		// With auto start off, boot schedules nothing even though auto kill is on.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("[]", alarmTargets());

		config.setAutoStartEnable(true);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With auto start on, boot schedules both alarms but starts no service directly.
		assertEquals("[com.task.killer.AutoKillService, com.task.killer.NotificationService]", alarmTargets());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void unlockStartsAlarmsAndShakeWhateverAutoStartSays() {
		config.setAutoStartEnable(false);
		config.setShakeOptimizeEnable(true);
		// Unlock schedules the notification alarm even with auto start off, but the shake service
		// needs a stored speed too.
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals("[com.task.killer.NotificationService]", alarmTargets());
		assertNull(shadowOf(app).getNextStartedService()); // no speed stored yet

		config.setShakeSpeed(6f);
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(ShakeService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void uninstallDropsThatAppsStatisticsButAnUpdateDoesNot() {
		DataManager data = DataManager.getInstance(app);
		for (String pkg : new String[] { "com.example.gone", "com.example.stay" }) {
			AppStatisticsItem item = new AppStatisticsItem();
			item.setPackageName(pkg);
			data.addAppStatisticsItem(item);
		}
		// EXTRA_REPLACING marks an update, so both statistics rows must remain.
		broadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.gone")
				.putExtra(Intent.EXTRA_REPLACING, true));
		assertEquals(2, data.queryAllAppStatisticsItem().size());

		broadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.gone"));
		List<AppStatisticsItem> left = data.queryAllAppStatisticsItem();
		assertEquals(1, left.size());
		assertEquals("com.example.stay", left.get(0).getPackageName());
	}

	@Test
	public void installIsReportedOnlyWithinFiveMinutesOfAPromotedClick() {
		GoogleTrackerHelper.savePackageClickEvent(app, "com.example.tool");
		// Exactly five minutes after the click still counts as an install, while five minutes and
		// one millisecond does not; the click record is removed either way.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		broadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.tool"));
		assertEquals("[UA-00000000-2] event Tools/Promotion_result/com.example.tool_click_installed/1",
				lastHit());
		assertFalse(GoogleTrackerHelper.containsPackageClickRecord(app, "com.example.tool"));

		ShadowLog.clear();
		GoogleTrackerHelper.savePackageClickEvent(app, "com.example.tool");
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusMillis(1));
		broadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.tool"));
		assertNull(lastHit());
		assertFalse(GoogleTrackerHelper.containsPackageClickRecord(app, "com.example.tool"));
	}

	@Test
	public void installReferrerReportsThisAppsInstall() {
		broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x"));
		// The referrer broadcast reports this app's own install event.
		assertEquals("[UA-00000000-1] event com.taldatec.task.killer_1.0/App_Install//1", lastHit());
	}

	/**
	 * Sends the broadcast to the receiver the manifest's filter resolves. Robolectric registers
	 * manifest receivers by action alone, which misses package: data, so the intent names it.
	 */
	private void broadcast(Intent intent) {
		// Exactly one receiver must match; the action is the failure message.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(intent.getAction(), 1, receivers.size());
		// Naming the class makes the intent explicit, so it reaches that receiver even with
		// package: data.
		intent.setClassName(app, receivers.get(0).activityInfo.name);
		app.sendBroadcast(intent);
		idle();
	}

	private static Intent packageIntent(String action, String pkg) {
		return new Intent(action, Uri.fromParts("package", pkg, null));
	}

	/** The last event the analytics stand-in logged, or null. */
	private static String lastHit() {
		// reduce(null, (first, second) -> second) keeps the last matching message and yields null
		// when none matched.
		return ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().map(item -> item.msg)
				.filter(msg -> msg.contains("] event ")).reduce(null, (first, second) -> second);
	}

	/** The services the scheduled alarms start, by simple class name, sorted. */
	private String alarmTargets() {
		// getShortClassName strips the package only when the class starts with it; these services
		// lie outside the app package, so full names appear, sorted so scheduling order does not
		// matter.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.map(alarm -> shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName())
				.sorted().collect(Collectors.toList()).toString();
	}
}
