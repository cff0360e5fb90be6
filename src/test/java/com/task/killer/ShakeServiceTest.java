/*
 * Runs ShakeService against a simulated accelerometer and the test-controlled clock. setUp clears
 * the shake detector's static fields, makes AsyncTasks run inline, sets used memory to half and
 * stores a speed of 5. start() creates the service, registers the sensor, then delivers the start
 * intent the app sends. shake() advances the clock and feeds two readings, and idle() drains the
 * main looper so the kill pass finishes. Assertions read the kill runs, the notification and the
 * toast.
 */
package com.task.killer;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static com.task.killer.BackgroundSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.taldatec.task.killer.R;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.model.KillReason;
import com.task.killer.model.KillStatisticsItem;
import com.task.killer.utils.AccelerometerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Job 25: a shake over the stored speed runs one memory kill pass. */
@RunWith(RobolectricTestRunner.class)
// The shake detector reads System.currentTimeMillis(); instrumented, it reads the test's clock.
@Config(instrumentedPackages = "com.task.killer.utils")
public class ShakeServiceTest {
	private Application app;
	private SensorManager sensorManager;
	private Sensor accelerometer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetSingletons();
		// The listener keeps the last reading and shake time in static state.
		Object listener = field(AccelerometerManager.class, "sensorEventListener").get(null);
		for (String name : new String[] { "mLastTime", "mLastShake", "lastX", "lastY" }) {
			// Fields starting with m hold long times and the others float coordinates; the boxed
			// value must match the field type, since Field.set rejects an Integer for a long or
			// float field.
			field(listener.getClass(), name).set(listener, name.startsWith("m") ? (Object) 0L : 0f);
		}
		// AsyncTask work then runs on the posting thread, so a whole kill pass completes within
		// one idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		setUsedMemory(app, usedForPercent(app, 50));
		// 5 is below the 10 a second that each shake() produces, so every shake qualifies.
		ConfigureManager.getInstance(app).setShakeSpeed(5f);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void shakeKillsOnceAndDropsASecondShakeDuringThePass() {
		installLauncherApp(app, "com.example.idle");
		installLauncherApp(app, "com.example.front");
		// Only the background app is expected to be killed, which gives an app count of 1.
		setProcesses(app, "com.example.idle", IMPORTANCE_BACKGROUND, "com.example.front",
				IMPORTANCE_FOREGROUND);
		start();

		shake();
		shake(); // the pass has not ended yet: dropped
		idle();

		List<KillStatisticsItem> runs = killRuns(app);
		assertEquals(1, runs.size());
		assertEquals(KillReason.REASON_CONTENT_USR_CLICK, runs.get(0).getKillReason());
		assertEquals(1, runs.get(0).getAppCount());
		Notification notification = notifications(app).getNotification(1020);
		assertEquals("1 apps killed, 0 B freed",
				text(app, notification.contentView, R.id.AutoOptimizeResultTextView));
		assertEquals("1 apps killed, 0 B freed", toastText());

		shake(); // after the pass
		idle();
		assertEquals(2, killRuns(app).size());
		// The notification does not outlast ten seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(notifications(app).getNotification(1020));
	}

	@Test
	public void shakeWithNothingToKillSaysSo() {
		// Only this app's own process runs, and the pass still records a run, with zero apps.
		setProcesses(app, app.getPackageName(), IMPORTANCE_BACKGROUND);
		start();

		shake();
		idle();

		assertEquals("Nothing to optimize.", toastText());
		assertEquals(0, notifications(app).size());
		assertEquals(0, killRuns(app).get(0).getAppCount());

		ConfigureManager.getInstance(app).setAutoKillToastEnable(false);
		shake();
		idle();
		// With the toast turned off, the second shake adds no toast, so the count stays at 1.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** Starts the service as the app does; the phone has an accelerometer. */
	private void start() {
		// The service is created first so that its own context's SensorManager gets the
		// accelerometer before the start command registers anything.
		ServiceController<ShakeService> controller = Robolectric.buildService(ShakeService.class).create();
		sensorManager = (SensorManager) controller.get().getBaseContext()
				.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		ShakeService.startService(app);
		// Delivers the intent that startService queued, as the system would.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
	}

	/** Two readings 200 ms apart that move 1000 on x: speed log10(100) / 200 ms = 10 a second. */
	private void shake() {
		// Each shake begins 2500 ms after the previous clock point, so consecutive shake() calls
		// are spaced apart on the instrumented clock.
		ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
		feed(0);
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		feed(1000);
	}

	private void feed(float x) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, 0, 0 }).setTimestamp(0).build());
	}
}
