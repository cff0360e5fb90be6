/*
 * Ends every start at once: it stops itself, returns START_NOT_STICKY so it is not recreated, and
 * refuses binding by returning null.
 */
package com.task.killer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by tapping an auto-kill or shake result notification; it has nothing to do.
 */
public class NoneSerive extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
