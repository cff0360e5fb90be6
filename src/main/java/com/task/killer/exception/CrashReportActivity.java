/*
 * Builds a dialog from the labels and icon the application supplies and, on Report, opens a mail
 * chooser addressed to getReportEmail() with the stack trace from the starting intent appended to
 * the body; either button finishes the activity, and the dialog cannot be cancelled any other way.
 */
package com.task.killer.exception;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the crash dialog from CrashReportingApplication.getCrashResources() and mails the report.
 */
public class CrashReportActivity extends Activity {
	public static final String EXTRA_STACK_TRACE = "stack_trace";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final CrashReportingApplication application = (CrashReportingApplication) getApplication();
		// The bundle must hold the RES_ string keys used below and RES_DIALOG_ICON as an int; a
		// missing int key reads as 0.
		final Bundle res = application.getCrashResources();
		// If the intent lacks the extra this is null and the mail body ends with the text null.
		final String trace = getIntent().getStringExtra(EXTRA_STACK_TRACE);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(res.getString("RES_DIALOG_TITLE"))
				.setMessage(res.getString("RES_DIALOG_TEXT"))
				.setIcon(res.getInt("RES_DIALOG_ICON"))
				.setPositiveButton(res.getString("RES_BUTTON_REPORT"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent mail = new Intent(Intent.ACTION_SEND);
						// The rfc822 type limits the chooser to apps that handle mail.
						mail.setType("message/rfc822");
						mail.putExtra(Intent.EXTRA_EMAIL, new String[] { application.getReportEmail() });
						mail.putExtra(Intent.EXTRA_SUBJECT, res.getString("RES_EMAIL_SUBJECT"));
						mail.putExtra(Intent.EXTRA_TEXT, res.getString("RES_EMAIL_TEXT") + "\n\n" + trace);
						startActivity(Intent.createChooser(mail, res.getString("RES_BUTTON_REPORT")));
						finish();
					}
				})
				.setNegativeButton(res.getString("RES_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.create();
		dialog.show();
	}
}
