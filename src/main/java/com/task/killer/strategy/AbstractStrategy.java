/*
 * Base for process-cleaning strategies. It lists running processes through ActivityManager, drops
 * those on the stored ignore list, starts those on the unchecked list as unselected, and can fill
 * in each process's memory in bytes. Subclasses supply filter and isProcessAllowInLevel, and
 * getRunningApps applies filter to that list together with the user's setting for ignoring service
 * and front apps. A static block looks up the hidden uid field of RunningAppProcessInfo once, and
 * getAppUid falls back to the pid when reflection cannot be used. Shared helpers match names
 * case-insensitively and recognise a fixed set of core system processes.
 */
package com.task.killer.strategy;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Debug.MemoryInfo;

import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.model.TaskInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 清理策略抽象类
 *
 */
public abstract class AbstractStrategy {
	

	/**
	 * Levels that CPUStragety switches on: HIGH selects HighSecurityStrategy, and MEDIUM and LOW
	 * select the medium and low strategies.
	 */
	public static final int SECURITY_LEVEL_HIGH = 0;
	public static final int SECURITY_LEVEL_MEDIUM = 1;
	public static final int SECURITY_LEVEL_LOW = 2;
	
	/**
	 * Prefix of input-method processes. HighSecurityStrategy refuses every name that starts with
	 * it.
	 */
	public final String PROCESS_SYSTEM_INPUT_METHOD = "com.android.inputmethod";

	/**
	 * Cleared when the static lookup fails. getAppUid then returns the pid without trying
	 * reflection again.
	 */
	private static boolean mCanGetUid = true;
	private static Field UID_FIELD = null;

	// 通过反射获取 RunningAppProcessInfo 的 uid 字段,失败时改用 pid
	static {
		try {
			UID_FIELD = RunningAppProcessInfo.class.getDeclaredField("uid");
		} catch (SecurityException e) {
			mCanGetUid = false;
		} catch (NoSuchFieldException e) {
			mCanGetUid = false;
		} finally {
			System.gc();
		}
	}

	private final Context mContext;

	public AbstractStrategy(Context context) {
		this.mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * 获得运行中的进程列表(过滤列表使用默认的配置)
	 */
	public List<TaskInfo> getRunningApps() {
		Context context = getContext();
		boolean ignoreServiceFrontApp = ConfigureManager.getInstance(context).isIgnoreServiceFrontApp();
		// Memory is read for every non-ignored process before the subclass filter runs.
		return filter(getAllTaskInfo(true), ignoreServiceFrontApp);
	}

	/**
	 * 判断进程在当前安全级别下是否允许被清理
	 *
	 * @param processName
	 */
	public abstract boolean isProcessAllowInLevel(String processName);

	/**
	 * @param taskInfos 传入过滤的taskInfo列表
	 * @param ignoreFrontApp 是否忽略前台进程
	 * @return 过滤掉安全级别和用户设置的忽略列表后的可展示的进程列表
	 */
	public abstract List<TaskInfo> filter(List<TaskInfo> taskInfos, boolean ignoreFrontApp);
	
	
	/**
	 * 获取所有运行中的进程信息(忽略列表中的进程除外)
	 */
	public List<TaskInfo> getAllTaskInfo(boolean readMemUsage) {
		// Ignore-list processes are dropped entirely. Unchecked-list processes are kept but start
		// unchecked. Both lists match the exact, case-sensitive process name, or the first package,
		// the name under which the low level lists (and stores) the process.
		List<TaskInfo> taskInfos = new ArrayList<TaskInfo>();
		ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
		int appSize = runningAppProcessInfos.size();
		DataManager dataManager = DataManager.getInstance(getContext());
		List<String> uncheckList = dataManager.getUncheckList();
		List<String> ignoreList = dataManager.getIgnoreList();
		RunningAppProcessInfo runningAppProcessInfo;
		for (int i = 0; i < appSize; i++) {
			runningAppProcessInfo = runningAppProcessInfos.get(i);
			String[] pkgList = runningAppProcessInfo.pkgList;
			// When pkgList is missing or empty, the process name stands in as the first package,
			// so every process has at least one name to match.
			String firstPkg = (pkgList != null && pkgList.length >= 1) ? pkgList[0] : runningAppProcessInfo.processName;
			if(!ignoreList.contains(runningAppProcessInfo.processName) && !ignoreList.contains(firstPkg)){
				TaskInfo taskInfo = formatTaskInfo(activityManager, runningAppProcessInfo,readMemUsage);
				// A process starts checked unless either name is on the uncheck list. For example,
				// a process named pkg:sync whose first package pkg is listed starts unchecked.
				taskInfo.setCheck(!uncheckList.contains(taskInfo.getProcessName()) && !uncheckList.contains(firstPkg));
				taskInfos.add(taskInfo);
			}
		}
		return taskInfos;
	}

	private TaskInfo formatTaskInfo(ActivityManager activityManager, RunningAppProcessInfo runningAppProcessInfo, boolean readMemUsage) {
		TaskInfo taskInfo = new TaskInfo(getContext(), runningAppProcessInfo.processName);
		taskInfo.setImportance(runningAppProcessInfo.importance);
		// CPUStragety matches this pid against the PID column of top.
		taskInfo.setPid(runningAppProcessInfo.pid);
		taskInfo.setPkgList(runningAppProcessInfo.pkgList);
		if(readMemUsage){
			// getProcessMemoryInfo returns one MemoryInfo per pid in the array, so this
			// one-element array yields the single entry read at index 0.
			final int[] pids = new int[1];
			pids[0] = runningAppProcessInfo.pid;
			MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);
			handleMemoryUsage(taskInfo, memoryInfo);
		}
		return taskInfo;

	}

