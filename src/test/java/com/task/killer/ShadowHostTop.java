/*
 * readCPUUsageList returns a copy of the static CPU list that tests fill, so a caller can change
 * the result without touching the stored entries.
 */
package com.task.killer;

import com.task.killer.manage.SystemManager;
import com.task.killer.model.TaskCpuItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Host setup: what the phone's top command reports for each pid (TaskHost.top); this machine's
 * own top takes other options.
 */
@Implements(SystemManager.class)
public class ShadowHostTop {
	static final List<TaskCpuItem> CPU = new ArrayList<TaskCpuItem>();

	@Implementation
	public static List<TaskCpuItem> readCPUUsageList() {
		return new ArrayList<TaskCpuItem>(CPU);
	}
}
