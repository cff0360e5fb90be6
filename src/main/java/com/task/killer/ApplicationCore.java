/*
 * Sets up the plugin center, the statistics start date, the data provider, tracking and logging
 * when the process starts. It then notifies the ads center. It gives the crash-reporting base
 * class a report address and the texts for its dialog and email. Its static quit method shuts down
 * the notification schedule, three services and every activity tracked by BaseActivity.
 */
package com.task.killer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.easy.platform.EasyPluginCenter;
import com.google.utils.LogHelper;
import com.taldatec.task.killer.R;
import com.task.killer.ads.PSSCenter;
import com.task.killer.core.BaseActivity;
import com.task.killer.database.DataProvider;
import com.task.killer.exception.CrashReportingApplication;
import com.task.killer.manage.ScheduleManager;
import com.task.killer.manage.StatisticsManager;
import com.task.killer.manage.TrackManager;
import com.task.killer.utils.GoogleTrackerHelper;

public class ApplicationCore extends CrashReportingApplication {
	
	@Override
	public void onCreate() {
		super.onCreate();	
		
		// Application.onCreate runs before any activity's onCreate, so the singleton that
		// MainActivity fetches with getInstance is initialized here first.
		EasyPluginCenter.init(this);
		
		StatisticsManager.initServiceStartDate(this);
		DataProvider.init(getApplicationContext());
		// Tracking, logging and the Google tracker are all switched by the same isDebuggable()
		// flag.
		TrackManager.getInstance().enableTrack(isDebuggable());
		
		// An exception from LogHelper.setDebug is printed and swallowed, so the tracker and
		// ads-center setup below still run.
		try{
			LogHelper.setDebug(isDebuggable());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		GoogleTrackerHelper.init(getApplicationContext(), isDebuggable());
		PSSCenter.onAppCreate(this);
	}
	
	@Override
	public String getReportEmail() {
		String result = "";
		try{
			result = getString(R.string.report_email);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(TextUtils.isEmpty(result)){
			result = "crash-reports@mail.example";
		}
		
		return result;
	}
	
	@Override
	public Bundle getCrashResources() {
		final Bundle result = new Bundle();
		// The subject is formatted with the app name and a "v"-prefixed version name; a version
		// name of 1.2 yields "v1.2".
		result.putString("RES_EMAIL_SUBJECT", getString(R.string.crash_report_email_subject, BaseActivity.getAppName(this, getPackageName()), "v"+BaseActivity.getVersionName(this)));
		result.putString("RES_EMAIL_TEXT", getString(R.string.crash_report_email_text));
		result.putString("RES_DIALOG_TITLE", getString(R.string.crash_report_dialog_title));
		result.putString("RES_DIALOG_TEXT", getString(R.string.crash_report_dialog_text));
		result.putString("RES_BUTTON_REPORT", getString(R.string.crash_report_btn_report));
		result.putString("RES_BUTTON_CANCEL", getString(R.string.crash_report_btn_exit));
		result.putString("RES_BUTTON_RESTART", "");
		result.putInt("RES_DIALOG_ICON", R.drawable.icon);
		return result;
	}
	
	/**
	 * Stops the notification schedule first, then stops three services by explicit intent, and
	 * finally closes all activities through BaseActivity.
	 */
	public static void quit(Context context){
		ScheduleManager.getInstance(context).stopNotificationSchedule();
		Intent intent = new Intent(context, AutoKillService.class);
		context.stopService(intent);
		intent = new Intent(context, NoneSerive.class);
		context.stopService(intent);
		intent = new Intent(context, NotificationService.class);
		context.stopService(intent);
		BaseActivity.quitAllActivies();
	}
}
