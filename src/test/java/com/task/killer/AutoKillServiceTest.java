/*
 * Drives AutoKillService as the alarm starts it, against fake launcher apps and a fake memory
 * reading. Background kill passes run inline and each lowers the used figure by FREED, so a run
 * that kills anything reports exactly FREED bytes released. The tests check the 80 percent memory
 * threshold; the notification, toast and records of a run; the delayed clean-up; the low-memory
 * path; and which processes a manual kill selects.
 */
package com.task.killer;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
import static com.task.killer.BackgroundSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.google.utils.Formater;
import com.taldatec.task.killer.R;
import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.ScheduleManager;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.AppStatisticsItem;
import com.task.killer.model.KillReason;
import com.task.killer.model.KillStatisticsItem;
import com.task.killer.model.TaskInfo;
import com.task.killer.strategy.HighSecurityStrategy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** Job 24: the auto-kill alarm starts AutoKillService, which kills over the memory limit. */
@RunWith(RobolectricTestRunner.class)
public class AutoKillServiceTest {
	private static final long FREED = 64L * 1024 * 1024;
	private Application app;
	/**
	 * The used-memory figure last set; the executor subtracts FREED from it, so it must always
	 * change through setUsed.
	 */
	private long used;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetSingletons();
		// Background passes run at once; each one frees FREED bytes, as killing does on a phone.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			task.run();
			setUsed(used - FREED);
		});
		// Each package gets a launcher activity whose process has the same name, so the running
		// processes below match installed apps.
		for (String pkg : new String[] { "com.example.front", "com.example.seen", "com.example.idle",
				"com.example.kept" }) {
			installLauncherApp(app, pkg);
		}
		// setProcesses gives pids 100, 102, 104, 106 and 108 in this order, so com.example.idle
		// runs as pid 106; this app's own process is background too.
		setProcesses(app, app.getPackageName(), IMPORTANCE_BACKGROUND,
				"com.example.front", IMPORTANCE_FOREGROUND, "com.example.seen", IMPORTANCE_VISIBLE,
				"com.example.idle", IMPORTANCE_BACKGROUND, "com.example.kept", IMPORTANCE_BACKGROUND);
		// Unchecked in the task list: auto kill takes it all the same.
		DataManager.getInstance(app).addUnCheckList("com.example.kept");
		ConfigureManager.getInstance(app).setAutoKillEnable(true);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void atTheLimitKillsNotifiesRecordsAndStops() throws Exception {
		// usedForPercent rounds up, so this is the fewest bytes that reach 80 percent, the edge of
		// the limit.
		setUsed(usedForPercent(app, 80));
		AutoKillService service = startFromAlarm();
		idle();

		// The expected result names two apps: the foreground and visible processes and this app
		// are spared, while idle and the unchecked kept are killed.
		Notification notification = notifications(app).getNotification(1020);
		String time = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis()));
		String result = "2 apps killed, " + Formater.formatFileSize(FREED) + " freed";
		assertEquals("Auto kill at " + time,
				text(app, notification.contentView, R.id.NotifyAutoKillTitleTextView));
		assertEquals(result, text(app, notification.contentView, R.id.AutoOptimizeResultTextView));
		assertEquals(result, toastText());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "action.intent.REFRESH_MEMORY".equals(i.getAction())));
		KillStatisticsItem run = killRuns(app).get(0);
		assertEquals(KillReason.REASON_CONTENT_MEM_LIMIT, run.getKillReason());
		assertEquals(2, run.getAppCount());
		assertEquals(FREED, run.getMemoryReleased());
		assertEquals("[com.example.idle, com.example.kept]", DataManager.getInstance(app)
				.queryAllAppStatisticsItem().stream().map(AppStatisticsItem::getPackageName).sorted()
				.collect(Collectors.toList()).toString());

		// Tapping the result starts NoneSerive, which stops itself.
		notification.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedService();
		assertEquals(NoneSerive.class.getName(), tapped.getComponent().getClassName());
		NoneSerive none = Robolectric.buildService(NoneSerive.class, tapped).create().startCommand(0, 1).get();
		assertTrue(shadowOf(none).isStoppedBySelf());

		// The notification is removed and the service stops only after a delay; idle() runs only
		// tasks due now, so ten seconds of looper time have to pass.
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(notifications(app).getNotification(1020));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void underTheLimitAndCpuStopsAtOnce() {
		// One byte less stays below 80 percent, so no memory pass runs.
		setUsed(usedForPercent(app, 80) - 1);
		// The CPU check runs the machine's top, which gives no Android rows here: under 90%.
		AutoKillService service = startFromAlarm();
		idle();

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, notifications(app).size());
		assertTrue(killRuns(app).isEmpty());
	}

	@Test
	public void lowMemoryRunsAPassWithoutToastWhenItIsOff() {
		ConfigureManager.getInstance(app).setAutoKillToastEnable(false);
		setUsed(usedForPercent(app, 10));
		// onLowMemory is called on a created but never started service and still records a
		// memory-limit run at 10 percent use, far under the limit.
		Robolectric.buildService(AutoKillService.class).create().get().onLowMemory();
		idle();

		assertEquals(1, notifications(app).size());
		assertNull(ShadowToast.getLatestToast());
		assertEquals(KillReason.REASON_CONTENT_MEM_LIMIT, killRuns(app).get(0).getKillReason());
	}

	@Test
	public void manualKillTakesOnlyCheckedAndNeverThisApp() {
		List<TaskInfo> running = HighSecurityStrategy.getInstance(app).getRunningApps();
		// All five fake processes are listed, this app included.
		assertEquals(5, running.size());
		// The CPU strategy finds a process by the pid that top prints.
		assertEquals(106, running.get(3).getPid());
		// Expected in process order; kept is left out as unchecked and this app is never taken.
		assertEquals("[com.example.front, com.example.seen, com.example.idle]", SystemManager.getInstance(app)
				.manualKillTasks(running).stream().map(TaskInfo::getProcessName).collect(Collectors.toList()).toString());
		// The shadow reports the last package passed to killBackgroundProcesses, so idle must be
		// the final kill.
		assertEquals("com.example.idle", shadowOf(activityManager(app)).getBackgroundPackage());
	}

	private void setUsed(long bytes) {
		used = bytes;
		setUsedMemory(app, used);
	}

	/** Sets the auto-kill alarm as the app does, fires it and starts the service it asks for. */
	private AutoKillService startFromAlarm() {
		// Scheduling through ScheduleManager, rather than building the intent here, checks that
		// the real alarm targets AutoKillService.
		ScheduleManager.getInstance(app).startAutoKillSchedule();
		Intent intent = fireNextAlarm(app);
		assertEquals(AutoKillService.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(AutoKillService.class, intent).create().startCommand(0, 1).get();
	}
}
