/*
 * Fires the notification alarm and checks that NotificationService posts an ongoing memory and
 * battery notification, redraws the dashboard widget and then stops itself. setUp fixes used
 * memory at half of total and sends a sticky battery broadcast of level 57 on scale 100, so the
 * expected values are 50 for the memory bar and "57%" for battery. The test builds the service by
 * hand from the alarm's intent, then inflates the notification's RemoteViews and the widget's view
 * to read their texts and bars.
 */
package com.task.killer;

import static com.task.killer.BackgroundSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldatec.task.killer.R;
import com.task.killer.manage.ScheduleManager;
import com.task.killer.manage.SystemManager;
import com.task.killer.widget.DashboardWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 26: the notification alarm refreshes the ongoing notification and the dashboard widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostAppWidgetManager.class)
public class NotificationServiceTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetSingletons();
		// usedForPercent(app, 50) gives the used-memory figure for half of total, which the memory
		// bar then shows as 50.
		setUsedMemory(app, usedForPercent(app, 50));
		// Sticky, so the battery state stays available to later queries for
		// ACTION_BATTERY_CHANGED: 57 of 100 reads as 57%.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@Test
	public void alarmPostsMemoryAndBatteryAndRedrawsTheWidget() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// Registers a dashboard widget with its layout so that the service's update has a view to
		// redraw.
		int widgetId = shadowOf(widgets).createWidget(DashboardWidgetProvider.class,
				R.layout.layout_mtk_widget_dashboard);

		ScheduleManager.getInstance(app).startNotificationSchedule();
		// fireNextAlarm returns the intent of the next scheduled alarm, which must name
		// NotificationService.
		Intent intent = fireNextAlarm(app);
		assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
		// The service is created and given one start command by hand, and idle then runs whatever
		// it posted to the main looper.
		NotificationService service = Robolectric.buildService(NotificationService.class, intent).create()
				.startCommand(0, 1).get();
		idle();

		// Notification id 1010 is where the memory notification is expected.
		Notification notification = notifications(app).getNotification(1010);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// apply inflates the RemoteViews into real views so their texts and progress can be read.
		View view = notification.contentView.apply(app, new FrameLayout(app));
		SystemManager memory = SystemManager.getInstance(app);
		assertEquals("Memory used: " + memory.getUsedMemoryText() + "/" + memory.getTotalMemoryText(),
				text(view, R.id.MemoryUsedTextView));
		assertEquals(50, ((ProgressBar) view.findViewById(R.id.MemoryPercentProgressBar)).getProgress());
		assertEquals("57%", text(view, R.id.BatteryPercentTextView));
		assertEquals(57, ((ProgressBar) view.findViewById(R.id.BatteryPercentProgressBar)).getProgress());
		// The service must stop itself once the notification and widget are updated.
		assertTrue(shadowOf(service).isStoppedBySelf());

		View widget = shadowOf(widgets).getViewFor(widgetId);
		assertEquals("Battery: 57%", text(widget, R.id.WidgetBatteryUsageTextView));
		assertEquals(57, ((ProgressBar) widget.findViewById(R.id.WidgetBatteryProgressBar)).getProgress());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
