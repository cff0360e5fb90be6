/*
 * Shows the settings screen: each resume reads every saved option from ConfigureManager into its
 * preference, and each click or list change writes the option back and starts or stops the
 * matching schedule or ShakeService. onCreate must find the preferences and attach listeners
 * before onResume fills in their values. Turning on auto-kill or shake optimize while the other is
 * checked opens a dialog asking whether to turn the other off. Shake speed calibration runs on
 * mSampleHandler messages: show the dialog, start sampling, store the speed at time-up, and let
 * dialog dismissal restart ShakeService when allowed.
 */
package com.task.killer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taldatec.task.killer.R;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.ScheduleManager;
import com.task.killer.utils.AccelerometerManager;
import com.task.killer.utils.ToastUtil;

public class SettingActivity extends PreferenceActivity  implements Preference.OnPreferenceClickListener, 
																	Preference.OnPreferenceChangeListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener{
	
	
	protected int mBatteryLevel;
	
	private CheckBoxPreference autoStartPref;  //auto start checkbox;
	private CheckBoxPreference showNotificationPref;  //show notification checkbox;
	private CheckBoxPreference ignoreServicePref;	//ignore service checkbox;
	private ListPreference mAutoKillUpperLimit;
	private ListPreference mAutoKillFrequencyPref;
	private CheckBoxPreference mAutoKillEnablePref;
	private CheckBoxPreference mAutoKillToastPref;
	private CheckBoxPreference mShakeOptimizePref;
	private Preference mShakeSpeedPref;
	
	/**
	 * The ignore-service value as of the last resume; onBackPressed compares mCurFlag against it
	 * to pick the result code.
	 */
	private boolean mOriginalFlag = false;
	private boolean mCurFlag = false;
	/**
	 * These three refer to the sampling dialog shown most recently; showSampleAlertDialog replaces
	 * them each time, so handler messages always act on the newest dialog.
	 */
	private Button mStartSampleButton = null;
	private LinearLayout mSampleErrorLayout = null;
	private AlertDialog mSampleAlertDialog = null;
	
	/**
	 * Message codes for mSampleHandler, chained so they run 1 to 5 with no repeats.
	 */
	private final int MSG_SHOW_SAMPLE_DIALOG = 1;
	private final int MSG_HIDE_SAMPLE_DIALOG = 2;
	private final int MSG_START_SAMPLE = MSG_HIDE_SAMPLE_DIALOG + 1;
	private final int MSG_TIME_UP = MSG_START_SAMPLE + 1;
	private final int MSG_SAMPLE_AGAIN = MSG_TIME_UP + 1;
	/**
	 * Sampling window in milliseconds: MSG_TIME_UP arrives 5 seconds after the start button is
	 * tapped.
	 */
	private final long SAMPLE_DURATION = 5000;
	
	/**
	 * Which option the user is turning on; the tip dialog's button listeners capture it.
	 */
	private final int USR_OPEN_AUTO_OPTIMIZE = 1;
	private final int USR_OPEN_SHAKE_OPTIMIZE = 2;
	
	
	/**
	 * Created when the activity is constructed, so messages are handled on that thread and can
	 * touch the dialog views directly.
	 */
	private final Handler mSampleHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_SAMPLE_DIALOG:
				mSampleAlertDialog = showSampleAlertDialog();
				// Stopping ShakeService makes its onDestroy stop its own accelerometer listening
				// during calibration; onDismiss starts it again if shake optimize is on and a
				// speed is saved.
				ShakeService.stopService(getBaseContext());
				break;
			case MSG_HIDE_SAMPLE_DIALOG:
				// Assumes MSG_SHOW_SAMPLE_DIALOG was handled earlier, so the field points at a
				// dialog.
				mSampleAlertDialog.dismiss();
				break;
			case MSG_START_SAMPLE:
				// The button is disabled while sampling so it can't be started twice; the test
				// speed is read later through getTestSpeed rather than a listener.
				mStartSampleButton.setText(R.string.shake_sample);
				mStartSampleButton.setEnabled(false);
				AccelerometerManager.startTestListening(getBaseContext(), null);
				break;
			case MSG_TIME_UP:
				handleSampleTimeUp();
				break;
			case MSG_SAMPLE_AGAIN:
				// Reverses what a failed time-up did, so the user can tap start again.
				mSampleErrorLayout.setVisibility(View.GONE);
				mStartSampleButton.setEnabled(true);
				mStartSampleButton.setText(R.string.shake_start);
				mStartSampleButton.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
		// On success, the dialog is hidden, and its dismissal runs onDismiss. On failure, it stays
		// open with the error layout and the try-again button. Either way listening stops and a
		// speed is saved.
		private void handleSampleTimeUp() {
			ConfigureManager configureManager = ConfigureManager.getInstance(getBaseContext());
			float sampleResult = AccelerometerManager.getTestSpeed();
			String toastString;
			
			// A reading below SPEED_MIN counts as a failed sample. The saved speed is kept, or
			// SPEED_MIN is used if none was saved. Example: reading 1.8 with nothing saved stores 3.
			if(sampleResult < AccelerometerManager.SPEED_MIN){
				if(configureManager.hasSetShakeSpeed()){
					sampleResult = configureManager.getShakeSpeed();
				}else{
					sampleResult = AccelerometerManager.SPEED_MIN;
				}
				
				mSampleErrorLayout.setVisibility(View.VISIBLE);
				mStartSampleButton.setVisibility(View.GONE);
				toastString = getString(R.string.shake_toast_failed);
				
			}else{
				// Queued rather than dismissed here, so the dismissal and its onDismiss run after
				// this method has saved the speed.
				sendEmptyMessage(MSG_HIDE_SAMPLE_DIALOG);
				toastString = getString(R.string.shake_toast_success);
			}
			
			AccelerometerManager.stopTestListening();
			configureManager.setShakeSpeed(sampleResult);
			ToastUtil.showToast(getBaseContext(), toastString);
			
		}
		
	};
	
	/**
	 * The XML must be loaded before initContentView, whose findPreference calls look up
	 * preferences from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_preference);
		
		initContentView();
	}

	@Override
	protected void onResume() {
		// Values are read again on each resume, so changes made while away, such as onCancel
		// turning shake optimize off, show up.
		initPrefs();
		super.onResume();
	}
	
	
	/**
	 * Only sets values on preferences that initContentView already found; it must not run before
	 * onCreate.
	 */
	private void initPrefs() {
		initStartUpPref();		//init start up.
		initViewPref();			//init view setting.
		initIgnoreListPref();	//init ignore list.
		initAutoKillPref();
		initShakeOptimizePref();
	}
	
	/**
	 * Runs once: finds each preference by its key string and registers this activity as its click
	 * or change listener.
	 */
	private void initContentView() {
		initStartupPrefCategory();
		initNotificationPrefCategory();
		initIgnorePrefCategory();

		initAutoKillPrefCategory();
		initShakeOptimizeCategory();
	}
	
    private void initShakeOptimizePref() {
    	ConfigureManager configureManager = ConfigureManager.getInstance(getBaseContext());
		mShakeOptimizePref.setChecked(configureManager.isShakeOptimizeEnable());		
	}

	private void initStartUpPref() {
		autoStartPref.setChecked(ConfigureManager.getInstance(getBaseContext())
				.isAutoStartEnable());
	}

	private void initViewPref() {
		showNotificationPref.setChecked(ConfigureManager.getInstance(getBaseContext())
					.isShowNotificationEnable());
	}

	private void initIgnoreListPref() {
		
		mOriginalFlag = ConfigureManager.getInstance(getBaseContext())
		.isIgnoreServiceFrontApp();
		// Resetting both flags means onBackPressed reports only changes made since this resume.
		mCurFlag = mOriginalFlag;
		ignoreServicePref.setChecked(mOriginalFlag);
	}

	private void initAutoKillPref(){
		ConfigureManager manager = ConfigureManager.getInstance(getBaseContext());
		boolean enableAutoKill =  manager.isAutoKillEnable();
		
		mAutoKillEnablePref.setChecked(enableAutoKill);
		
		// The limit and frequency lists can be used only while auto-kill is on.
		mAutoKillUpperLimit.setEnabled(enableAutoKill);
		mAutoKillUpperLimit.setValue(String.valueOf(manager.getAutoKillUpperLimit()));
		mAutoKillFrequencyPref.setEnabled(enableAutoKill);
		// The interval is stored in milliseconds but the list holds minutes. Example: 1800000 / 60
		// / 1000 gives "30". Integer division drops any leftover seconds.
		mAutoKillFrequencyPref.setValue(String.valueOf(manager.getAutoKillInterval() / 60 / 1000));
		mAutoKillToastPref.setChecked(manager.isAutokillToastEnable());
	}
	
	private void initStartupPrefCategory() {
		autoStartPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_auto_start));
		autoStartPref.setOnPreferenceClickListener(this);
	}

	private void initNotificationPrefCategory() {
		showNotificationPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_show_notification));
		showNotificationPref.setOnPreferenceClickListener(this);
	}
	
	private void initIgnorePrefCategory() {
		PreferenceScreen ignoreListPref = (PreferenceScreen) findPreference(getString(R.string.pref_key_ignore_list));
		// No click listener is needed here; the platform starts this intent when the screen entry
		// is tapped.
		Intent intent = new Intent(this, IgnoreListActivity.class);
		ignoreListPref.setIntent(intent);
		
		ignoreServicePref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_ignore_service));
		ignoreServicePref.setOnPreferenceClickListener(this);
		
	}
	
	private void initAutoKillPrefCategory(){
		mAutoKillEnablePref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_auto_kill));
		mAutoKillEnablePref.setOnPreferenceClickListener(this);
		
		mAutoKillUpperLimit = (ListPreference) findPreference(getString(R.string.pref_key_auto_kill_upper));
		mAutoKillUpperLimit.setOnPreferenceChangeListener(this);
		
		mAutoKillFrequencyPref = (ListPreference) findPreference(getString(R.string.pref_key_auto_kill_frequency));
		mAutoKillFrequencyPref.setOnPreferenceChangeListener(this);
		
		mAutoKillToastPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_auto_kill_toast));
		mAutoKillToastPref.setOnPreferenceClickListener(this);
	}

	private void initShakeOptimizeCategory() {
		mShakeOptimizePref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_shake_optimize));
		mShakeOptimizePref.setOnPreferenceClickListener(this);
		
		mShakeSpeedPref = findPreference(getString(R.string.pref_key_shake_speed));
		mShakeSpeedPref.setOnPreferenceClickListener(this);
		
	}
	
	/**
	 * Returns RESULT_OK only if the ignore-service option differs from its value at the last
	 * resume; turning it off and on again gives RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		if (mCurFlag != mOriginalFlag) {
			// The ignore service setting changed.
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		super.onBackPressed();
	}
	
	
	/**
	 * List values arrive as strings and are parsed with Integer.parseInt, so each entry value must
	 * be a number. Returning true lets the ListPreference keep the new value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		String key = preference.getKey();
		
		if(key.equals(getString(R.string.pref_key_auto_kill_upper))){
			
			String percentVlaue = (String)newValue;
			ConfigureManager.getInstance(getBaseContext()).setAutoKillUpperLimit(Integer.parseInt(percentVlaue));
			
		}else if(key.equals(getString(R.string.pref_key_auto_kill_frequency))){
			
			String value = (String)newValue;
			// Example: "15" becomes 15 * 60 * 1000 = 900000 ms. The schedule is restarted so the
			// new interval applies at once. The list is disabled while auto-kill is off, so this
			// runs only while it is on.
			ConfigureManager.getInstance(getBaseContext()).setAutoKillInterval(Integer.parseInt(value) * 60 * 1000);
			ScheduleManager.getInstance(getBaseContext()).startAutoKillSchedule();
			
		}
		
		return true;
	}	
	
	

	/**
	 * A CheckBoxPreference toggles itself before this listener runs, so isChecked already gives
	 * the new state.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		String key = preference.getKey();
		
		if(key.equals(getString(R.string.pref_key_auto_start))){
			
			ConfigureManager.getInstance(getBaseContext()).setAutoStartEnable(autoStartPref.isChecked());
			
		}else if(key.equals(getString(R.string.pref_key_show_notification))){
			
			ConfigureManager.getInstance(getBaseContext()).setShowNotificationEnable(showNotificationPref.isChecked());
			if (showNotificationPref.isChecked()) {
				ScheduleManager.getInstance(getBaseContext()).startNotificationSchedule();
			}else{
				ScheduleManager.getInstance(getBaseContext()).stopNotificationSchedule();
			}
			
		}else if(key.equals(getString(R.string.pref_key_ignore_service))){
			
			mCurFlag = ignoreServicePref.isChecked();
			ConfigureManager.getInstance(getBaseContext()).setIgnoreServiceFrontApp(mCurFlag);
			
		}else if(key.equals(getString(R.string.pref_key_enable_auto_kill))){
			
			// A conflict can arise only when turning an option on; turning it off is saved
			// directly.
			if(mAutoKillEnablePref.isChecked()){
				handlerOptimize(USR_OPEN_AUTO_OPTIMIZE);
			} else {
				
				normalClickAutoOptimizeCheckBox();
			}
			
		}else if(key.equals(getString(R.string.pref_key_enable_auto_kill_toast))){
			
			boolean enable = mAutoKillToastPref.isChecked();
			ConfigureManager.getInstance(getBaseContext()).setAutoKillToastEnable(enable);
			
		}else if(key.equals(getString(R.string.pref_key_shake_optimize))){
			
			if(mShakeOptimizePref.isChecked()){
				handlerOptimize(USR_OPEN_SHAKE_OPTIMIZE);
			} else {
			
				normalClickShakeOptimizeCheckBox();
			}
			
		}else if(key.equals(getString(R.string.pref_key_shake_speed))) {
			// Start shake speed sampling
			mSampleHandler.sendEmptyMessage(MSG_SHOW_SAMPLE_DIALOG);
		}
		
		
		
		
		return true;
	}
	
	/**
	 * Removing any pending time-up first keeps at most one MSG_TIME_UP queued and starts the 5
	 * second window from this tap; onDismiss relies on that message to tell that sampling is in
	 * progress.
	 */
	private void startSampleAction(){
		
		mSampleHandler.sendEmptyMessage(MSG_START_SAMPLE);
		mSampleHandler.removeMessages(MSG_TIME_UP);
		mSampleHandler.sendEmptyMessageDelayed(MSG_TIME_UP, SAMPLE_DURATION);
		
	}
	
	/**
	 * Views are inflated again for each dialog, so the error layout and start button are reset
	 * here. The cancel button cancels, so onCancel runs for it as for the Back key.
	 */
	private AlertDialog showSampleAlertDialog() {
		
		View parentView = LayoutInflater.from(this).inflate(R.layout.layout_shake_dialog, null);
		
		// Error Layout
		mSampleErrorLayout = (LinearLayout)parentView.findViewById(R.id.SampleErrorLayout);
		mSampleErrorLayout.setVisibility(View.GONE);
		
		// Start Button
		mStartSampleButton = (Button)parentView.findViewById(R.id.StartButton);
		mStartSampleButton.setVisibility(View.VISIBLE);
		mStartSampleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSampleAction();
			}
		});

		// Try Button
		Button sampleAgainButton = (Button)parentView.findViewById(R.id.TryAgainSampleButton);
		sampleAgainButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSampleHandler.sendEmptyMessage(MSG_SAMPLE_AGAIN);
			}
		});
		
		// Cancel Button
		Button cancelSampleButton = (Button)parentView.findViewById(R.id.CancelSampleButton);
		cancelSampleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel() rather than dismiss(), so onCancel runs before onDismiss.
				mSampleAlertDialog.cancel();
			}
		});
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.shake_title);
		builder.setView(parentView);
		
		AlertDialog dialog = builder.show();
		// Both listeners are this activity, so every dismissal, success included, goes through
		// onDismiss and may restart ShakeService.
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);
		
		return dialog;
		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// stop a running sample & its time up msg, then start shakeService if enabled and speed set
		if (mSampleHandler.hasMessages(MSG_TIME_UP)) {
			AccelerometerManager.stopTestListening();
		}
		mSampleHandler.removeMessages(MSG_TIME_UP);
		
		ConfigureManager manager = ConfigureManager.getInstance(getBaseContext());
		if(manager.isShakeOptimizeEnable() && manager.hasSetShakeSpeed()){
			ShakeService.startService(getBaseContext());
		}
	}

	/**
	 * For a cancelled dialog this runs before onDismiss. If no speed was ever saved, shake
	 * optimize is turned off here, so onDismiss does not start ShakeService without a speed.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		ConfigureManager configureManager = ConfigureManager.getInstance(getBaseContext());
		if(!configureManager.hasSetShakeSpeed()){
			ToastUtil.showToast(getBaseContext(), R.string.shake_toast_did_not_set_sensitivity);
			configureManager.setShakeOptimizeEnable(false);
			mShakeOptimizePref.setChecked(false);
		}
	}
	
	/**
	 * Handle the user enabling one of the optimize options.
	 * 
	 * @param usrAction the option being enabled
	 */
	private void handlerOptimize(int usrAction){
		
		// Only asks when the other option is already checked; otherwise the change is applied at
		// once.
		switch (usrAction) {
		case USR_OPEN_AUTO_OPTIMIZE:
			
			 if(mShakeOptimizePref.isChecked()){
				 showEnableTipDialog(usrAction);
			} else {
				normalClickAutoOptimizeCheckBox();
			}
			
			break;
		case USR_OPEN_SHAKE_OPTIMIZE:
			if(mAutoKillEnablePref.isChecked()){
				showEnableTipDialog(usrAction);
			} else {
				normalClickShakeOptimizeCheckBox();
			}
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * The dialog can't be cancelled, so the user must pick one. Yes turns the other option off in
	 * the checkbox, the config and its service or schedule, then applies this one. No applies this
	 * one and leaves both on. Its dismissal also runs onDismiss, which may start ShakeService.
	 */
	private AlertDialog showEnableTipDialog(final int usrAction) {
		
		final ConfigureManager manager = ConfigureManager.getInstance(getBaseContext());
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.shake_title);
		builder.setMessage(R.string.enable_optimize_warning);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (usrAction) {
				case USR_OPEN_AUTO_OPTIMIZE:
					
					mShakeOptimizePref.setChecked(false);
					manager.setShakeOptimizeEnable(false);
					ShakeService.stopService(getBaseContext());
					
					normalClickAutoOptimizeCheckBox();
					
					break;
				case USR_OPEN_SHAKE_OPTIMIZE:
					
					mAutoKillEnablePref.setChecked(false);
					manager.setAutoKillEnable(false);
					ScheduleManager.getInstance(getBaseContext()).stopAutoKillSchedule();
					
					normalClickShakeOptimizeCheckBox();
					break;

				default:
					break;
				}
				
			}
		});
		
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch (usrAction) {
				case USR_OPEN_AUTO_OPTIMIZE:
					normalClickAutoOptimizeCheckBox();
					break;
				case USR_OPEN_SHAKE_OPTIMIZE:
					normalClickShakeOptimizeCheckBox();
					break;

				default:
					break;
				}
				
			}
		});
		 
		AlertDialog dialog = builder.show();
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);
		
		return dialog;
		
	}
	
	/**
	 * Saves the checkbox state, enables or disables the two dependent lists to match, and starts
	 * or stops the auto-kill schedule.
	 */
	private void normalClickAutoOptimizeCheckBox(){
		
		boolean enable =  mAutoKillEnablePref.isChecked();
		ConfigureManager.getInstance(getBaseContext()).setAutoKillEnable(enable);
		
		mAutoKillUpperLimit.setEnabled(enable);
		mAutoKillFrequencyPref.setEnabled(enable);
		
		if(enable) {
			ScheduleManager.getInstance(getBaseContext()).startAutoKillSchedule();
		}else{
			ScheduleManager.getInstance(getBaseContext()).stopAutoKillSchedule();
		}
	}
	
	private void normalClickShakeOptimizeCheckBox(){
		boolean isShakeOptimizeEnable = mShakeOptimizePref.isChecked();
		ConfigureManager manager = ConfigureManager.getInstance(getBaseContext());
		manager.setShakeOptimizeEnable(isShakeOptimizeEnable);
		
		// With no saved speed, the sampling dialog opens instead of the service; onDismiss starts
		// the service once a speed is stored, and onCancel turns the option off again if none was.
		if(isShakeOptimizeEnable){
			if(manager.hasSetShakeSpeed()){
				ShakeService.startService(getBaseContext());
			} else {
				mSampleHandler.sendEmptyMessage(MSG_SHOW_SAMPLE_DIALOG);
			}
		} else {
			ShakeService.stopService(getBaseContext());
		}
	}
}
