/*
 * Picks the processes currently using the most CPU, at most three, from those the chosen security
 * level allows. filter first delegates to the high, medium or low strategy for the level passed to
 * getInstance. It then reads a per-pid CPU list from SystemManager, sorts it highest first, and
 * maps each pid back to a TaskInfo, skipping this app and foreground or visible processes. The
 * scan stops at the first zero reading or once three tasks are found. The instance is cached
 * through a weak reference for one level at a time.
 */
package com.task.killer.strategy;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.task.killer.manage.SystemManager;
import com.task.killer.model.TaskCpuItem;
import com.task.killer.model.TaskInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CPUStragety extends AbstractStrategy {

    /**
     * Upper bound on the number of tasks filterTasksInCPU returns.
     */
    private static final int MAX_KILL_CPU_COUNT = 3;
    
	public static final int DEFAULT_CPU_USAGE_LIMIT = 90;
    /**
     * A sorted reading at this value ends the scan, since no later entry is higher.
     */
    private final int MIN_CPU_USAGE_VALUE = 0;
    private final int mSecurityLevel;
    
    private static WeakReference<CPUStragety> sInstanceReference;

    private final Comparator<TaskCpuItem> mCpuUsageComparator = new Comparator<TaskCpuItem>() {

        @Override
        public int compare(TaskCpuItem object1, TaskCpuItem object2) {
            int value1 = object1.getCpuUsage();
            int value2 = object2.getCpuUsage();
            // Sorts in descending order: compare on usages 90 and 10 returns -1, so 90 comes
            // first, and equal usages return 0.
            return value1 > value2 ? -1 :(value1 < value2 ) ? 1 : 0;
        }
    };
    
	private CPUStragety(Context context, int securityLevel) {
		super(context);
		mSecurityLevel = securityLevel;
	}
	
	/**
	 * @param context
	 * @param securityLevel 安全级别, 见 AbstractStrategy 的 SECURITY_LEVEL_* 常量
	 *
	 * @return CPUStragety
	 */
	public static CPUStragety getInstance(Context context, int securityLevel) {

        // A live instance of the same level is returned unchanged; another level gets a new
        // instance. The first caller's context is kept until then.
        CPUStragety instance = sInstanceReference == null ? null : sInstanceReference.get();
        // A live instance at the same level is returned unchanged, along with the context of
        // whoever built it. A different level replaces the cached instance.
        if (instance == null || instance.mSecurityLevel != securityLevel) {
            instance = new CPUStragety(context, securityLevel);
            sInstanceReference = new WeakReference<CPUStragety>(instance);
        }
        return instance;
    }

	@Override
	public List<TaskInfo> filter(List<TaskInfo> taskInfos, boolean ignoreServiceFrontApp) {
		List<TaskInfo> filterTaskInfos = new ArrayList<TaskInfo>();
		
		// A level that matches no case leaves the empty list, so nothing is returned.
		switch (mSecurityLevel) {
		case AbstractStrategy.SECURITY_LEVEL_HIGH:
			HighSecurityStrategy highSecurityStrategy = HighSecurityStrategy.getInstance(getContext());
			filterTaskInfos = highSecurityStrategy.filter(taskInfos, ignoreServiceFrontApp);
			break;
		case AbstractStrategy.SECURITY_LEVEL_MEDIUM:
			MediumSecurityStrategy mediumSecurityStrategy = MediumSecurityStrategy.getInstance(getContext());
			filterTaskInfos = mediumSecurityStrategy.filter(taskInfos, ignoreServiceFrontApp);
			break;
		case AbstractStrategy.SECURITY_LEVEL_LOW:
			LowSecurityStrategy lowSecurityStrategy = LowSecurityStrategy.getInstance(getContext());
			filterTaskInfos = lowSecurityStrategy.filter(taskInfos, ignoreServiceFrontApp);
			break;
		}
		
		return filterTasksInCPU(filterTaskInfos, MAX_KILL_CPU_COUNT);
	}

	@Override
	public boolean isProcessAllowInLevel(String processName) {
		// Always false. This class filters through the level strategy instead of this check.
		return false;
	}
	

    /**
     * 按CPU占用从高到低查找进程,CPU占用为 MIN_CPU_USAGE_VALUE 时停止.<br>
     *
	 * @param maxKillCount 最多返回的进程数
     * @return List<TaskInfo> 返回占用CPU的进程列表
     */
    private List<TaskInfo> filterTasksInCPU(List<TaskInfo> filterTaskInfos, int maxKillCount) {
        List<TaskCpuItem> cpuUsageList = SystemManager.readCPUUsageList();

        List<TaskInfo> filterTaskList = new ArrayList<TaskInfo>();
        // Sorting highest first lets the loop stop at the first zero reading.
        Collections.sort(cpuUsageList, mCpuUsageComparator);
        
        int size = cpuUsageList.size();
        int count = 0;
        for (int i = 0; i < size ; i++) {
            TaskCpuItem cpuItem = cpuUsageList.get(i);
            // For example, readings 40, 25, 12, 8, 0 with every pid found yield the first three.
            // If the pid at 25 has no task, 40, 12 and 8 are taken instead.
            if (cpuItem.getCpuUsage() == MIN_CPU_USAGE_VALUE || count >= maxKillCount) {
                break;
            }
            // A pid that the level filter removed, or that belongs to this app or to a foreground
            // or visible process, finds no task and does not count toward the limit.
            TaskInfo taskInfo = findTaskInfoByPid(filterTaskInfos, cpuItem.getPid());
            if (taskInfo != null) {
            	filterTaskList.add(taskInfo);
            	count ++;
            }
        }

        System.gc();
        return filterTaskList;
    }
    
    /**
	 * 遍历进程,根据进程pid找到进程信息(跳过自身进程和前台、可见进程)
	 * 
	 * @param pid
	 */
	private TaskInfo findTaskInfoByPid(List<TaskInfo> taskInfoList, int pid) {
		TaskInfo taskInfo;
		String packageName = getContext().getPackageName();
		int size = taskInfoList.size();
		for (int i = 0; i < size; i++) {
			taskInfo = taskInfoList.get(i);
			// A task whose pid matches but fails the other checks does not end the loop, so the
			// first matching task that passes is returned.
			if (taskInfo.getPid() == pid && !packageName.equals(taskInfo.getProcessName())
					&& taskInfo.getImportance() != RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& taskInfo.getImportance() != RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
				return taskInfo;
			}
		}
		return null;
	}

}
