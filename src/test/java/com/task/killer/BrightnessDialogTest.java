/*
 * Opens the brightness dialog the way the toggles widget does, by broadcasting its click action
 * and starting the activity that broadcast asks for, then drives the dialog's checkbox, slider and
 * buttons against Settings.System. Every test begins from a stored brightness of 100.
 */
package com.task.killer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.taldatec.task.killer.R;
import com.task.killer.widget.action.WidgetAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** Job 19: the brightness dialog the toggles widget starts. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessDialogTest {
	private ContentResolver resolver;
	private BrightnessDialogActivity activity;
	private AlertDialog dialog;
	private CheckBox automatic;
	private SeekBar bar;

	@Before
	public void setUp() throws Exception {
		BackgroundSupport.resetSingletons();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
	}

	/**
	 * The mode is written before the broadcast so the dialog reads it when it opens; idling the
	 * main looper lets the receiver run and start the activity.
	 */
	private void start(int mode) {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(WidgetAction.ACTION_MTK_CLICK_TOGGLE_BRIGHTNESS));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(BrightnessDialogActivity.class.getName(), started.getComponent().getClassName());
		activity = Robolectric.buildActivity(BrightnessDialogActivity.class, started).setup().get();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		automatic = (CheckBox) dialog.findViewById(R.id.auto_brightness);
		bar = (SeekBar) dialog.findViewById(R.id.brightness_bar);
	}

	private int setting(String name) throws Exception {
		return Settings.System.getInt(resolver, name);
	}

	private void press(int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Either button must finish the activity once its click has been processed.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sliderChangesTheWindowAndOkSavesIt() throws Exception {
		start(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		assertTrue(dialog.isShowing());
		assertFalse(automatic.isChecked());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// In these assertions slider progress runs 30 below the brightness: the stored 100 shows
		// as 70, and progress 120 below maps to 150.
		assertEquals(70, bar.getProgress());
		bar.setProgress(120);
		// The window takes the new value at once, as a fraction of 255, before anything is saved.
		assertEquals(150 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(150, setting(Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void cancelPutsBackBrightnessAndMode() throws Exception {
		start(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		assertTrue(automatic.isChecked());
		assertEquals(View.GONE, bar.getVisibility());
		// Unchecking writes manual mode to the settings immediately and shows the slider.
		automatic.performClick();
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.setProgress(200);
		// Cancel after moving the slider to 200, which by the same offset would be 230, must put
		// back the window, the stored 100 and automatic mode.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(100 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
	}
}
