/*
 * Runs the main screen on TaskHost with ShadowHostActivityManager and three fake running apps, one
 * of them ignored. It checks the Info tab's memory gauge and battery panel, the Optimize button
 * and its statistics, the auto-kill toggle with its alarm and shake setting, and the battery
 * saver, task manager and tips buttons.
 */
package com.task.killer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.utils.Formater;
import com.taldatec.task.killer.R;
import com.task.killer.core.BaseIntent;
import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

/** Jobs 6 to 10: the Info tab's gauge, battery, Optimize, auto-kill toggle and buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostActivityManager.class)
public class InfoTabTest extends TaskHost {

	@Before
	public void setUp() {
		reset();
		runApp("ex.mail", "Mail", 101, 20000);
		runApp("ex.game", "Game", 102, 30000);
		runApp("ex.notes", "Notes", 103, 10000);
		// ex.notes is ignored, so Optimize must leave it running.
		DataManager.getInstance(app()).addIgnorePackage("ex.notes");
		start();
	}

	@Test
	public void showsMemoryGaugeAndBatteryTimes() throws Exception {
		BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"));
		// The first line of /proc/meminfo holds the total in kB, so multiplying by 1024 gives
		// bytes.
		long total = Long.parseLong(meminfo.readLine().split("\\s+")[1]) * 1024;
		meminfo.close();
		long used = total - 600 * MB;
		assertEquals("Memory used: " + Formater.formatFileSize(used) + "/" + Formater.formatFileSize(total),
				texts(R.id.memory_usage).get(0));
		float degree = ReflectionHelpers.getField(view(R.id.dash_board_view), "mTargetDegree");
		// The needle angle is linear in the used share: half the memory used gives 234.8 * 0.5 -
		// 27.4 = 90 degrees, none gives -27.4 and all gives 207.4.
		assertEquals(234.8f * used / total - 27.4f, degree, 0.01f);

		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 50);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		// Sent sticky, as the system sends ACTION_BATTERY_CHANGED.
		app().sendStickyBroadcast(battery);
		settle();
		assertEquals(50, ((ProgressBar) view(R.id.BatteryPercentLargeProgressBar)).getProgress());
		ImageView charging = (ImageView) view(R.id.BatteryChargingImageView);
		assertEquals(R.drawable.battery_charging_large, shadowOf(charging.getDrawable()).getCreatedFromResId());
		assertEquals(list("50%", "3.0 h", "5.0 h", "2.5 h", "2.0 h"), texts(
				R.id.BatteryPercentTextView, R.id.phone_time, R.id.music_time, R.id.video_time, R.id.net_time));
		click(R.id.phone_time);
		assertEquals("Battery left for calls: 3.0 h", toast());
	}

	@Test
	public void optimizeKillsAllowedAppsAndRecordsTheRun() {
		click(R.id.btn_optimize);
		// Only the two unignored apps are expected, in the order they were started.
		assertEquals(list("ex.mail", "ex.game"), RESTARTED);
		// 48.83 MB matches (20000 + 30000) / 1024 for the two killed apps; the 10000 of ex.notes
		// is not counted.
		assertEquals("2 apps killed, 48.83 MB freed", toast());
		List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
		assertEquals(BaseIntent.ACTION_REFRESH_MEMORY, broadcasts.get(broadcasts.size() - 1).getAction());
		click(R.id.btn_statistics);
		assertEquals("Memory released: 48.8 MB", texts(R.id.total_mem_optimized).get(0));
		// Rows are expected as Game then Mail, the reverse of the kill order, each killed once.
		assertEquals(list("Game X1", "Mail X1"), statisticsRows());
	}

	@Test
	public void optimizeCountsOnlyMemoryFreedSinceItStarted() {
		// memory use rose since the tab last read it: the rise is not taken as freed
		raiseUsedMemory(100 * MB);
		click(R.id.btn_optimize);
		assertEquals("2 apps killed, 48.83 MB freed", toast());
		// memory use rises by more than the kill frees while it runs: nothing is freed
		run("ex.mail", 104, RunningAppProcessInfo.IMPORTANCE_BACKGROUND, 20000, "ex.mail");
		// performClick without settling lets the rise below land while the kill is still pending.
		view(R.id.btn_optimize).performClick();
		raiseUsedMemory(100 * MB);
		settle();
		// One app is killed, but a 100 MB rise outweighs about 19.53 MB freed, and the expectation
		// is 0 B, not a negative size.
		assertEquals("1 apps killed, 0 B freed", toast());
	}

	@Test
	public void autoKillToggleFlipsSettingAlarmAndShake() {
		ConfigureManager config = ConfigureManager.getInstance(app());
		config.setShakeOptimizeEnable(true);
		// Turning auto kill on is expected to turn shake-to-optimize off and set the
		// AutoKillService alarm; turning it off removes the alarm.
		click(R.id.AutokillLayout);
		assertTrue(config.isAutoKillEnable());
		assertFalse(config.isShakeOptimizeEnable());
		assertEquals("Auto kill is on. Shake to optimize has been turned off.", toast());
		assertTrue(autoKillAlarmSet());

		click(R.id.AutokillLayout);
		assertFalse(config.isAutoKillEnable());
		assertEquals("Auto kill is off.", toast());
		assertFalse(autoKillAlarmSet());
	}

	/** Alarms are kept per context here (one service on a phone): looks in both screens'. */
	private boolean autoKillAlarmSet() {
		for (Context context : new Context[] { mMain, mMain.getCurrentActivity() }) {
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
				// Each scheduled PendingIntent's saved intent is matched by class name; the first
				// match ends the search.
				Intent intent = shadowOf(alarm.operation).getSavedIntent();
				if (AutoKillService.class.getName().equals(intent.getComponent().getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void batterySaverOffersMarketOrLaunchesInstalledApp() {
		click(R.id.btn_battery_saver);
		// Without the battery saver installed, the dialog's OK opens its market URL; once it is
		// installed, the same button launches it instead.
		ShadowDialog.getLatestDialog().findViewById(R.id.my_dailog_ok).performClick();
		assertEquals(BaseIntent.MARKET_URL_BATTERY_SAVER, nextStarted().getDataString());

		install(BaseIntent.PACKAGE_NAME_BATTERY_SAVER, "Battery Saver");
		click(R.id.btn_battery_saver);
		assertEquals(BaseIntent.PACKAGE_NAME_BATTERY_SAVER, nextStarted().getComponent().getPackageName());
	}

	@Test
	public void taskManagerOpensRunningAppsAndTipsShowIndicators() {
		click(R.id.btn_task_manager);
		assertEquals(RunningAppsActivity.class.getName(), nextStarted().getComponent().getClassName());

		click(R.id.ShowTipButton);
		assertTrue(MainActivity.isIndicatorTipsVisible());
		// The tips button is expected to make the indicator tips visible with five entries in
		// their layout.
		assertEquals(5, ((ViewGroup) mMain.findViewById(R.id.indicator_tips_layout)).getChildCount());
	}
}
