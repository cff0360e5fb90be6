/*
 * Keeps only the running processes that the high security level lets the user clean.
 * isProcessAllowInLevel rejects empty names, input-method names and a fixed list of protected
 * names compared case-insensitively. filter applies that check and can drop processes as important
 * as IMPORTANCE_SERVICE or more. It then keeps only application processes with exactly one package
 * whose name equals the process name, and only if they are neither system processes nor marked not
 * good. The instance is cached through a weak reference and rebuilt once the old one is collected.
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

/**
 * 高安全级别策略
 *
 */
public class HighSecurityStrategy extends AbstractStrategy {

	private final String[] PROCESS_SECURITY_LEVEL_HIGH = { "system", "com.android.phone", "android.process.acore", 
			"com.htc.android.mail", "com.motorola.android.vvm", "com.android.alarmclock", "com.google.android.gm",
			"com.google.android.apps.maps","com.android.email" };
	
	private static WeakReference<HighSecurityStrategy> sInstanceReference;

	private HighSecurityStrategy(Context context) {
		super(context);
	}

	public static HighSecurityStrategy getInstance(Context context) {

        HighSecurityStrategy highSecurityStrategy = sInstanceReference == null ? null : sInstanceReference.get();
        // The context of whichever caller builds the instance is kept and used for later callers
        // too.
        if (highSecurityStrategy == null) {
            highSecurityStrategy = new HighSecurityStrategy(context);
            sInstanceReference = new WeakReference<HighSecurityStrategy>(highSecurityStrategy);
        }
        return highSecurityStrategy;
    }

	@Override
	public boolean isProcessAllowInLevel(String packageName) {
		boolean isAllow = false;
		// A null or empty name leaves the result false, so such a name is never allowed.
		if(!TextUtils.isEmpty(packageName)){
			if(packageName.startsWith(PROCESS_SYSTEM_INPUT_METHOD)){
				isAllow = false;
			} else if(containWithEqualsIgnoreCase(packageName, PROCESS_SECURITY_LEVEL_HIGH)){
				isAllow = false;
			} else {
				isAllow = true;
			}
		}
		return isAllow;
	}

	/**
	 * 高安全级别下,获取进程列表,进行了以下过滤(不清理以下进程):<br>
	 * 进程名为空的进程<br>
	 * 当前级别不允许清理的进程<br>
	 * 忽略前台进程时,importance不大于service的进程(自身进程除外)<br>
	 * 包含多个包或进程名与包名不一致的进程<br>
	 * 非应用进程、系统进程和不正常的进程<br>
	 * 
	 * @param taskInfos 
	 * @param ignoreFrontApp 是否忽略前台进程
	 *
	 * @return 返回高安全级别下可以展示和清理的进程列表
	 */
	public List<TaskInfo> filter(List<TaskInfo> taskInfos, boolean ignoreFrontApp) {
		List<TaskInfo> filterTaskList = new ArrayList<TaskInfo>();
		TaskInfo taskInfo;
		int taskSize = taskInfos.size();
		String currentPackage = getContext().getPackageName();
		for (int i = 0; i < taskSize; i++) {
			taskInfo = taskInfos.get(i);
			if (TextUtils.isEmpty(taskInfo.getProcessName())) {
				continue;
			} else if (!isProcessAllowInLevel(taskInfo.getProcessName())) {
				continue;
			}
			//当sdk为2.2及以上时,过滤前台进程
			if (SystemManager.isFroyoOrLater()) {
				
				// Smaller importance values mean more important processes, so the check at or
				// below IMPORTANCE_SERVICE drops foreground through service processes. This app's
				// own process is kept even then.
				if(ignoreFrontApp && taskInfo.getImportance() <= RunningAppProcessInfo.IMPORTANCE_SERVICE && !currentPackage.equals(taskInfo.getProcessName())){
					continue;
				}
			}
			String[] pkgList = taskInfo.getPkgList();
			// For example, process com.x with pkgList [com.x] passes. A process named
			// com.x:remote, or one hosting two packages, is dropped.
			if(pkgList != null && pkgList.length == 1 && taskInfo.getProcessName().equals(pkgList[0])
					&& taskInfo.isApplication()
					&& !isSystemProcess(taskInfo.getProcessName())
					&& taskInfo.isGoodProcess()){
				filterTaskList.add(taskInfo);
			}
		}
		// Empties the caller's input list. The returned list is a separate new list, and the input
		// should not be reused after this call.
		taskInfos.clear();
		return filterTaskList;
	}
}
