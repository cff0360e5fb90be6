/*
 * Lets the analytics receiver handle the install-referrer broadcast first, then logs and records
 * an App_Install event with the package name, the version name and an empty label.
 */
package com.task.killer.core;

import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.google.utils.LogHelper;
import com.task.killer.utils.GoogleTrackerHelper;

public class TaskKillerInstallTracker extends AnalyticsReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        LogHelper.d("GoogleAnalyticsTracker", "Task Killer receive install reference from market");
        GoogleTrackerHelper.trackEventForInstall(context, context.getPackageName(), BaseActivity.getVersionName(context), GoogleTrackerHelper.Action.App_Install, "", GoogleTrackerHelper.Success);
    }
}
