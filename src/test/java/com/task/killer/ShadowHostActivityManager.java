/*
 * Stands in for ActivityManager with three static tables that the TaskHost helpers fill: the
 * processes registered, the packages asked to restart, and the memory of each pid.
 * killBackgroundProcesses records the package, removes every process whose package list contains
 * it from both PROCESSES and the base shadow's list, and adds that process's memory to available
 * memory. getProcessMemoryInfo answers from the same per-pid table. The tables are static, so they
 * outlast a test unless cleared.
 */
package com.task.killer;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Host setup: the phone's ActivityManager for the processes a test runs (TaskHost.run). Restarting
 * a package ends its processes and frees their memory; each pid reports the memory it uses.
 */
@Implements(ActivityManager.class)
public class ShadowHostActivityManager extends ShadowActivityManager {
	static final List<RunningAppProcessInfo> PROCESSES = new ArrayList<RunningAppProcessInfo>();
	static final List<String> RESTARTED = new ArrayList<String>();
	static final Map<Integer, Integer> PSS = new HashMap<Integer, Integer>();

	/** Robolectric lists this app's process once per ActivityManager made; a phone once. */
	@Implementation
	protected void __constructor__(Context context, Handler handler) {
		super.__constructor__(context, handler);
		final Set<String> seen = new HashSet<String>();
		// seen.add returns false for a repeated name, so only the first entry for each process
		// name stays.
		getRunningAppProcesses().removeIf(p -> !seen.add(p.processName));
	}

	@Implementation
	protected void killBackgroundProcesses(String packageName) {
		RESTARTED.add(packageName);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		getMemoryInfo(memory);
		// Loops over a copy because matching processes are removed from PROCESSES inside the loop.
		for (RunningAppProcessInfo process : new ArrayList<RunningAppProcessInfo>(PROCESSES)) {
			if (Arrays.asList(process.pkgList).contains(packageName)) {
				// PSS is in kilobytes; multiplying by 1024L turns it into bytes with long
				// arithmetic, so 20000 frees 20480000.
				memory.availMem += PSS.get(process.pid) * 1024L;
				PROCESSES.remove(process);
				getRunningAppProcesses().remove(process);
			}
		}
		setMemoryInfo(memory);
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			// A pid with no entry reports 0.
			infos[i].otherPss = PSS.getOrDefault(pids[i], 0);
		}
		return infos;
	}
}
