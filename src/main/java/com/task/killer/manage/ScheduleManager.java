/*
 * Starts and stops two repeating AlarmManager schedules: one runs NotificationService and the
 * other runs AutoKillService. Each schedule's repeat interval is read from ConfigureManager at the
 * moment its start method is called. Start and stop build matching PendingIntents through the same
 * private factory methods, which is how stop finds the alarm that start set. Stopping the
 * notification schedule also asks SystemManager to remove the memory notification.
 */
package com.task.killer.manage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.task.killer.AutoKillService;
import com.task.killer.NotificationService;

import java.lang.ref.WeakReference;

public class ScheduleManager {

	private static WeakReference<ScheduleManager> sInstanceReference;
	/**
	 * Holds the context passed to the first getInstance call for as long as this instance lives.
	 */
	private final Context mContext;

	/**
	 * First trigger is 1000 ms of elapsed time since boot, a moment already past on a running
	 * device, so the first alarm fires right away and then repeats.
	 */
	private final long TRIGGER_AT_TIME = 1000;
	private final long AUTO_KILL_TRIGGER_AT_TIME = 1000;

	private ScheduleManager(Context context) {
		mContext = context;
	}

	public synchronized static ScheduleManager getInstance(Context context) {
		ScheduleManager manager = sInstanceReference == null ? null : sInstanceReference.get();
		if (manager == null) {
			manager = new ScheduleManager(context);
			sInstanceReference = new WeakReference<ScheduleManager>(manager);
		}
		return manager;
	}

	public void startNotificationSchedule() {
		ConfigureManager configureManager = ConfigureManager.getInstance(mContext);
		long refreshInterval = configureManager.getAlarmRefreshMemoryInterval();
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent operation = generateNotificationPendingIntent();
		// ELAPSED_REALTIME does not wake the device. A changed refresh interval only takes effect
		// after this method is called again.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, TRIGGER_AT_TIME, refreshInterval, operation);
	}

	public void stopNotificationSchedule() {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(generateNotificationPendingIntent());

		SystemManager manager = SystemManager.getInstance(mContext);
		manager.cancelMemoryNotification();
	}

	public void startAutoKillSchedule() {
		ConfigureManager configureManager = ConfigureManager.getInstance(mContext);
		long refreshInterval = configureManager.getAutoKillInterval();
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent autoKillOperation = generateAutoKillPendingIntent();
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, AUTO_KILL_TRIGGER_AT_TIME, refreshInterval, autoKillOperation);
	}

	public void stopAutoKillSchedule() {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(generateAutoKillPendingIntent());
	}

	private PendingIntent generateAutoKillPendingIntent() {
		Intent intent = new Intent(mContext, AutoKillService.class);
		// Uses request code 2000, while the notification intent uses 1000, so the two schedules
		// never share a PendingIntent.
		return PendingIntent.getService(mContext, 2000, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private PendingIntent generateNotificationPendingIntent() {
		Intent intent = new Intent(mContext, NotificationService.class);
		return PendingIntent.getService(mContext, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
