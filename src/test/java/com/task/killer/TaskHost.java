/*
 * Shared base for the tab tests. Static helpers fill Robolectric's package manager and the host
 * tables (processes, PSS per pid, CPU lines from top), store kill runs, and read views, list rows,
 * dialogs, toasts and started intents. reset() must run first in every test: the tables are static
 * and outlive a test, and reset creates the executor that settle drains. start() must come before
 * any view helper, since they all read mMain.
 */
package com.task.killer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatec.task.killer.R;
import com.task.killer.database.DataManager;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.KillReason;
import com.task.killer.model.KillStatisticsItem;
import com.task.killer.model.TaskCpuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Base of the tests: what the host holds (apps, processes, CPU), fresh singletons, window helpers. */
public abstract class TaskHost {
	/**
	 * Bytes in one mebibyte; the tests build their memory figures from it.
	 */
	protected static final long MB = 1024L * 1024L;
	/** Packages ActivityManager was asked to restart. */
	protected static final List<String> RESTARTED = ShadowHostActivityManager.RESTARTED;
	/**
	 * The same list object the host shadow reads, so clearing or adding here changes what the
	 * shadow reports.
	 */
	private static final List<RunningAppProcessInfo> PROCESSES = ShadowHostActivityManager.PROCESSES;
	/**
	 * AsyncTasks queue here until settle runs them, which lets a test change the host between
	 * starting and finishing a job; it is null until reset.
	 */
	private static PausedExecutorService sBackground;
	protected MainActivity mMain;

	/** Fresh singletons and host tables, 600 MB available; AsyncTasks run on a background executor. */
	protected static void reset() {
		BackgroundSupport.resetSingletons();
		PROCESSES.clear();
		RESTARTED.clear();
		ShadowHostActivityManager.PSS.clear();
		ShadowHostTop.CPU.clear();
		// The assignment and the override use the same object, so settle always drains the
		// executor that AsyncTasks were given.
		ShadowPausedAsyncTask.overrideExecutor(sBackground = new PausedExecutorService());
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 600 * MB;
		shadowOf(activityManager()).setMemoryInfo(memory);
	}

	/** Used memory rises by {@code bytes}, as when other apps take memory. */
	protected static void raiseUsedMemory(long bytes) {
		// Reads the current used memory through SystemManager and stores it plus bytes; raising by
		// 100 MB from 300 MB gives 400 MB.
		BackgroundSupport.setUsedMemory(app(), SystemManager.getInstance(app()).getUsedMemory() + bytes);
	}

	/** Runs background work and posted main-thread work until both are done. */
	protected static void settle() {
		// Each round idles the main looper and then runs the queued background work, because each
		// side can hand new work to the other. It returns on the first round that runs no
		// background task and leaves the looper idle. After 50 busy rounds it gives up without
		// failing.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (sBackground.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ActivityManager activityManager() {
		return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
	}

	/** Installs an app whose launcher activity runs in a process named after the package. */
	protected static void install(String pkg, String label) {
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.addPackage(pkg);
		// This label is the name the lists show, for example "Mail".
		pm.getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label;
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// The process name equals the package name, matching the processes runApp adds.
		pm.addActivityIfNotPresent(main).processName = pkg;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/** Adds a running process (uid 10000 + pid) holding the packages and using pssKb of memory. */
	protected static void run(String process, int pid, int importance, int pssKb, String... pkgs) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(process, pid, pkgs);
		// For example, pid 101 gives uid 10101.
		info.uid = 10000 + pid;
		info.importance = importance;
		PROCESSES.add(info);
		// PSS is kept in kilobytes by pid; 20000 KB shows as 20000 / 1024 = 19.5 MB.
		ShadowHostActivityManager.PSS.put(pid, pssKb);
		// Hands the shadow a new list holding every process added so far, not just this one.
		shadowOf(activityManager()).setProcesses(new ArrayList<RunningAppProcessInfo>(PROCESSES));
	}

	/** A background app: installed, one package, its process named after it. */
	protected static void runApp(String pkg, String label, int pid, int pssKb) {
		install(pkg, label);
		run(pkg, pid, RunningAppProcessInfo.IMPORTANCE_BACKGROUND, pssKb, pkg);
	}

	/** What the top command reports: pairs of pid and CPU percent. */
	protected static void top(int... pidAndUsage) {
		// Reads two values per step, so the arguments must come in complete pid and usage pairs;
		// an odd count throws on the last index.
		for (int i = 0; i < pidAndUsage.length; i += 2) {
			ShadowHostTop.CPU.add(new TaskCpuItem(pidAndUsage[i], pidAndUsage[i + 1]));
		}
	}

	/** Stores {@code count} kill runs a second apart. */
	protected static void addRuns(KillReason reason, int count, long firstDate, long released) {
		for (int i = 0; i < count; i++) {
			KillStatisticsItem run = new KillStatisticsItem();
			run.setKillReason(reason);
			run.setMemoryReleased(released);
			// Runs are spaced 1000 ms apart from firstDate, so count 3 gives firstDate, +1 s and
			// +2 s.
			run.setKillDate(firstDate + i * 1000);
			DataManager.getInstance(app()).addKillStatisticsItem(run);
		}
	}

	/** Starts the main window as the launcher does. */
	protected void start() {
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the first background loads finish, so tests see a filled screen.
		settle();
	}

	/** A view of the open tab (its own window), else of the main window. */
	protected View view(int id) {
		// Looks in the tab's own window first, so an id used in both windows resolves to the tab's
		// view.
		View view = mMain.getCurrentActivity().findViewById(id);
		return view != null ? view : mMain.findViewById(id);
	}

	protected void click(int id) {
		view(id).performClick();
		settle();
	}

	protected List<String> texts(int... ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			texts.add(((TextView) view(id)).getText().toString());
		}
		return texts;
	}

	/** Each row of a list as the texts (check states for check boxes) of the given views. */
	protected List<String> rows(int listId, int... ids) {
		ListView list = (ListView) view(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a new row for every position, so rows are
			// read from adapter data even when the ListView has never been laid out.
			View row = list.getAdapter().getView(i, null, list);
			String text = "";
			for (int id : ids) {
				View view = row.findViewById(id);
				// Values are joined with single spaces and check boxes give true or false, for
				// example "Mail 19.5 MB true".
				text += (text.isEmpty() ? "" : " ")
						+ (view instanceof CheckBox ? ((CheckBox) view).isChecked() : ((TextView) view).getText());
			}
			rows.add(text);
		}
		return rows;
	}

	/** The Statistics tab's rows as "name Xcount". */
	protected List<String> statisticsRows() {
		return rows(R.id.statistics_apps, R.id.app_name, R.id.kill_count);
	}

	/** Picks entry {@code item} of the dialog on screen. */
	protected static void pick(int item) {
		// The latest dialog must be an AlertDialog with an item list; picking settles so the
		// chosen action's work is done.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		settle();
	}

	@SafeVarargs
	protected static <T> List<T> list(T... items) {
		// Arrays.asList returns a fixed-size list; List.equals compares it by element with the
		// ArrayLists the helpers return.
		return Arrays.asList(items);
	}

	protected static Intent nextStarted() {
		// Each call takes the next started intent off Robolectric's queue, so repeated calls
		// return successive intents and then null.
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Text of the last toast, read from the app's own toast view. */
	protected static String toast() {
		View view = ShadowToast.getLatestToast().getView();
		// Reads the text view inside the app's own toast layout, so the toast must use that
		// layout.
		return ((TextView) view.findViewById(R.id.MTKToastTextView)).getText().toString();
	}
}
