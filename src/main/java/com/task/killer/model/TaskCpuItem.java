/*
 * Holds a process's pid and its CPU usage as a whole percentage, both fixed when constructed.
 */
package com.task.killer.model;

/**
 * One process line of the top command: its pid and CPU usage in percent.
 */
public class TaskCpuItem {
	private final int mPid;
	private final int mCpuUsage;

	public TaskCpuItem(int pid, int cpuUsage) {
		mPid = pid;
		mCpuUsage = cpuUsage;
	}

	public int getPid() {
		return mPid;
	}

	public int getCpuUsage() {
		return mCpuUsage;
	}
}
