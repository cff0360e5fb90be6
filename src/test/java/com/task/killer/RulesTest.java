/*
 * Checks how the strategies pick processes and how the statistics add up, on a simulated phone
 * built from the TaskHost helpers and the ShadowHostActivityManager and ShadowHostTop shadows.
 * setUp registers processes at pids 100 to 107, each with an importance, a memory figure and a
 * package list. Each test then reads results through StrategyFactory, DataManager or
 * StatisticsManager. offered() writes the security level and the ignore flag into the shared
 * ConfigureManager before it asks the strategy, so each call sees the values passed to it.
 */
package com.task.killer;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
import static android.text.format.DateUtils.DAY_IN_MILLIS;
import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static com.task.killer.manage.StrategyFactory.Stragety.CPU_STRATEGY;
import static com.task.killer.manage.StrategyFactory.Stragety.MEMORY_STRATEGY;
import static com.task.killer.model.KillReason.REASON_CONTENT_CPU_LIMIT;
import static com.task.killer.model.KillReason.REASON_CONTENT_MEM_LIMIT;
import static com.task.killer.model.KillReason.REASON_CONTENT_USR_CLICK;
import static com.task.killer.strategy.AbstractStrategy.SECURITY_LEVEL_HIGH;
import static com.task.killer.strategy.AbstractStrategy.SECURITY_LEVEL_LOW;
import static com.task.killer.strategy.AbstractStrategy.SECURITY_LEVEL_MEDIUM;
import static org.junit.Assert.assertEquals;

import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.StatisticsManager;
import com.task.killer.manage.StrategyFactory;
import com.task.killer.model.AppStatisticsItem;
import com.task.killer.model.TaskInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The rules the tabs rest on: the strategies' choice of processes and the statistics' figures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowHostActivityManager.class, ShadowHostTop.class })
public class RulesTest extends TaskHost {
	// GM and IME drop out at different security levels in the expected lists: GM first appears at
	// MEDIUM, IME only at LOW.
	private static final String GM = "com.google.android.gm";
	private static final String IME = "com.android.inputmethod.latin";
	private DataManager mData;
	private String mSelf;
	private long mNow;

	@Before
	public void setUp() {
		reset();
		mData = DataManager.getInstance(app());
		// Read once per test, so every added kill run and every expected date share one reference
		// time; queryFirstManualKillDate is compared exactly against mNow minus three days.
		mNow = System.currentTimeMillis();
		mSelf = app().getPackageName();
		run(mSelf, 100, IMPORTANCE_FOREGROUND, 8000, mSelf);
		runApp("ex.mail", "Mail", 101, 20000);
		runApp(GM, "Gmail", 102, 20000);
		runApp(IME, "Keyboard", 103, 20000);
		// The process name differs from its package: getRunningApps reports it as ex.sync, while
		// getAllTaskInfo keeps ex.sync:remote, as the expected lists show.
		run("ex.sync:remote", 104, IMPORTANCE_SERVICE, 5000, "ex.sync");
		install("ex.shared", "Shared");
		run("ex.shared", 105, IMPORTANCE_BACKGROUND, 5000, "ex.shared", "ex.extra");
		// Foreground, with package android; it appears in no offered list at any level, only in
		// getAllTaskInfo.
		run("system", 106, IMPORTANCE_FOREGROUND, 50000, "android");
		install("ex.front", "Front");
		run("ex.front", 107, IMPORTANCE_FOREGROUND, 20000, "ex.front");
	}

	/** Process names the strategy of this kind offers at this level. */
	private List<String> offered(StrategyFactory.Stragety kind, int level, boolean ignoreServiceFrontApp) {
		// The level and flag are stored before the strategy is built, so the returned list
		// reflects them.
		ConfigureManager config = ConfigureManager.getInstance(app());
		config.setSecurityLevel(level);
		config.setIgnoreServiceFrontApp(ignoreServiceFrontApp);
		List<String> names = new ArrayList<String>();
		for (TaskInfo task : StrategyFactory.getStrategy(app(), kind).getRunningApps()) {
			names.add(task.getProcessName());
		}
		return names;
	}

