/*
 * Seeds one running app, one installed app, a service start date and three kill runs at different
 * ages, then opens the Statistics tab. The tests check that the figures and rows change with the
 * chosen period, and that each entry of the row menu does its job. All data must be stored before
 * start(), because the tab reads it when it first loads.
 */
package com.task.killer;

import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.taldatec.task.killer.R;
import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.model.AppStatisticsItem;
import com.task.killer.model.KillReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** Jobs 14 and 15: the Statistics tab's figures, period chooser and row menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostActivityManager.class)
public class StatisticsTabTest extends TaskHost {
	/**
	 * Assigned in setUp before the addApp calls, which depend on it.
	 */
	private DataManager mData;

	@Before
	public void setUp() {
		reset();
		runApp("ex.mail", "Mail", 101, 20000);
		install("ex.game", "Game");
		long now = System.currentTimeMillis();
		ConfigureManager config = ConfigureManager.getInstance(app());
		// 84 hours is three and a half days, which the tab shows as "3 days of service".
		config.setServiceStartDate(now - 84 * HOUR_IN_MILLIS);
		config.setAutoKillEnable(true);
		addRuns(KillReason.REASON_CONTENT_USR_CLICK, 1, now - 48 * HOUR_IN_MILLIS, 100 * MB);
		// With "Last day" only this run and the next one count, 10 + 5 = 15.0 MB; "Last 3 days"
		// adds the run 48 hours back, giving 115.0 MB.
		addRuns(KillReason.REASON_CONTENT_USR_CLICK, 1, now - 2 * HOUR_IN_MILLIS, 10 * MB);
		addRuns(KillReason.REASON_CONTENT_MEM_LIMIT, 1, now - HOUR_IN_MILLIS, 5 * MB);
		mData = DataManager.getInstance(app());
		addApp("ex.mail", 3, now - HOUR_IN_MILLIS);
		// Game's last kill is 48 hours old, so its row appears only once the period covers three
		// days.
		addApp("ex.game", 1, now - 48 * HOUR_IN_MILLIS);
		start();
		click(R.id.btn_statistics);
	}

	private void addApp(String pkg, int count, long date) {
		AppStatisticsItem app = new AppStatisticsItem();
		app.setPackageName(pkg);
		app.setKillCount(count);
		app.setLastKillDate(date);
		mData.addAppStatisticsItem(app);
	}

	@Test
	public void showsFiguresOfTheChosenPeriod() {
		assertEquals(list("Last day", "Memory released: 15.0 MB", "3 days of service", "On", "Low"),
				texts(R.id.btn_last_days, R.id.total_mem_optimized, R.id.service_days, R.id.auto_kill,
						R.id.kill_frequency));
		assertEquals(list("Mail X3"), statisticsRows());

		click(R.id.btn_last_days);
		// Entry 1 of the period dialog is "Last 3 days".
		pick(1);
		assertEquals(list("Last 3 days", "Memory released: 115.0 MB"),
				texts(R.id.btn_last_days, R.id.total_mem_optimized));
		assertEquals(list("Mail X3", "Game X1"), statisticsRows());
	}

	@Test
	public void rowMenuKillsSwitchesIgnoresAndShowsDetails() {
		// Entry 0 kills Mail, raising its stored count from 3 to 4. A second kill finds Mail no
		// longer running and only shows a toast.
		selectMenu(0);
		assertEquals(list("ex.mail"), RESTARTED);
		assertEquals("Mail was killed.", toast());
		assertEquals(list("Mail X4"), statisticsRows());
		assertEquals(4, mData.queryAppStatisticsItem("ex.mail").getKillCount());
		selectMenu(0);
		assertEquals("Mail is not running.", toast());

		// Entry 1 starts Mail's launcher activity, entry 3 opens its package details, and entry 2
		// ignores it.
		selectMenu(1);
		assertEquals("ex.mail", nextStarted().getComponent().getPackageName());
		selectMenu(3);
		assertEquals("package:ex.mail", nextStarted().getDataString());
		selectMenu(2);
		assertEquals("Mail was added to the ignore list.", toast());
		assertTrue(mData.isPackageIgnored("ex.mail"));
	}

	/** Clicks the first row and picks entry {@code item} of its menu. */
	private void selectMenu(int item) {
		((ListView) view(R.id.statistics_apps)).performItemClick(null, 0, 0);
		// pick settles afterwards, so the menu action's background work is done before the caller
		// asserts.
		pick(item);
	}
}
