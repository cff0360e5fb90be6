/*
 * A background service that listens for shakes; each shake runs a task that kills the processes
 * picked by the memory strategy and reports the result. onStart applies the saved shake speed to
 * AccelerometerManager before listening starts, and onDestroy stops listening. isTaskRunning is
 * set when a task starts and cleared when it finishes, so shakes during a run start no second
 * task. A notification for a successful kill is cancelled ten seconds later through mHandler.
 */
package com.task.killer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.utils.LogHelper;
import com.taldatec.task.killer.R;
import com.task.killer.core.BaseIntent;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.StatisticsManager;
import com.task.killer.manage.StrategyFactory;
import com.task.killer.manage.SystemManager;
import com.task.killer.manage.TrackManager;
import com.task.killer.model.KillReason;
import com.task.killer.model.TaskInfo;
import com.task.killer.strategy.AbstractStrategy;
import com.task.killer.utils.AccelerometerListener;
import com.task.killer.utils.AccelerometerManager;
import com.task.killer.utils.ToastUtil;

import java.util.List;

public class ShakeService extends Service {
	
	private final String TAG = ShakeService.class.getSimpleName();
	
	private boolean isTaskRunning = false;
	private final static int TIME_DELAY_CANCEL_NOTIFICATION = 10 * 1000;
	private final static int MSG_CANCEL_NOTIFICATION = 20;
	
	private final AccelerometerListener mAccelerometerListener = new AccelerometerListener() {
		
		@Override
		public void onShake(float speed) {
			// The speed is recorded for tracking only; executeOptimizeTask does not use it.
			TrackManager.getInstance().recordShakeSpeed(speed);
			executeOptimizeTask(speed);
			
		}
		
		@Override
		public void onAccelerationChanged(float x, float y,
				float z) {
			
		}
	};
	
	private final Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_CANCEL_NOTIFICATION){
				SystemManager.getInstance(getBaseContext()).cancelAutoKillNotification();
			}
		}
	};
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Runs on each startService call, so the speed threshold is read again and listening
		// restarted each time.
		ConfigureManager configureManager = ConfigureManager.getInstance(this);
		
		AccelerometerManager.configure(configureManager.getShakeSpeed());
		AccelerometerManager.startListening(getBaseContext(), mAccelerometerListener);
	}

	private void executeOptimizeTask(float speed){
		// onPreExecute sets the flag inside execute(), before this method returns.
		if( !isTaskRunning ){
			OptimizeTask optimizeTask = new OptimizeTask();
			optimizeTask.execute();
		}
	}
	
	@Override
	public void onDestroy() {
		LogHelper.d(TAG, "==>onDestroy");
		AccelerometerManager.stopListening();
	}
	
	
	
	public static void startService(Context context){
		Intent intent = new Intent(context, ShakeService.class);
		context.startService(intent);
	}
	
	public static void stopService(Context context){
		Intent intent = new Intent(context, ShakeService.class);
		context.stopService(intent);
	}
	
	
	
	
	private class OptimizeTask extends AsyncTask<Void, Void, List<TaskInfo>> {

		/**
		 * Used-memory reading taken in onPreExecute, before any task is killed, to work out how
		 * much was freed.
		 */
		private long preUsedMemory;

		@Override
		protected List<TaskInfo> doInBackground(Void... params) {
			AbstractStrategy memoryStrategy = StrategyFactory.getStrategy(getBaseContext(),
					StrategyFactory.Stragety.MEMORY_STRATEGY);
			SystemManager systemManager = SystemManager.getInstance(getBaseContext());
			return  systemManager.autoKillTasksInMemory(memoryStrategy.getRunningApps());
		}

		@Override
		protected void onPostExecute(List<TaskInfo> terminateTasks) {

			SystemManager manager = SystemManager.getInstance(getBaseContext());
			long usedMemory = manager.getUsedMemory();
			int terminateCount = terminateTasks.size();
			long reducedMemory = 0;
			// Zero when nothing was killed, even if usage moved, and zero for a rise. Example: 900
			// before and 850 after gives 50.
			if (terminateCount == 0) {
				reducedMemory = 0;
			} else {
				reducedMemory = Math.max(0, preUsedMemory - usedMemory);
			}
			
			ConfigureManager configureManager = ConfigureManager.getInstance(getBaseContext());
			
			if (terminateCount > 0) {
				manager.showShakeOptimizeNotification(terminateCount, reducedMemory, configureManager.isAutokillToastEnable());
				
				// Removes the notification after 10 seconds.
				mHandler.sendEmptyMessageDelayed(MSG_CANCEL_NOTIFICATION, TIME_DELAY_CANCEL_NOTIFICATION);
			} else {
				if(configureManager.isAutokillToastEnable()){
					ToastUtil.showToast(getBaseContext(), R.string.optimize_nothing);
				}
			}
			
			// Sent after every run, even one that killed nothing, so listeners can refresh their
			// memory figures.
			Intent intent = new Intent(BaseIntent.ACTION_REFRESH_MEMORY);
			sendBroadcast(intent);
			
			// Cleared here so the next shake can start a new task.
			isTaskRunning = false;
			
			StatisticsManager.recordStaticsItem(getBaseContext(), terminateTasks, reducedMemory, KillReason.REASON_CONTENT_USR_CLICK);
			
		}

		@Override
		protected void onPreExecute() {
			preUsedMemory = SystemManager.getInstance(getBaseContext()).getUsedMemory();
			isTaskRunning = true;
		}

	}
	
}