	@Test
	public void eachSecurityLevelOffersItsOwnProcesses() {
		// assertEquals on lists also checks order, and every expected list follows setUp's pid
		// order: 100, 101, 102, 103, 104, 105, 107.
		assertEquals(list(mSelf, "ex.mail", "ex.front"), offered(MEMORY_STRATEGY, SECURITY_LEVEL_HIGH, false));
		assertEquals(list(mSelf, "ex.mail", GM, "ex.front"),
				offered(MEMORY_STRATEGY, SECURITY_LEVEL_MEDIUM, false));
		assertEquals(list(mSelf, "ex.mail", GM, IME, "ex.sync", "ex.shared", "ex.front"),
				offered(MEMORY_STRATEGY, SECURITY_LEVEL_LOW, false));
		// Ignoring service and front apps keeps this app alone among them.
		assertEquals(list(mSelf, "ex.mail"), offered(MEMORY_STRATEGY, SECURITY_LEVEL_HIGH, true));
		assertEquals(list(mSelf, "ex.mail", GM), offered(MEMORY_STRATEGY, SECURITY_LEVEL_MEDIUM, true));
		// ex.shared stays because it runs at background importance; only ex.sync (service) and
		// ex.front (foreground, not this app) drop.
		assertEquals(list(mSelf, "ex.mail", GM, IME, "ex.shared"),
				offered(MEMORY_STRATEGY, SECURITY_LEVEL_LOW, true));
	}

	@Test
	public void ignoreListDropsAndUncheckListUnchecksExactNames() {
		mData.addIgnorePackage("ex.mail");
		// Differs from ex.front only in case, and ex.front still appears in the list below, so
		// matching is exact and case-sensitive.
		mData.addIgnorePackage("EX.FRONT");
		mData.addUnCheckList(GM);
		List<String> tasks = new ArrayList<String>();
		// ex.mail is absent because it is ignored, while GM is kept but reported unchecked; unlike
		// getRunningApps, this list includes system and the full name ex.sync:remote.
		for (TaskInfo task : StrategyFactory.getStrategy(app(), MEMORY_STRATEGY).getAllTaskInfo(true)) {
			tasks.add(task.getProcessName() + " " + task.isCheck() + " " + task.getMemoryUsage() / 1024);
		}
		assertEquals(list(mSelf + " true 4000", GM + " false 20000", IME + " true 20000",
				"ex.sync:remote true 5000", "ex.shared true 5000", "system true 50000", "ex.front true 20000"), tasks);
	}

	@Test
	public void cpuStrategyTakesTheBusiestAllowedBackgroundProcessesUpToThree() {
		// Pairs of pid and CPU figure. 999 matches no process, and 107 and 100 are foreground, so
		// the busiest that remain are 101 (40), 103 (30) and 102 (12). 105 (7) and 104 (3) fall
		// past the limit of three, and the result is in descending CPU order.
		top(104, 3, 101, 40, 999, 80, 107, 70, 100, 65, 102, 12, 105, 7, 103, 30);
		assertEquals(list("ex.mail", IME, GM), offered(CPU_STRATEGY, SECURITY_LEVEL_LOW, false));

		// A fresh host with only two background apps, so the HIGH result has none of setUp's
		// processes.
		reset();
		runApp("ex.mail", "Mail", 101, 20000);
		runApp("ex.game", "Game", 102, 20000);
		// ex.game reports 0 and is not offered, while ex.mail with 9 is.
		top(102, 0, 101, 9);
		assertEquals(list("ex.mail"), offered(CPU_STRATEGY, SECURITY_LEVEL_HIGH, false));
	}

