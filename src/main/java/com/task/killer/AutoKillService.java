/*
 * Runs a background check each time the service is started. The check looks at whether auto-kill
 * is enabled, whether the used-memory percentage reaches the configured limit, and otherwise
 * whether summed CPU usage exceeds the default limit. A non-empty reason starts a second task that
 * picks a strategy by reason and kills tasks. That task then shows a notification, broadcasts a
 * memory refresh and records statistics. A message is also scheduled that cancels the notification
 * and stops the service after ten seconds. onLowMemory starts the kill task directly with the
 * memory reason. isTaskRunning and preUsedMemory are shared between the tasks' UI-thread
 * callbacks.
 */
package com.task.killer;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.task.killer.core.BaseIntent;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.StatisticsManager;
import com.task.killer.manage.StrategyFactory;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.KillReason;
import com.task.killer.model.TaskCpuItem;
import com.task.killer.model.TaskInfo;
import com.task.killer.strategy.AbstractStrategy;
import com.task.killer.strategy.CPUStragety;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks memory and CPU usage when started and kills running tasks
 * when the configured limits are exceeded.
 */
public class AutoKillService extends Service {

	/**
	 * Set in AutoKillTask.onPreExecute, which runs inside execute() on the calling thread, so the
	 * flag is already true when startAutoKillTask returns; cleared when the check finds nothing or
	 * when OptimizeTask finishes.
	 */
	private boolean isTaskRunning = false;
	/**
	 * Sampled before kills in OptimizeTask.onPreExecute and compared with a fresh sample
	 * afterwards to estimate freed memory.
	 */
	private long preUsedMemory;
	private final static int MSG_CANCEL_NOTIFICATION = 20;
	/**
	 * Milliseconds: 10000 means the notification is cancelled and the service stopped ten seconds
	 * after kill results are posted.
	 */
	private final static int TIME_DELAY_CANCEL_NOTIFICATION = 10000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Each start request triggers a check; the guard in startAutoKillTask skips it while a
		// previous check or kill is still in progress.
		startAutoKillTask();
		super.onStart(intent, startId);
	}

	private synchronized void startAutoKillTask() {
		if (!isTaskRunning) {
			AutoKillTask autoKillTask = new AutoKillTask();
			autoKillTask.execute();
		}
	}
	
	/**
	 * Unlike startAutoKillTask, this does not consult isTaskRunning, so the low-memory path starts
	 * a kill task regardless.
	 */
	private void executeOptimizeTask(KillReason autoKillReason) {
			OptimizeTask optimizeTask = new OptimizeTask(autoKillReason);
			optimizeTask.execute();
	}
	
	@Override
	public void onLowMemory() {
		executeOptimizeTask(KillReason.REASON_CONTENT_MEM_LIMIT);

		super.onLowMemory();
	}
	private class OptimizeTask extends
			AsyncTask<Void, Void, List<TaskInfo>> {

		private final KillReason mAutokillReason;

		public OptimizeTask(KillReason autoKillReason) {
			this.mAutokillReason = autoKillReason;
		}

		@Override
		protected List<TaskInfo> doInBackground(Void... params) {
			List<TaskInfo> killedTaskInfos = new ArrayList<TaskInfo>();

			SystemManager systemManager = SystemManager
					.getInstance(getBaseContext());

			AbstractStrategy strategy;
			// Reasons NONE, MEM_LIMIT and USR_CLICK share the memory strategy, and CPU_LIMIT uses
			// the CPU strategy; any other reason leaves the empty list, so nothing counts as
			// killed.
			switch (mAutokillReason) {

			case REASON_CONTENT_NONE:
			case REASON_CONTENT_MEM_LIMIT:
			case REASON_CONTENT_USR_CLICK:
				strategy = StrategyFactory.getStrategy(getBaseContext(),
						StrategyFactory.Stragety.MEMORY_STRATEGY);
				killedTaskInfos = systemManager
						.autoKillTasksInMemory(strategy.getRunningApps());
				break;

			case REASON_CONTENT_CPU_LIMIT:
				strategy = StrategyFactory.getStrategy(getBaseContext(),
						StrategyFactory.Stragety.CPU_STRATEGY);
				killedTaskInfos = systemManager
						.autoKillTasksInCPU(strategy.getRunningApps());
				break;
			}

	
			return killedTaskInfos;
		}

		@Override
		protected void onPostExecute(List<TaskInfo> terminateTask) {
			SystemManager systemManager = SystemManager
					.getInstance(getBaseContext());
			ConfigureManager configureManager = ConfigureManager.getInstance(getBaseContext());

			// Collect memory freeed statics information
			long usedMemory = systemManager.getUsedMemory();
			// For example, 500 before and 420 after gives 80; a rise between samples gives 0. No
			// kills forces 0.
			long freedMemory = Math.max(0, preUsedMemory - usedMemory);
			int numberOfKillTasks = terminateTask.size();
			if (numberOfKillTasks == 0) {
				freedMemory = 0;
			}

			// The notification is shown only when at least one task was killed.
			if (numberOfKillTasks > 0) {
				systemManager.showAutoKillNotification(numberOfKillTasks,
						freedMemory, configureManager.isAutokillToastEnable());
			}
			// 直接调用cancel // 但是这样只是方式防止服务一直跑着的
			mHandler.sendEmptyMessageDelayed(MSG_CANCEL_NOTIFICATION,
					TIME_DELAY_CANCEL_NOTIFICATION);

			// Sent whether or not anything was killed, so listeners refresh their memory display
			// either way.
			Intent intent = new Intent(BaseIntent.ACTION_REFRESH_MEMORY);
			sendBroadcast(intent);

			// Cleared before statistics are recorded, so a later start request can begin a new
			// check.
			isTaskRunning = false;
			StatisticsManager.recordStaticsItem(getBaseContext(), terminateTask,
					freedMemory, mAutokillReason);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so this sample always precedes the
			// kills.
			preUsedMemory = SystemManager.getInstance(getBaseContext())
					.getUsedMemory();
		}

	}

	// 判断内存和cpu所占的百分比 是否超过 指定的数值
	private class AutoKillTask extends
			AsyncTask<Void, Void, KillReason> {

		@Override
		protected KillReason doInBackground(Void... params) {
			SystemManager systemManager = SystemManager
					.getInstance(getBaseContext());
			ConfigureManager configureManager = ConfigureManager
					.getInstance(getBaseContext());

			KillReason autoKillReason = KillReason.REASON_CONTENT_NONE;
			// Check auto kill mode
			boolean autoKillEnable = configureManager.isAutoKillEnable();

			// Normal mode
			if (autoKillEnable) {
				long usedMemory = systemManager.getUsedMemory();
				long totalMemory = systemManager.getTotalMemory();
				int usedMemPercent = 0;
				if (totalMemory > 0) {
					// Computed in long before the int cast, e.g. used 300 and total 1000 give
					// 300*100/1000 = 30; a total of 0 leaves 0, which reaches the limit only if
					// the limit is 0 or below.
					usedMemPercent = (int) (usedMemory * 100 / totalMemory);
				}

				int upperLimit = configureManager.getAutoKillUpperLimit();

				// Memory is tested first and CPU usage is read only when memory is under the
				// limit, so the memory reason takes precedence.
				if (usedMemPercent >= upperLimit) {
					autoKillReason = KillReason.REASON_CONTENT_MEM_LIMIT;
				} else {
					List<TaskCpuItem> cpuUsageList = SystemManager
							.readCPUUsageList();
					// Strictly greater than: per-task usages of 40, 35 and 30 sum to 105, and that
					// sum is compared against the default limit.
					if (getTotalCpuUsage(cpuUsageList) > CPUStragety.DEFAULT_CPU_USAGE_LIMIT) {
						autoKillReason = KillReason.REASON_CONTENT_CPU_LIMIT;
					}
				}

			}

			return autoKillReason;
		}

		@Override
		protected void onPostExecute(KillReason autoKillReason) {

			// A real reason hands off to OptimizeTask, which clears the flag later; no reason
			// clears it here and stops the service immediately.
			if (autoKillReason != KillReason.REASON_CONTENT_NONE) {
				executeOptimizeTask(autoKillReason);

			} else {
				isTaskRunning = false;
				stopSelf();

			}
		}

		@Override
		protected void onPreExecute() {
			isTaskRunning = true;
		}
	}

	private int getTotalCpuUsage(List<TaskCpuItem> cpuUsageList) {
		int ret = 0;
		// The list is locked while it is summed; an empty list yields 0.
		synchronized (cpuUsageList) {
			int listSize = cpuUsageList.size();
			for (int i = 0; i < listSize; i++) {
				TaskCpuItem taskCpuUsageItem = cpuUsageList.get(i);

				int usage = taskCpuUsageItem.getCpuUsage();
				ret += usage;
			}
		}
		return ret;
	}

	/**
	 * Created during service construction on the main thread, so the delayed cancel message is
	 * handled there; message codes other than the cancel code are ignored.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CANCEL_NOTIFICATION:
				SystemManager.getInstance(getBaseContext())
						.cancelAutoKillNotification();
				// The service stops itself only after the notification has been cancelled.
				stopSelf();
				break;

			default:
				break;
			}
		}

	};
}
