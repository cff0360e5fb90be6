/*
 * Runs a one-button widget that kills running tasks when tapped. A click broadcast starts an
 * OptimizeTask unless one is already running. A static flag, checked and set under the class lock,
 * enforces this. A dashboard memory refresh or a widget update binds the button's click intent
 * again and pushes the layout to all instances. After a run, the task shows the result, clears the
 * flag, broadcasts the dashboard memory refresh so the dashboard redraws with the new values, and
 * records statistics.
 */
package com.task.killer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.google.utils.Formater;
import com.google.utils.LogHelper;
import com.taldatec.task.killer.R;
import com.task.killer.manage.StatisticsManager;
import com.task.killer.manage.StrategyFactory;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.KillReason;
import com.task.killer.model.TaskInfo;
import com.task.killer.strategy.AbstractStrategy;
import com.task.killer.widget.action.WidgetAction;
import com.task.killer.utils.ToastUtil;

import java.util.List;

public class MiniOptimizeWidgetProvider extends AppWidgetProvider {
	private final String TAG = MiniOptimizeWidgetProvider.class.getSimpleName();
	private Context mContext = null;
	private RemoteViews mRemoteViews = null;
	/**
	 * Static, since each broadcast reaches a new provider object, so a click during a run is dropped.
	 */
	private static boolean isOptimizeRunning = false;
	/**
	 * Used memory sampled before a kill, kept apart from the dashboard provider's own copy.
	 */
	private static long mPreUsedMemory = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		ensureContext(context);
		String action = intent.getAction();
		if (WidgetAction.ACTION_MTK_CLICK_MINI_OPTIMIZE.equals(action)) {
			ensureRemoteViews(context);
			// The widget's own click intent sets this extra to true, so the toast is shown unless
			// a sender passes false.
			boolean enableShowToast = intent.getBooleanExtra(WidgetAction.EXTRA_KEY_OPTIONS, WidgetAction.DEFAULT_OPTION_SHOW_TOAST);
			synchronized (MiniOptimizeWidgetProvider.class) {
				if (!isOptimizeRunning) {
					isOptimizeRunning = true;
					optimize(enableShowToast);
				}
			}
		} else if (WidgetAction.ACTION_MTK_REFRESH_DASHBOARD_MEMORY.equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Binding the click intent again on each dashboard memory refresh keeps the button
			// working after that broadcast.
			updateAppWidgetOptimizeButton(context, appWidgetManager);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		LogHelper.d(TAG, "########onUpdate()");
		ensureContext(context);
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			// Each pass pushes the same layout to all instances, so the loop count does not change
			// the result.
			updateAppWidgetOptimizeButton(context, appWidgetManager);
		}
	}

	private void ensureContext(Context context) {
		if (mContext == null) {
			mContext = context;
		}
	}

	private void ensureRemoteViews(Context context) {
		if (mRemoteViews == null) {
			mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_mtk_widget_optimize_mini);
		}
	}

	private void updateAppWidgetOptimizeButton(Context context, AppWidgetManager appWidgetManager) {
		ensureRemoteViews(context);

		Intent intentClick = new Intent(WidgetAction.ACTION_MTK_CLICK_MINI_OPTIMIZE).putExtra(WidgetAction.EXTRA_KEY_OPTIONS, true);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent for the click
		// action and refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.WidgetMiniOptimizeButton, pendingIntent);

		updateRemoteViews(context, appWidgetManager, mRemoteViews);
	}

	private void updateRemoteViews(Context context, AppWidgetManager appWidgetManager, RemoteViews updateViews) {
		ComponentName appWidgetComponentName = new ComponentName(context.getPackageName(), MiniOptimizeWidgetProvider.class.getName());
		appWidgetManager.updateAppWidget(appWidgetComponentName, updateViews);
	}

	//optimize operate.
	private void optimize(boolean enableShowToast) {
		OptimizeTask optimizeTask = new OptimizeTask(enableShowToast);
		optimizeTask.execute();
	}
	
	/**
	 * The phases follow the dashboard task: sample memory first, kill the strategy's running apps
	 * off the main thread, then report, release the flag and notify the dashboard.
	 */
	private class OptimizeTask extends AsyncTask<Void, Void, List<TaskInfo>> {
	    private boolean enableShowToast = true;
	    public OptimizeTask(boolean enableShowToast){
	        this.enableShowToast = enableShowToast;
	    }
	    @Override
		protected void onPreExecute() {
	        Context context = mContext;
	        SystemManager manager = SystemManager.getInstance(context);
	        mPreUsedMemory = manager.getUsedMemory();
		}

		@Override
		protected List<TaskInfo> doInBackground(Void... params) {
	        Context context = mContext;
	        AbstractStrategy memoryStrategy = StrategyFactory.getStrategy(context,StrategyFactory.Stragety.MEMORY_STRATEGY);
	        SystemManager systemManager = SystemManager.getInstance(context);
	        return systemManager.manualKillTasks(memoryStrategy.getRunningApps());
		}

		@Override
		protected void onPostExecute(List<TaskInfo> terminateTasks) {
	        Context context = mContext;
	        SystemManager manager = SystemManager.getInstance(context);
	        long curUsedMemory = manager.getUsedMemory();
	        int terminateCount = terminateTasks.size();
	        // A rise in used memory during the kill counts as nothing freed.
	        long releasedMemory = Math.max(0, mPreUsedMemory - curUsedMemory);
	        // If nothing was killed, the reported amount is forced to 0 even when memory dropped,
	        // so 800 MB before and 760 MB after with no kills still shows 0.
	        if(terminateCount == 0){
	            releasedMemory = 0L;
	        }
	        if(enableShowToast){
	            ToastUtil.showToast(context, context.getString(R.string.optimize_result, terminateCount, Formater.formatFileSize(releasedMemory)));
	        }
	        
			synchronized (MiniOptimizeWidgetProvider.class) {
				isOptimizeRunning = false;
			}
			//refresh dashboard ui 
			Intent refreshIntent = new Intent(WidgetAction.ACTION_MTK_REFRESH_DASHBOARD_MEMORY);
			// Broadcast after the flag is cleared, so the dashboard reads memory as it stands
			// after the kill.
			context.sendBroadcast(refreshIntent);
			// The statistics entry gets the same task list and freed amount as the toast, tagged
			// as a user click.
			StatisticsManager.recordStaticsItem(context,terminateTasks,releasedMemory,KillReason.REASON_CONTENT_USR_CLICK);
		}
	}
}
