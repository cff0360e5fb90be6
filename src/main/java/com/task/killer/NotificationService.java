/*
 * Runs one refresh per start and then stops: it reads the battery level and status from the last
 * sticky battery broadcast, hands them to SystemManager's memory notification, and broadcasts the
 * same level to the dashboard widget.
 */
package com.task.killer;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import com.task.killer.manage.SystemManager;
import com.task.killer.widget.action.WidgetAction;

/**
 * Started by the notification alarm: refreshes the ongoing memory and battery notification and
 * the dashboard widget.
 */
public class NotificationService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null receiver registers nothing; the call only returns the current sticky
		// ACTION_BATTERY_CHANGED intent, or null if none has been sent, in which case the defaults
		// above are used.
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = WidgetAction.DEFAULT_BATTERY_LEVEL;
		int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
		if (battery != null) {
			level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, level);
			status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, status);
		}
		SystemManager.getInstance(getApplicationContext()).showMemoryNotification(level, status);

		Intent refresh = new Intent(WidgetAction.ACTION_MTK_REFRESH_DASHBOARD_BATTERY);
		refresh.putExtra(WidgetAction.EXTRA_KEY_BATTERY_LEVEL, level);
		sendBroadcast(refresh);
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
