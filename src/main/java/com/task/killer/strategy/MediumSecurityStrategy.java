/*
 * Applies a stricter task filter than the low level and returns the survivors in a new list,
 * emptying the input. A task is kept only if it is an application and a good process, is not a
 * system process, and owns exactly one package whose name equals its process name. Kept tasks are
 * not renamed. On Froyo or later with a service-front app, only tasks above service importance, or
 * this app's own process, are considered.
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

public class MediumSecurityStrategy extends AbstractStrategy {
	private final String[] PROCESS_SECURITY_LEVEL_MEDIUM = { "system",
			"com.android.phone", "android.process.acore" };
	/**
	 * The cached instance is weakly held, so a later getInstance may build a new one with a
	 * different context.
	 */
	private static WeakReference<MediumSecurityStrategy> sInstanceReference;

	private MediumSecurityStrategy(Context context) {
		super(context);
	}

	public static MediumSecurityStrategy getInstance(Context context) {
		MediumSecurityStrategy instance = sInstanceReference == null ? null : sInstanceReference.get();
		if (instance == null) {
			instance = new MediumSecurityStrategy(
					context);
			sInstanceReference = new WeakReference<MediumSecurityStrategy>(
					instance);
		}
		return instance;
	}

	@Override
	public List<TaskInfo> filter(List<TaskInfo> allTaskList,
			boolean hasServiceFrontApp) {
		List<TaskInfo> filterTaskList = new ArrayList<TaskInfo>();
		int appSize = allTaskList.size();
		String currentPackage = getContext().getPackageName();
		for (int x = 0; x < appSize; x++) {
			TaskInfo app = allTaskList.get(x);
			if (TextUtils.isEmpty(app.getProcessName())
					|| (!isProcessAllowInLevel(app.getProcessName()))) {
				continue;
			}
			if (SystemManager.isFroyoOrLater() && hasServiceFrontApp) {
				if ((app.getImportance() > RunningAppProcessInfo.IMPORTANCE_SERVICE)
						|| currentPackage.equals(app.getProcessName())) {
					String[] pkgList = app.getPkgList();
					// Example: process "com.a:remote" with packages {"com.a"} fails the equality
					// check, and so does a shared process holding two packages.
					if (pkgList != null && pkgList.length == 1
							&& app.getProcessName().equals(pkgList[0])
							&& app.isApplication()
							&& (!isSystemProcess(app.getProcessName()))
							&& app.isGoodProcess()) {

						filterTaskList.add(app);
					}
				} else {
					continue;
				}
			} else {
				String[] pkgList = app.getPkgList();
				if (pkgList != null && pkgList.length == 1
						&& app.getProcessName().equals(pkgList[0])
						&& app.isApplication()
						&& (!isSystemProcess(app.getProcessName()))
						&& app.isGoodProcess()) {

					filterTaskList.add(app);
				}
			}

		}
		// Callers must use the returned list, because the input is emptied here.
		allTaskList.clear();
		return filterTaskList;
	}

	@Override
	public boolean isProcessAllowInLevel(String processName) {
		boolean isAllow = false;
		if (!TextUtils.isEmpty(processName)) {
			// Any name starting with the input-method prefix is refused before the fixed name list
			// is checked.
			if (processName.startsWith(PROCESS_SYSTEM_INPUT_METHOD)) {
				isAllow = false;
			} else if (containWithEqualsIgnoreCase(processName,
					PROCESS_SECURITY_LEVEL_MEDIUM)) {
				isAllow = false;
			} else {
				isAllow = true;
			}
		}
		return isAllow;
	}

}