	/**
	 * 获取进程的内存使用，当前应用自身的进程按50%计算
	 * @param taskInfo
	 * @param memoryInfo
	 */
	private void handleMemoryUsage(TaskInfo taskInfo, MemoryInfo[] memoryInfo) {
		// A null or empty result leaves the memory usage at whatever value TaskInfo starts with.
		if(memoryInfo != null && memoryInfo.length > 0){
			String currentPkg = getContext().getPackageName();
			if(currentPkg.equals(taskInfo.getProcessName())){
				// 当前应用的进程占用除去一半
				taskInfo.setMemoryUsage((long) (memoryInfo[0].getTotalPss() * 1024 * 0.5f));
			} else {
				// getTotalPss is in kilobytes, so multiplying by 1024 gives bytes. For example,
				// 2048 kB becomes 2097152 bytes, or 1048576 for this app's own process.
				taskInfo.setMemoryUsage(memoryInfo[0].getTotalPss() * 1024);
			}
		}
	}


	/**
	 * 在list中找到指定的元素,并忽略大小写
	 *
	 * @param processName
	 * @param processList
	 */
	public boolean containWithEqualsIgnoreCase(String processName, String[] processList) {
		// P - Process
		boolean isContain = false;
		// Stops at the first case-insensitive match. An empty array gives false.
		int pListSize = processList.length;
		for (int j = 0; j < pListSize; j++) {
			if (processName.equalsIgnoreCase(processList[j])) {
				isContain = true;
				break;
			}
		}
		return isContain;
	}

	/**
	 * 通过反射读取进程的 uid,无法读取时返回 pid
	 */
	public static int getAppUid(RunningAppProcessInfo runningAppProcessInfo) {
		int uid;
		// With the fallback, callers get a pid rather than a uid whenever reflection is
		// unavailable.
		if (!mCanGetUid) {
			uid = runningAppProcessInfo.pid;
		} else {
			try {
				if (UID_FIELD == null) {
					UID_FIELD = RunningAppProcessInfo.class.getDeclaredField("uid");
				}
				// Access is granted again on every call before the int is read. A missing field or
				// an IllegalAccessException also falls back to the pid.
				UID_FIELD.setAccessible(true);
				uid = UID_FIELD.getInt(runningAppProcessInfo);
			} catch (NoSuchFieldException e) {
				uid = runningAppProcessInfo.pid;
			} catch (IllegalAccessException e) {
				uid = runningAppProcessInfo.pid;
			}
		}
		return uid;
	}

    /**
     * 判断是否 android 系统进程.
     *
     * @param pkgName 包名称
     * @return 返回是否系统要求的白名单
     */
    public static boolean isSystemProcess(String pkgName) {
        // All names are compared case-insensitively except android.process.acore, which must match
        // exactly.
        return ("system".equalsIgnoreCase(pkgName)) || ("com.android.phone".equalsIgnoreCase(pkgName))
                || ("android.process.acore".equals(pkgName)) || ("android.process.media".equalsIgnoreCase(pkgName))
                || ("com.android.bluetooth".equalsIgnoreCase(pkgName));
    }
}
