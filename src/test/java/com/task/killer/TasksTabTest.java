/*
 * Starts three background apps with Notes ignored, a service process and a system process, then
 * opens the Tasks tab. The tests check which processes are listed at the default and at the low
 * security level, and that check states survive a tab switch. They also cover the check-all
 * toggle, killing checked rows and the records that creates, and the row context menu. Ignoring
 * Notes before start() keeps it out of the first load.
 */
package com.task.killer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.view.View;
import android.widget.ListView;

import com.taldatec.task.killer.R;
import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.model.KillReason;
import com.task.killer.model.KillStatisticsItem;
import com.task.killer.strategy.AbstractStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Jobs 11 to 13: the Tasks tab's list, kill selected and row context menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostActivityManager.class)
public class TasksTabTest extends TaskHost {
	/**
	 * The app's own row, unchecked with 0 B, is expected last in every list here.
	 */
	private static final String SELF = "Task Killer 0 B false";
	private DataManager mData;

	@Before
	public void setUp() {
		reset();
		runApp("ex.mail", "Mail", 101, 20000);
		runApp("ex.game", "Game", 102, 30000);
		runApp("ex.notes", "Notes", 103, 10000);
		// A service-importance process is expected in the list only after the low level is set and
		// btn_service is clicked.
		run("ex.sync:remote", 104, RunningAppProcessInfo.IMPORTANCE_SERVICE, 5000, "ex.sync");
		// The foreground system process never appears in any expected list.
		run("system", 105, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 50000, "android");
		mData = DataManager.getInstance(app());
		mData.addIgnorePackage("ex.notes");
		start();
		click(R.id.btn_tasks);
	}

	private ListView taskList() {
		return (ListView) view(R.id.task_list);
	}

	/** Each row as "name memory checked". */
	private List<String> rows() {
		return rows(R.id.task_list, R.id.app_name, R.id.memory_usage, R.id.app_check);
	}

	@Test
	public void listsAllowedProcessesAndKeepsUncheckedRows() {
		// 20000 KB / 1024 gives 19.5 MB for Mail and 30000 KB gives 29.3 MB for Game.
		assertEquals(list("Mail 19.5 MB true", "Game 29.3 MB true", SELF), rows());
		// Clicking a row toggles its check box; the two tab clicks show that the unchecked state
		// is kept while the tab is left.
		taskList().performItemClick(null, 0, 0);
		click(R.id.btn_info);
		click(R.id.btn_tasks);
		assertEquals(list("Mail 19.5 MB false", "Game 29.3 MB true", SELF), rows());

		// The first check-all checks every row, this app's own row included, and the second
		// unchecks every row.
		click(R.id.check_all);
		assertEquals(list("Mail 19.5 MB true", "Game 29.3 MB true", "Task Killer 0 B true"), rows());
		click(R.id.check_all);
		assertEquals(list("Mail 19.5 MB false", "Game 29.3 MB false", SELF), rows());

		ConfigureManager.getInstance(app()).setSecurityLevel(AbstractStrategy.SECURITY_LEVEL_LOW);
		click(R.id.btn_service);
		assertEquals(list("Mail 19.5 MB false", "Game 29.3 MB false", "ex.sync 4.9 MB true", SELF),
				rows());
	}

	/** At the low level a service process is listed, and its state stored, under its package. */
	@Test
	public void lowLevelFindsStateStoredUnderTheListedPackage() {
		ConfigureManager.getInstance(app()).setSecurityLevel(AbstractStrategy.SECURITY_LEVEL_LOW);
		click(R.id.btn_service);
		// Row 2 at the low level is ex.sync; it is read back as false after the list reloads.
		taskList().performItemClick(null, 2, 2);
		click(R.id.btn_service);
		assertEquals(list("Mail 19.5 MB true", "Game 29.3 MB true", "ex.sync 4.9 MB false", SELF), rows());

		// Entry 2 of the context menu ignores the package, so ex.sync is gone after the reload.
		selectMenu(2, 2);
		click(R.id.btn_service);
		assertEquals(list("Mail 19.5 MB true", "Game 29.3 MB true", SELF), rows());
	}

	@Test
	public void killSelectedKillsCheckedRowsAndRecordsThem() {
		// Unchecks Game, so only Mail is left checked and killed.
		taskList().performItemClick(null, 1, 1);
		// Uses performClick rather than click so nothing settles yet; the kill's AsyncTask waits
		// in the paused executor until after the memory change.
		view(R.id.btn_kill).performClick();
		// memory use rises by more than the kill frees while it runs: nothing is counted as freed
		raiseUsedMemory(100 * MB);
		settle();
		assertEquals(list("ex.mail"), RESTARTED);
		assertEquals(list("Game 29.3 MB false", SELF), rows());
		KillStatisticsItem run = mData.queryAllKillStatisticsItems().get(0);
		assertEquals(KillReason.REASON_CONTENT_USR_CLICK, run.getKillReason());
		assertEquals(0, run.getMemoryReleased());
		// The average comes from Mail's PSS of 20000 KB stored as 20000 * 1024 bytes.
		assertEquals(20000 * 1024, mData.queryAppStatisticsItem("ex.mail").getAvgMemoryUsed());
	}

	@Test
	public void contextMenuKillsSwitchesIgnoresAndShowsDetails() {
		// Same entry order as the Statistics menu: 0 kill, 1 start app, 2 ignore, 3 details.
		selectMenu(1, 2);
		assertEquals("Game was added to the ignore list.", toast());
		assertTrue(mData.isPackageIgnored("ex.game"));
		assertEquals(list("Mail 19.5 MB true", SELF), rows());

		selectMenu(0, 1);
		assertEquals("ex.mail", nextStarted().getComponent().getPackageName());
		selectMenu(0, 3);
		assertEquals("package:ex.mail", nextStarted().getDataString());
		selectMenu(0, 0);
		assertEquals(list("ex.mail"), RESTARTED);
		assertEquals(1, mData.queryAppStatisticsItem("ex.mail").getKillCount());
		assertEquals(list(SELF), rows());
	}

	/** Long-presses row {@code position} and picks entry {@code item} of its context menu. */
	private void selectMenu(int position, int item) {
		ListView list = taskList();
		// ListView creates its child views only during layout, so without this measure and layout
		// getChildAt would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// True means a long-click handler took the press and opened the context menu that pick
		// then uses.
		assertTrue(list.getChildAt(position).performLongClick());
		pick(item);
	}
}
