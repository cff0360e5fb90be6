/*
 * Filters a list of running tasks down to those this level lets the app act on, returns them as a
 * new list and empties the input. Names in a fixed list are refused. Each kept task has its
 * process name overwritten with its first package name. The instance is cached through a weak
 * reference.
 */
package com.task.killer.strategy;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.text.TextUtils;

import com.task.killer.manage.SystemManager;
import com.task.killer.model.TaskInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LowSecurityStrategy extends AbstractStrategy {
	private final String[] PROCESS_SECURITY_LEVEL_LOW = { "system",
			"com.android.phone", "android.process.acore" };
	/**
	 * Once nothing else holds the instance, it can be collected; getInstance then builds a new one
	 * with whatever context it is given.
	 */
	private static WeakReference<LowSecurityStrategy> sInstanceReference;

	private LowSecurityStrategy(Context context) {
		super(context);
	}

	public static LowSecurityStrategy getInstance(Context context) {
		LowSecurityStrategy instance = sInstanceReference == null ? null : sInstanceReference.get();
		if (instance == null) {
			instance = new LowSecurityStrategy(context);
			sInstanceReference = new WeakReference<LowSecurityStrategy>(instance);
		}
		return instance;
	}

	@Override
	public List<TaskInfo> filter(List<TaskInfo> allTaskList,
			boolean hasServiceFrontApp) {
		List<TaskInfo> filterTaskList = new ArrayList<TaskInfo>();
		int appSize = allTaskList.size();
		// Compared with the process name before any renaming, so this app's own process is still
		// recognised.
		String currentPackage = getContext().getPackageName();
		for (int x = 0; x < appSize; x++) {
			TaskInfo app = allTaskList.get(x);
			if (TextUtils.isEmpty(app.getProcessName())
					|| (!isProcessAllowInLevel(app.getProcessName()))) {
				continue;
			}
			// With a service-front app on Froyo or later, only tasks with importance above IMPORTANCE_SERVICE, or
			// this app's own process, are kept.
			if (SystemManager.isFroyoOrLater() && hasServiceFrontApp) {
				if ((app.getImportance() > RunningAppProcessInfo.IMPORTANCE_SERVICE)
						|| currentPackage.equals(app.getProcessName())) {
					String[] pkgList = app.getPkgList();
					if (pkgList != null && pkgList.length >= 1) {
						// Renames the caller's TaskInfo object in place; a task with a null or
						// empty package list is dropped in either branch.
						app.setProcessName(pkgList[0]);
						filterTaskList.add(app);
					}
				} else {
					continue;
				}
			} else {
				String[] pkgList = app.getPkgList();
				if (pkgList != null && pkgList.length >= 1) {
					app.setProcessName(pkgList[0]);
					filterTaskList.add(app);
				}
			}

		}
		// The input is emptied after the scan, so callers must keep only the returned list.
		allTaskList.clear();

		return filterTaskList;
	}

	@Override
	public boolean isProcessAllowInLevel(String processName) {
		// A null or empty name stays false; otherwise a name found in the list by
		// containWithEqualsIgnoreCase is refused and any other is allowed.
		boolean isAllow = false;
		if (!TextUtils.isEmpty(processName)) {
			if (containWithEqualsIgnoreCase(processName,
					PROCESS_SECURITY_LEVEL_LOW)) {
				isAllow = false;
			} else {
				isAllow = true;
			}
		}
		return isAllow;
	}
}
