/*
 * Static helpers the background tests share to prepare Robolectric's host: clearing app singletons
 * between tests, installing launcher apps, faking running processes and memory, firing alarms, and
 * reading back notifications, toasts, kill records and RemoteViews text. The memory helpers derive
 * from SystemManager's total, so setUsedMemory and usedForPercent agree with the figure the app
 * itself computes.
 */
package com.task.killer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.easy.platform.EasyPluginCenter;
import com.taldatec.task.killer.R;
import com.task.killer.database.DataManager;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.ScheduleManager;
import com.task.killer.manage.SystemManager;
import com.task.killer.manage.ToastManager;
import com.task.killer.model.KillStatisticsItem;
import com.task.killer.model.TaskInfo;
import com.task.killer.strategy.CPUStragety;
import com.task.killer.strategy.HighSecurityStrategy;
import com.task.killer.strategy.LowSecurityStrategy;
import com.task.killer.strategy.MediumSecurityStrategy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Host setup shared by the background tests. */
final class BackgroundSupport {

	private BackgroundSupport() {
	}

	/** The app's singletons keep the previous test's Context; drop them (the plugin center is set up again). */
	static void resetSingletons() {
		for (Class<?> type : new Class<?>[] { ConfigureManager.class, SystemManager.class, ToastManager.class,
				ScheduleManager.class, HighSecurityStrategy.class, MediumSecurityStrategy.class,
				LowSecurityStrategy.class, CPUStragety.class }) {
			// Fields are cleared by name through reflection, so renaming one of these statics
			// breaks the tests only when they run, not at compile time.
			ReflectionHelpers.setStaticField(type, "sInstanceReference", null);
		}
		ReflectionHelpers.setStaticField(DataManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(TaskInfo.class, "APPS_TABLE", null);
		ReflectionHelpers.setStaticField(EasyPluginCenter.class, "sInstance", null);
		EasyPluginCenter.init(RuntimeEnvironment.getApplication());
	}

	static Field field(Class<?> type, String name) throws Exception {
		// Finds only fields declared on the given class itself, not inherited ones, and opens
		// private ones for reading and writing.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Installs an app whose launcher activity runs in the process named like the package. */
	static void installLauncherApp(Context context, String pkg) {
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
		// Both the activity and its application info carry the process name, so either lookup
		// resolves to the package name.
		info.processName = pkg;
		info.applicationInfo.processName = pkg;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** Running processes from name and importance pairs; the pid is 100 + 2 * position. */
	static void setProcesses(Context context, Object... nameAndImportance) {
		List<RunningAppProcessInfo> list = new ArrayList<RunningAppProcessInfo>();
		// Arguments come in name and importance pairs and i steps by two, so the pid is 100 + i;
		// an odd count or a non-Integer importance throws.
		for (int i = 0; i < nameAndImportance.length; i += 2) {
			String name = (String) nameAndImportance[i];
			RunningAppProcessInfo info = new RunningAppProcessInfo(name, 100 + i, new String[] { name });
			info.importance = (Integer) nameAndImportance[i + 1];
			list.add(info);
		}
		shadowOf(activityManager(context)).setProcesses(list);
	}

	/** Used memory is the total from /proc/meminfo less the available memory. */
	static void setUsedMemory(Context context, long used) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = SystemManager.getInstance(context).getTotalMemory() - used;
		shadowOf(activityManager(context)).setMemoryInfo(info);
	}

	/** The least used memory that reaches the percentage. */
	static long usedForPercent(Context context, int percent) {
		// Adding 99 before dividing rounds up: with a total of 1001 bytes, 80 percent gives 80179
		// / 100 = 801, the first whole value not below 800.8.
		return (SystemManager.getInstance(context).getTotalMemory() * percent + 99) / 100;
	}

	static ActivityManager activityManager(Context context) {
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/** Fires the next scheduled alarm and returns the service intent it started. */
	static Intent fireNextAlarm(Context context) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// The shadow fires the alarm's PendingIntent; the started service is then read from the
		// application's shadow, which returns null if no service was started.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		return shadowOf((Application) context.getApplicationContext()).getNextStartedService();
	}

	static ShadowNotificationManager notifications(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static String toastText() {
		// Reads the text view in the app's own toast layout; it throws NullPointerException when
		// no toast has been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.MTKToastTextView))
				.getText().toString();
	}

	static List<KillStatisticsItem> killRuns(Context context) {
		return DataManager.getInstance(context).queryAllKillStatisticsItems();
	}

	static void idle() {
		// Runs only tasks already due on the main looper; delayed tasks wait until the clock is
		// advanced, as with idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text a RemoteViews shows in the view with the id. */
	static String text(Context context, RemoteViews views, int id) {
		// The views are inflated into a throwaway FrameLayout parent, and the view with the id
		// must be a TextView.
		return ((TextView) views.apply(context, new FrameLayout(context)).findViewById(id)).getText().toString();
	}
}