	@Test
	public void killFrequencyBandsCountManualKillsPerDaySinceTheFirst() {
		assertEquals("Low", StatisticsManager.getKillFrequency(app()));
		// With no runs the band was Low; ten manual kills within the first day already reach
		// Normal.
		addRuns(REASON_CONTENT_USR_CLICK, 10, mNow - 12 * HOUR_IN_MILLIS, 0);
		addRuns(REASON_CONTENT_MEM_LIMIT, 40, mNow - 11 * HOUR_IN_MILLIS, 0);
		assertEquals("Normal", StatisticsManager.getKillFrequency(app()));
		addRuns(REASON_CONTENT_USR_CLICK, 20, mNow - 10 * HOUR_IN_MILLIS, 0);
		assertEquals("High", StatisticsManager.getKillFrequency(app()));
		// Moving the first manual kill back to 84 hours spreads the 31 manual kills over more
		// days, which brings the rate down from High to Normal.
		addRuns(REASON_CONTENT_USR_CLICK, 1, mNow - 84 * HOUR_IN_MILLIS, 0);
		assertEquals("Normal", StatisticsManager.getKillFrequency(app()));
	}

	@Test
	public void serviceDaysCountWholeDaysFromTheFirstStart() {
		StatisticsManager.initServiceStartDate(app());
		// A start just now still counts as one day.
		assertEquals(1, StatisticsManager.getServicesDays(app()));
		ConfigureManager.getInstance(app()).setServiceStartDate(mNow - 49 * HOUR_IN_MILLIS);
		// Called again after the stored date moved 49 hours back; the result of 2 shows it leaves
		// an existing start date in place.
		StatisticsManager.initServiceStartDate(app());
		assertEquals(2, StatisticsManager.getServicesDays(app()));
	}

	@Test
	public void queriesSelectByWindowReasonAndFirstManualKill() {
		addRuns(REASON_CONTENT_CPU_LIMIT, 1, mNow - 5 * DAY_IN_MILLIS, 1000);
		addRuns(REASON_CONTENT_USR_CLICK, 1, mNow - 3 * DAY_IN_MILLIS, 200);
		addRuns(REASON_CONTENT_USR_CLICK, 2, mNow - HOUR_IN_MILLIS, 10);
		addRuns(REASON_CONTENT_MEM_LIMIT, 1, mNow - HOUR_IN_MILLIS / 2, 5);
		// The CPU-limit run five days back is older but not manual, so the first manual kill is
		// the one three days back.
		assertEquals(mNow - 3 * DAY_IN_MILLIS, mData.queryFirstManualKillDate());
		// Within one day only the two manual runs an hour ago count; the memory-limit run half an
		// hour ago is not manual.
		assertEquals(2, mData.queryManualKillItemCount(DAY_IN_MILLIS));
		assertEquals(3, mData.queryManualKillItemCount(4 * DAY_IN_MILLIS));
		ConfigureManager.getInstance(app()).setSelectedPastTime(2);
		// 1225 is 1000 + 200 + 2 × 10 + 5: every run of every reason, including the CPU-limit one
		// five days back, falls inside the window that setting 2 selects.
		assertEquals(1225, StatisticsManager.getTotalMemoryReleased(app()));
	}

	@Test
	public void appAverageGivesEachNewKillHalfTheWeight() {
		// Each kill averages the stored value with the new one: 100, then (100 + 50) / 2 = 75,
		// then (75 + 50) / 2 = 62.5, truncated to 62.
		for (long memory : new long[] { 100, 50, 50 }) {
			TaskInfo task = new TaskInfo(app(), "ex.mail");
			task.setMemoryUsage(memory);
			StatisticsManager.recordStaticsItem(app(), list(task), memory, REASON_CONTENT_USR_CLICK);
		}
		AppStatisticsItem mail = mData.queryAppStatisticsItem("ex.mail");
		assertEquals(3, mail.getKillCount());
		assertEquals(62, mail.getAvgMemoryUsed());
		// The three kills of ex.mail fold into one entry per package.
		assertEquals(1, mData.queryAllAppStatisticsItem().size());
	}
}
