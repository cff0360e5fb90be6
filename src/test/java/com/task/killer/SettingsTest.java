/*
 * Drives SettingActivity through Robolectric and checks that each preference change reaches
 * ConfigureManager, AlarmManager, NotificationManager and the started or stopped services. start()
 * builds the screen from the values already stored, so config setters must come before it. click()
 * finds a preference's row in the ListView, clicks it and drains the main looper. choose() does
 * the same for a ListPreference, then picks an entry in its dialog by value. alarm(), toast() and
 * startedService() read back what the app scheduled, showed or started.
 */
package com.task.killer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatec.task.killer.R;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.utils.AccelerometerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 17: the settings screen, and the ConfigureManager rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private ConfigureManager config;
	private SettingActivity activity;

	@Before
	public void setUp() throws Exception {
		// Runs before the ConfigureManager instance is fetched, so the config held here is one
		// obtained after the reset.
		BackgroundSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		config = ConfigureManager.getInstance(app);
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so its preferences already
		// show the stored values when this returns.
		activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private Preference pref(int key) {
		// Keys are string resources; the resolved text is the preference key.
		return activity.findPreference(activity.getString(key));
	}

	/**
	 * Rows are matched by identity with the preference found by key, and a ListView item click is
	 * how a PreferenceActivity passes on a preference click. If no row matches, nothing is clicked
	 * but the looper still idles.
	 */
	private void click(int key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref(key)) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	private void choose(int key, String value) {
		click(key);
		ListPreference list = (ListPreference) pref(key);
		// The value must be one of the preference's entry values; findIndexOfValue maps it to the
		// row of the dialog that click() opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
		idle();
	}

	private static void idle() {
		// Runs work posted to the main thread, such as dialog button handlers and what preference
		// changes trigger.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches on the class name of the component in each alarm's saved intent and returns the
	 * first match, or null when none is scheduled; the null case is how the tests check that an
	 * alarm was cancelled.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> service) {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			if (service.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
				return a;
			}
		}
		return null;
	}

	private boolean checked(int key) {
		return ((CheckBoxPreference) pref(key)).isChecked();
	}

	private static String toast() {
		// Reads the text from the MTKToastTextView view inside the toast's custom layout.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.MTKToastTextView)).getText()
				.toString();
	}

	private String startedService() {
		// Each call takes the next started service off Robolectric's queue, so repeated calls
		// return different intents, then null.
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void showsStoredValuesAndAppliesEachChange() {
		config.setAutoStartEnable(false);
		config.setAutoKillEnable(true);
		config.setAutoKillUpperLimit(60);
		// The interval is stored in milliseconds, while the frequency list shows minutes: 60 × 60
		// × 1000 appears as "60".
		config.setAutoKillInterval(60 * 60 * 1000);
		config.setAutoKillToastEnable(false);
		start();
		assertFalse(checked(R.string.pref_key_auto_start));
		// Not set above, yet expected checked, so this option is on when nothing is stored.
		assertTrue(checked(R.string.pref_key_show_notification));
		assertTrue(checked(R.string.pref_key_enable_auto_kill));
		assertEquals("60", ((ListPreference) pref(R.string.pref_key_auto_kill_upper)).getValue());
		assertEquals("60", ((ListPreference) pref(R.string.pref_key_auto_kill_frequency)).getValue());
		assertFalse(checked(R.string.pref_key_enable_auto_kill_toast));

		click(R.string.pref_key_auto_start);
		assertTrue(config.isAutoStartEnable());
		click(R.string.pref_key_enable_auto_kill_toast);
		assertTrue(config.isAutokillToastEnable());

		choose(R.string.pref_key_auto_kill_upper, "90");
		assertEquals(90, config.getAutoKillUpperLimit());
		// "15" is stored as 15 × 60 × 1000 ms, and the AutoKillService alarm is rescheduled with
		// that same repeat interval.
		choose(R.string.pref_key_auto_kill_frequency, "15");
		assertEquals(15 * 60 * 1000, config.getAutoKillInterval());
		assertEquals(15 * 60 * 1000, alarm(AutoKillService.class).interval);

		// Turning auto kill off also disables its dependent upper-limit entry and cancels the
		// repeating alarm.
		click(R.string.pref_key_enable_auto_kill);
		assertFalse(config.isAutoKillEnable());
		assertFalse(pref(R.string.pref_key_auto_kill_upper).isEnabled());
		assertNull(alarm(AutoKillService.class));
	}

	@Test
	public void notificationSwitchStartsAndCancelsItsAlarmAndNotification() {
		// A sticky broadcast, so a later registerReceiver for ACTION_BATTERY_CHANGED gets it back
		// at once, with a level of 50.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50));
		start();
		// The option starts on, so the first click turns it off and the second turns it back on.
		click(R.string.pref_key_show_notification);
		assertFalse(config.isShowNotificationEnable());
		assertNull(alarm(NotificationService.class));
		click(R.string.pref_key_show_notification);
		assertTrue(config.isShowNotificationEnable());
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(NotificationService.class);
		assertNotNull(alarm);
		// Starts the service with the alarm's own saved intent, as the alarm firing would; one
		// notification is expected afterwards.
		Robolectric.buildService(NotificationService.class, shadowOf(alarm.operation).getSavedIntent()).create()
				.startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		// Turning it off both cancels the alarm and removes the notification already posted.
		click(R.string.pref_key_show_notification);
		assertNull(alarm(NotificationService.class));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void ignoreServicesReturnsOkSoTheTaskListRefreshes() {
		start();
		// Leaving without a change returns RESULT_CANCELED.
		activity.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadowMain = Shadow.extract(main);
		main.findViewById(R.id.btn_tasks).performClick();
		idle();
		shadowMain.clickMenuItem(2); // Setting
		// The screen is built from the very intent MainActivity started for a result, so its
		// result can be fed back to MainActivity.
		Intent intent = shadowMain.getNextStartedActivityForResult().intent;
		activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		// Toggling the ignore option is what makes the screen return RESULT_OK.
		click(R.string.pref_key_ignore_service);
		assertTrue(config.isIgnoreServiceFrontApp());
		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Cleared so that get(0) below is the broadcast MainActivity sends when it receives the
		// result.
		shadowOf(app).clearBroadcastIntents();
		shadowMain.receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("action.intent.REFRESH_MEMORY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void ignoreListEntryOpensTheIgnoreList() {
		start();
		click(R.string.pref_key_ignore_list);
		assertEquals(IgnoreListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void autoKillAndShakeOptimizeExcludeEachOther() {
		// With a stored speed, turning shake optimize on goes straight to a confirm dialog; the
		// next test shows that without one it opens the sampling dialog.
		config.setShakeSpeed(5);
		config.setShakeOptimizeEnable(true);
		start();
		click(R.string.pref_key_enable_auto_kill);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.enable_optimize_warning), shadowOf(ask).getMessage());
		// Confirming turns shake optimize off, stops ShakeService, and then enables auto kill with
		// its alarm.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(checked(R.string.pref_key_shake_optimize));
		assertFalse(config.isShakeOptimizeEnable());
		assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(config.isAutoKillEnable());
		assertTrue(pref(R.string.pref_key_auto_kill_frequency).isEnabled());
		assertNotNull(alarm(AutoKillService.class));

		click(R.string.pref_key_shake_optimize);
		// The reverse case: confirming shake optimize turns auto kill off, cancels its alarm and
		// starts ShakeService.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(checked(R.string.pref_key_enable_auto_kill));
		assertFalse(config.isAutoKillEnable());
		assertNull(alarm(AutoKillService.class));
		assertTrue(config.isShakeOptimizeEnable());
		assertEquals(ShakeService.class.getName(), startedService());
	}

	@Test
	public void shakeSamplingStoresTheBestSpeedAndCancelTurnsShakeOff() throws Exception {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the screen opens, so the sampling listeners started
		// from it have a sensor to register on.
		shadowOf(sensors).addSensor(accelerometer);
		start();

		// Shake optimize without a stored speed opens the sampling dialog; Cancel turns it off.
		click(R.string.pref_key_shake_optimize);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// ShakeService is not started while the sampling dialog is still open.
		assertNull(startedService());
		dialog.findViewById(R.id.CancelSampleButton).performClick();
		idle();
		assertFalse(config.isShakeOptimizeEnable());
		assertFalse(checked(R.string.pref_key_shake_optimize));
		assertEquals(activity.getString(R.string.shake_toast_did_not_set_sensitivity), toast());

		// The shake speed entry: a weak shake fails and offers Try again, a strong one is stored.
		click(R.string.pref_key_shake_speed);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		View startButton = dialog.findViewById(R.id.StartButton);
		startButton.performClick();
		shake(sensors, accelerometer, 10);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.SampleErrorLayout).getVisibility());
		assertEquals(View.GONE, startButton.getVisibility());
		// After the failed sample the Start button is hidden behind the error layout until Try
		// again is pressed.
		assertEquals(3f, config.getShakeSpeed(), 0);
		assertEquals(activity.getString(R.string.shake_toast_failed), toast());
		dialog.findViewById(R.id.TryAgainSampleButton).performClick();
		idle();
		assertEquals(View.VISIBLE, startButton.getVisibility());
		startButton.performClick();
		shake(sensors, accelerometer, 10000);
		assertFalse(dialog.isShowing());
		// A strong sample closes the dialog and stores the speed AccelerometerManager measured.
		assertTrue(config.getShakeSpeed() > 3);
		assertEquals(AccelerometerManager.getTestSpeed(), config.getShakeSpeed(), 0);
		assertEquals(activity.getString(R.string.shake_toast_success), toast());
		// After a completed sample no sensor listener remains registered.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		// closing the dialog while a sample runs stops listening
		click(R.string.pref_key_shake_speed);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.StartButton).performClick();
		idle();
		// Listening begins only once the looper has run the Start click's work, and Cancel then
		// unregisters it.
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		dialog.findViewById(R.id.CancelSampleButton).performClick();
		idle();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/** Readings whose x moves by step, then the end of the five-second sampling. */
	private static void shake(SensorManager sensors, Sensor accelerometer, float step) throws Exception {
		// Drains the looper first, so work posted by the Start click has run before any reading is
		// sent.
		idle();
		// Three readings with x at 0, step and 0, each more than 100 ms after the last.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(150); // the app times readings by the wall clock and skips those under 100 ms apart
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { i % 2 * step, 0, 0 }).build());
		}
		// idleFor advances the paused looper's clock, which runs callbacks delayed by up to five
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	@Test
	public void upperLimitStaysInRangeAndShakeSpeedHasASentinel() {
		config.setAutoKillUpperLimit(101);
		// Both 101 and -1 read back as 80, while the bound 100 is kept.
		assertEquals(80, config.getAutoKillUpperLimit());
		config.setAutoKillUpperLimit(-1);
		assertEquals(80, config.getAutoKillUpperLimit());
		config.setAutoKillUpperLimit(100);
		assertEquals(100, config.getAutoKillUpperLimit());
		assertFalse(config.hasSetShakeSpeed());
		config.setShakeSpeed(3);
		assertTrue(config.hasSetShakeSpeed());
		// Storing DEFAULT_SHAKE_SPEED makes hasSetShakeSpeed false again, so that value marks "no
		// speed set".
		config.setShakeSpeed(ConfigureManager.DEFAULT_SHAKE_SPEED);
		assertFalse(config.hasSetShakeSpeed());
	}
}
