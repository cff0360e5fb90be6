/*
 * Listens for package install and removal broadcasts and skips any flagged as replacing, so app
 * updates are ignored. A fresh install is reported as a promotion result only if a click on that
 * package was recorded earlier and has not timed out. The click record is dropped in both cases. A
 * real removal clears that package's saved statistics.
 */
package com.task.killer.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.utils.LogHelper;
import com.task.killer.manage.StatisticsManager;
import com.task.killer.utils.GoogleTrackerHelper;

public class AppTrackReceiver extends BroadcastReceiver {

    /**
     * Event label, e.g. "com.example.app" becomes "com.example.app_click_installed".
     */
    private static final String FORMAT_PACKAGE_CLICK_INSTALLED = "%s_click_installed";

    @SuppressWarnings("unused")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            Uri uri = intent.getData();
            // In a package: URI the scheme-specific part is the bare package name.
            String pkgName = uri.getSchemeSpecificPart();
            boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!isUpdate) {
                handleRemove(context, pkgName);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Uri uri = intent.getData();
            String pkgName = uri.getSchemeSpecificPart();
            boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!isUpdate) {
                handleGoogleTrackInstall(context, pkgName);
            }
        }
    }

    private void handleGoogleTrackInstall(Context context, String pkgName) {
        LogHelper.d("GoogleAnalyticsTracker", "pkgName=" + pkgName);
        // Without a stored click record nothing is tracked and nothing is removed.
        if (GoogleTrackerHelper.containsPackageClickRecord(context, pkgName)) {
            if (!GoogleTrackerHelper.isClickEventOverTime(context, pkgName)) {
                LogHelper.d("GoogleAnalyticsTracker",
                        new StringBuilder(String.valueOf(pkgName)).append(" installed").toString());
                // One package has its own tracking call, which takes the action enum; every other
                // package passes the action as a string.
                if ("com.easy.battery.saver".equals(pkgName)) {
                    GoogleTrackerHelper.trackClickOnBatterySaver(context,
                            GoogleTrackerHelper.Action.Promotion_result, String.format(
                                    FORMAT_PACKAGE_CLICK_INSTALLED, pkgName), 1);// use constants for action
                } else {
                    GoogleTrackerHelper.trackClickOnToolApp(context,
                            GoogleTrackerHelper.Action.Promotion_result.toString(),
                            String.format(FORMAT_PACKAGE_CLICK_INSTALLED, pkgName), 1);// use constants for action
                }
            }
            // Runs for timed-out records too, so each click record is counted for at most one
            // install.
            GoogleTrackerHelper.removePackageClickEvent(context, pkgName);
        }

    }

    /**
     * Protected, so a subclass can change what a real removal does.
     */
    protected void handleRemove(Context context, String pkgName) {
        StatisticsManager.removeAppStatisticsItems(context, pkgName);
    }
}
