/*
 * Starts scheduled work when the device finishes booting or the user unlocks it, based on flags
 * read from ConfigureManager, and starts ShakeService on unlock.
 */
package com.task.killer.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.task.killer.ShakeService;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.ScheduleManager;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    ConfigureManager manager = ConfigureManager.getInstance(context);
    ScheduleManager scheduleManager = ScheduleManager.getInstance(context);
    // After boot, nothing is scheduled unless auto-start is enabled. Each schedule is then also
    // gated by its own flag.
    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      if (manager.isAutoStartEnable()) {
        if (manager.isShowNotificationEnable()) {
          scheduleManager.startNotificationSchedule();
        }
        if (manager.isAutoKillEnable()) {
          scheduleManager.startAutoKillSchedule();
        }
      }
    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
      if (manager.isShowNotificationEnable()) {
        scheduleManager.startNotificationSchedule();
      }
      if (manager.isAutoKillEnable()) {
        scheduleManager.startAutoKillSchedule();
      }
      if (manager.isShakeOptimizeEnable() && manager.hasSetShakeSpeed()) {
        ShakeService.startService(context);
      }
    }
  }
}
