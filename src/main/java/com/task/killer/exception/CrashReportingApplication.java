/*
 * Subclasses supply a report address and the dialog resources; onCreate installs a default
 * uncaught-exception handler that turns the throwable into stack-trace text, starts
 * CrashReportActivity with it, and then passes the throwable on to the handler installed before.
 */
package com.task.killer.exception;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Offers a crash report by mail: an uncaught exception opens CrashReportActivity with the stack
 * trace before the handler that was in place takes the throwable.
 */
public abstract class CrashReportingApplication extends Application {

	public abstract String getReportEmail();

	public abstract Bundle getCrashResources();

	@Override
	public void onCreate() {
		super.onCreate();
		// Captured before the replacement so the crash still reaches it; when there was none, this
		// handler ends right after starting the activity.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				StringWriter trace = new StringWriter();
				throwable.printStackTrace(new PrintWriter(trace));
				Intent intent = new Intent(CrashReportingApplication.this, CrashReportActivity.class);
				// Needed because the activity is started from the application context, which has
				// no task of its own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(CrashReportActivity.EXTRA_STACK_TRACE, trace.toString());
				startActivity(intent);
				if (previous != null) {
					previous.uncaughtException(thread, throwable);
				}
			}
		});
	}

	public boolean isDebuggable() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
