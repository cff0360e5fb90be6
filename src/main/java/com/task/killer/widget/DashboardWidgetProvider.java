/*
 * Runs a home-screen dashboard widget that shows memory use, the running app count and the battery
 * level, and has a button that kills running tasks. Broadcasts enter through onReceive, which
 * routes three actions: a memory refresh redraws memory and the app count, a battery refresh
 * stores the level and then redraws both, and an optimize click starts a background kill. Display
 * values are kept in static fields so that a later provider object can reuse them. Each redraw
 * fills one RemoteViews and pushes it to all instances of this provider through its ComponentName.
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
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.ScheduleManager;
import com.task.killer.manage.StatisticsManager;
import com.task.killer.manage.StrategyFactory;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.KillReason;
import com.task.killer.model.TaskInfo;
import com.task.killer.strategy.AbstractStrategy;
import com.task.killer.widget.action.WidgetAction;
import com.task.killer.utils.ToastUtil;

import java.util.List;

public class DashboardWidgetProvider extends AppWidgetProvider {
	private final String TAG = DashboardWidgetProvider.class.getSimpleName();
	private Context mContext = null;
	private RemoteViews mRemoteViews = null;
	/**
	 * Used memory sampled in OptimizeTask.onPreExecute and subtracted from the value read after
	 * the kill to get the freed amount.
	 */
	private static long mPreUsedMemory = 0;
	private static String mMemoryUsed = null;
	/**
	 * Progress value from 0 to 100 that refreshMemoryData derives from used and total memory.
	 */
	private static int mMemoryPercent = 0;
	/**
	 * Zero means no battery level is known yet, either from a broadcast or from the stored
	 * configuration.
	 */
	private static int mBatteryLevel = 0;
	/**
	 * Stays null until the first nonzero level arrives, and handleMemoryInfos checks it to decide
	 * whether to redraw the battery fields.
	 */
	private static String mBatteryUsable = null;
	/**
	 * Static, since each broadcast reaches a new provider object, so a click during a run is dropped.
	 */
	private static boolean isOptimizeRunning = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		LogHelper.d(TAG, "########onReceive()");
		ensureContext(context);
		if (intent != null) {
			String action = intent.getAction();
			LogHelper.d(TAG, "########onReceive() action = " + action);
			processAction(context,intent,action);
		}
        
	}
	/**
	 * If getInstance throws, the manager stays null, so both refresh actions are skipped while an
	 * optimize click still runs, because that path needs no manager.
	 */
	private void processAction(Context context,Intent intent,String action){
	    AppWidgetManager appWidgetManager = null;
        try {
            appWidgetManager = AppWidgetManager.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (WidgetAction.ACTION_MTK_REFRESH_DASHBOARD_MEMORY.equals(action)  && null != appWidgetManager) {
            handleMemoryInfos(context,appWidgetManager);
        } else if (WidgetAction.ACTION_MTK_REFRESH_DASHBOARD_BATTERY.equals(action) && null != appWidgetManager) {
            handleBattery(context,intent,appWidgetManager);
            // A battery refresh also redraws memory, so the single update pushed by
            // handleMemoryInfos carries both sets of values.
            handleMemoryInfos(context,appWidgetManager);
        } else if (WidgetAction.ACTION_MTK_CLICK_DASHBOARD_OPTIMIZE.equals(action)) {
            handleOptimizeButton(intent);
        }
	}
	private void handleOptimizeButton(Intent intent){
        // Clicks built by updateAppWidgetOptimizeButton carry this extra as true, and other
        // broadcasts fall back to the default.
        boolean enableShowToast = intent.getBooleanExtra(WidgetAction.EXTRA_KEY_OPTIONS, WidgetAction.DEFAULT_OPTION_SHOW_TOAST);
        synchronized (DashboardWidgetProvider.class) {
            // A click that arrives while a run is active is ignored, and
            // OptimizeTask.onPostExecute clears the flag again.
            if(!isOptimizeRunning){
                isOptimizeRunning = true;
                optimize(enableShowToast);
            }
        }
    }
	private void handleBattery(Context context,Intent intent,AppWidgetManager appWidgetManager){
	    ensureRemoteViews(context);
	    int batteryLevel = intent.getIntExtra(WidgetAction.EXTRA_KEY_BATTERY_LEVEL, WidgetAction.DEFAULT_BATTERY_LEVEL);
	    LogHelper.e(TAG, "original mBatteryLevel = "+ mBatteryLevel);
        ConfigureManager manager = ConfigureManager.getInstance(context);
	    // A nonzero level from the intent is saved to the configuration; otherwise the last saved
	    // level is read back, which is what a retry broadcast that carries no level extra relies
	    // on.
	    if(batteryLevel != 0){
           mBatteryLevel = batteryLevel;
           manager.setLastWidgetBatteryLevel(mBatteryLevel);
	    }else{
	       mBatteryLevel = manager.getLastWidgetBatteryLevel();
	    }
	    // Still zero means no level has been stored yet. The same action is rebroadcast once without
	    // a level extra, so the next pass again falls back to the stored value. The retry carries
	    // keyOptions, and a retry is not sent again.
	    if (mBatteryLevel == 0){
	        if (!intent.hasExtra(WidgetAction.EXTRA_KEY_OPTIONS)) {
	            Intent retryIntent = new Intent(WidgetAction.ACTION_MTK_REFRESH_DASHBOARD_BATTERY).putExtra(WidgetAction.EXTRA_KEY_OPTIONS, true);
	            mContext.sendBroadcast(retryIntent);
	        }
	        LogHelper.e(TAG, "NOT available battery level retry again");
	    }else {
	        // For a level of 57, the resource string is formatted with "57%".
	        mBatteryUsable = context.getString(R.string.widget_used_battery, mBatteryLevel+"%");
	        LogHelper.e(TAG, "mBatteryLevel = "+ mBatteryLevel);
	        updateAppWidgetBatteryInfo(mRemoteViews);
	        updateRemoteViews(context, appWidgetManager, mRemoteViews);
	    }
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		LogHelper.d(TAG, "########onUpdate()");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The notification schedule is started on each update as well as in onEnabled.
		ScheduleManager.getInstance(context).startNotificationSchedule();
		ensureContext(context);
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			// The body runs once per widget ID, although each call already updates every instance
			// through the component name.
			handleMemoryInfos(context, appWidgetManager);
		}
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		LogHelper.d(TAG, "########onDeleted()");
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		LogHelper.d(TAG, "########onEnabled()");
		super.onEnabled(context);
		ScheduleManager.getInstance(context).startNotificationSchedule();
	}

	@Override
	public void onDisabled(Context context) {
		LogHelper.d(TAG, "########onDisabled()");
		super.onDisabled(context);
	}



	/**
	 * refreshMemoryData has to run before the memory fields are set so that the text and percent
	 * are current, and it reads mContext, so ensureContext must have run first.
	 */
	private void handleMemoryInfos(Context context, AppWidgetManager appWidgetManager) {
	    ensureRemoteViews(context);
	
	    refreshMemoryData();
	    //update memory info
	    updateAppWidgetMemoryInfo(mRemoteViews);
	    //update running app count
	    updateAppWidgetRunningAppCount(context, mRemoteViews);
	    //update optimize button
	    updateAppWidgetOptimizeButton(context, mRemoteViews);
	    // The update replaces the widget's views, so the last battery values go with it.
	    if (mBatteryUsable != null) {
	        updateAppWidgetBatteryInfo(mRemoteViews);
	    }
	
	    updateRemoteViews(context, appWidgetManager, mRemoteViews);
	}

	private void updateAppWidgetOptimizeButton(Context context, RemoteViews updateViews) {
	    Intent intentClick = new Intent(WidgetAction.ACTION_MTK_CLICK_DASHBOARD_OPTIMIZE).putExtra(WidgetAction.EXTRA_KEY_OPTIONS, true);
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action and
	    // replaces its extras instead of creating a new one.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
	    updateViews.setOnClickPendingIntent(R.id.WidgetDashboardOptimizeButton, pendingIntent);
	}

	private void updateAppWidgetMemoryInfo(RemoteViews updateViews) {
	    updateViews.setTextViewText(R.id.WidgetMemoryUsageTextView, mMemoryUsed);
	    updateViews.setProgressBar(R.id.WidgetMemoryProgressBar, 100, mMemoryPercent, false);
	}

	private void updateAppWidgetRunningAppCount(Context context, RemoteViews updateViews) {
	    // The count comes from the same memory strategy list that OptimizeTask hands to
	    // manualKillTasks.
	    AbstractStrategy memoryStrategy = StrategyFactory.getStrategy(context,StrategyFactory.Stragety.MEMORY_STRATEGY);
	    List<TaskInfo> runningTaskList = memoryStrategy.getRunningApps();
	    int runningAppsCount = runningTaskList.size();
	    updateViews.setTextViewText(R.id.WidgetRuningAppTextView,context.getString(R.string.widget_running_app, runningAppsCount));
	}

	private void updateAppWidgetBatteryInfo(RemoteViews updateViews) {
	      updateViews.setTextViewText(R.id.WidgetBatteryUsageTextView,mBatteryUsable);
	      updateViews.setProgressBar(R.id.WidgetBatteryProgressBar, 100, mBatteryLevel, false);
	}
	private void updateRemoteViews(Context context, AppWidgetManager appWidgetManager, RemoteViews updateViews) {
	    // The component name addresses every widget instance of this provider class, not a single
	    // widget ID.
	    ComponentName appWidgetComponentName = new ComponentName(context.getPackageName(), DashboardWidgetProvider.class.getName());
	    appWidgetManager.updateAppWidget(appWidgetComponentName, updateViews);
	}

	private void ensureContext(Context context) {
		if (mContext == null) {
			mContext = context;
		}
	}

	private void ensureRemoteViews(Context context) {
		if (mRemoteViews == null) {
			// A RemoteViews is created once per provider object, and later calls add their
			// settings to the same object.
			mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_mtk_widget_dashboard);
		}
	}

	private void optimize(boolean enableShowToast) {
		OptimizeTask optimizeTask = new OptimizeTask(enableShowToast);
		optimizeTask.execute();
	}

	/**
	 * onPreExecute samples used memory on the main thread, doInBackground kills the apps the
	 * memory strategy reports as running, and onPostExecute works out what was freed, shows it,
	 * clears the running flag, restarts the schedule and records statistics.
	 */
	private class OptimizeTask extends AsyncTask<Void, Void, List<TaskInfo>> {
	    private boolean isShowToastEnable = true;
	    public OptimizeTask(boolean enableShowToast){
	        this.isShowToastEnable = enableShowToast; 
	    }
	    @Override
		protected void onPreExecute() {
	        SystemManager manager = SystemManager.getInstance(mContext);
	        mPreUsedMemory = manager.getUsedMemory();
		}

		@Override
		protected List<TaskInfo> doInBackground(Void... params) {
		    AbstractStrategy memoryStrategy = StrategyFactory.getStrategy(mContext,StrategyFactory.Stragety.MEMORY_STRATEGY);
		    SystemManager systemManager = SystemManager.getInstance(mContext);
		    return systemManager.manualKillTasks(memoryStrategy.getRunningApps());
		   
		}

		@Override
		protected void onPostExecute(List<TaskInfo> terminateTasks) {
		    Context context = mContext;
		    SystemManager manager = SystemManager.getInstance(context);
		    long curUsedMemory = manager.getUsedMemory();
		    // A rise in used memory while tasks were being killed counts as nothing freed.
		    long releasedMemory = Math.max(0, mPreUsedMemory - curUsedMemory);
		    int terminateCount = terminateTasks.size();
		    
		    // When nothing was killed, any drop in memory is not credited: with 900 MB before and
		    // 850 MB after, three kills report 50 MB, but zero kills report 0.
		    if(terminateCount == 0){
		        releasedMemory = 0L;
		    }
		    if(isShowToastEnable){
		        ToastUtil.showToast(context, context.getString(
                        R.string.optimize_result, terminateCount, Formater.formatFileSize(releasedMemory)));
		    }
	        
			// The flag is cleared before statistics are recorded, so a new click can start a run
			// from this point on.
			synchronized (DashboardWidgetProvider.class) {
				isOptimizeRunning = false;
			}
			ScheduleManager.getInstance(context).startNotificationSchedule();
			
	        StatisticsManager.recordStaticsItem(context,terminateTasks,releasedMemory,KillReason.REASON_CONTENT_USR_CLICK);
		}

	}

	private void refreshMemoryData() {
	    SystemManager manager = SystemManager.getInstance(mContext);
	    String usedMemoryText = manager.getUsedMemoryText();
	    String totalMemoryText = manager.getTotalMemoryText();
	    long usedMemory = manager.getUsedMemory();
	    long totalMemory = manager.getTotalMemory();
	
	    // The used and total texts are joined as "used/total" and inserted into the resource
	    // string.
	    mMemoryUsed = mContext.getString(R.string.used_memory, usedMemoryText + "/" + totalMemoryText);
	
	    float percent = (float) usedMemory / (float) totalMemory;
	    // The cast truncates: 2.0 GB used of 3.0 GB gives 0.666… and a progress of 66.
	    mMemoryPercent = (int) (percent * 100);
	}
}
