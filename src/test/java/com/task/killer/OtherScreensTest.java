/*
 * Exercises the crash report screen, the tools list, the plugin center screen, the custom dialog
 * builder and the blank screen. setUp clears BaseActivity's static sInstances and resets the
 * shared singletons, so activities recorded by earlier tests do not count. The install and text
 * helpers come from WidgetsTest. Each test builds a screen with Robolectric, drains the main
 * looper and checks dialogs, logs and started intents through the shadows.
 */
package com.task.killer;

import static com.task.killer.WidgetsTest.install;
import static com.task.killer.WidgetsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.easy.platform.EasyPluginCenter;
import com.taldatec.task.killer.R;
import com.task.killer.core.BaseActivity;
import com.task.killer.exception.CrashReportActivity;
import com.task.killer.view.CustomAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Jobs 20-23: tools screen, plugin center screen, blank screen and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	/**
	 * Installed in the tools test so that row 1 has a launchable .Main activity.
	 */
	private static final String APP_MANAGER = "com.easy.app.manager";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// sInstances is private and static, so it is cleared by reflection.
		ReflectionHelpers.setStaticField(BaseActivity.class, "sInstances", null);
		BackgroundSupport.resetSingletons();
	}

	@Test
	public void uncaughtExceptionOffersAReportByMail() {
		// The throwing task runs on the test thread during idleMainLooper, so the exception
		// surfaces there and can be caught.
		new Handler(Looper.getMainLooper()).post(() -> {
			throw new IllegalStateException("boom");
		});
		try {
			ShadowLooper.idleMainLooper();
		} catch (IllegalStateException crash) {
			// what the VM does with an exception that ends the main thread
			Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		}
		// Handing the crash to the uncaught-exception handler must start CrashReportActivity,
		// recorded on the application shadow.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, CrashReportActivity.class), started.getComponent());

		CrashReportActivity report = Robolectric.buildActivity(CrashReportActivity.class, started).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The app has stopped", shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.crash_report_dialog_text), shadowOf(dialog).getMessage().toString());
		assertEquals(R.drawable.icon, shadowOf(dialog).getIconId());
		// The positive button sends the report; the mail intent is wrapped in the started intent's
		// EXTRA_INTENT, as a chooser does.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("crash-reports@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Task Killer v1.0 crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body starts with the fixed email text and includes the exception's string form,
		// "IllegalStateException: boom".
		assertTrue(text, text.startsWith(app.getString(R.string.crash_report_email_text)));
		assertTrue(text, text.contains("IllegalStateException: boom"));
		assertTrue(report.isFinishing());

		// A second report screen built from the same intent checks that the negative button only
		// finishes, starting nothing.
		CrashReportActivity cancelled = Robolectric.buildActivity(CrashReportActivity.class, started).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(cancelled.isFinishing());
		assertEquals(null, shadowOf(cancelled).getNextStartedActivity());
	}

	@Test
	public void toolsShowInstallStateAndLaunchOrOfferTheMarket() {
		install(app, APP_MANAGER, "My App Manager");
		ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = tools.findViewById(R.id.list_view_tools);
		// getChildCount counts laid-out rows, which exist only after the looper has been drained.
		assertEquals(3, list.getChildCount());
		assertEquals("Battery Saver", text(list.getChildAt(0), R.id.app_name));
		assertEquals("Save Battery, extend a long life of phone use.", text(list.getChildAt(0), R.id.app_description));
		assertEquals("My App Manager", text(list.getChildAt(1), R.id.app_name));
		// The icon level of row 0 is 1 and that of the installed row 1 is 0.
		assertEquals(1, ((ImageView) list.getChildAt(0).findViewById(R.id.app_icon)).getDrawable().getLevel());
		assertEquals(0, ((ImageView) list.getChildAt(1).findViewById(R.id.app_icon)).getDrawable().getLevel());

		// Clicking the installed row starts the .Main activity that install registered.
		shadowOf(list).performItemClick(1);
		assertEquals(new ComponentName(APP_MANAGER, APP_MANAGER + ".Main"), shadowOf(app).getNextStartedActivity().getComponent());

		// The last row opens an offer dialog; OK stores a preference keyed by the offered package,
		// opens its market page and closes the dialog.
		shadowOf(list).performItemClick(2);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("Get this tool", text(offer.getWindow().getDecorView(), R.id.title));
		offer.findViewById(R.id.my_dailog_ok).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("com.et.easy.download"));
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Only the prefix is checked, since query parameters follow the "&".
		assertTrue(market.getDataString(), market.getDataString().startsWith("market://details?id=com.et.easy.download&"));
		assertFalse(offer.isShowing());
	}

	@Test
	public void pluginCenterScreenLogsThePluginListWhileRegistered() {
		// The plugin center screen must register itself as a listener on setup and remove itself
		// on destroy.
		ActivityController<com.easy.platform.ui.MainActivity> controller =
				Robolectric.buildActivity(com.easy.platform.ui.MainActivity.class).setup();
		List<?> listeners = ReflectionHelpers.getField(EasyPluginCenter.getInstance(), "mListeners");
		assertTrue(listeners.contains(controller.get()));
		// Draining the looper lets the plugin-list callback run and write its log lines under
		// TagForPlugin.
		ShadowLooper.idleMainLooper();
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TagForPlugin")) {
			logged.add(item.msg);
		}
		assertTrue(logged.toString(), logged.contains("onUpdatePluginListCompleted...true"));
		assertTrue(logged.toString(), logged.contains("EasyPluginProxy{title=SD Cleaner, summary=Find and remove junk "
				+ "files on your storage, packageName=com.example.sdcleaner, marketUrl=market://details?id=com.example.sdcleaner}"));
		controller.destroy();
		assertFalse(listeners.contains(controller.get()));
	}

	@Test
	public void toolsDialogListsItemsOrShowsButtonsAlone() {
		ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
		List<Integer> picked = new ArrayList<>();
		// With items set, a click must report its index to the listener and close the dialog.
		CustomAlertDialog.Builder items = new CustomAlertDialog.Builder(tools);
		items.setItems(new CharSequence[] { "One", "Two" }, (dialog, which) -> picked.add(which));
		AlertDialog dialog = items.show();
		ListView list = dialog.findViewById(R.id.list);
		list.performItemClick(null, 1, 1);
		assertEquals(List.of(1), picked);
		assertFalse(dialog.isShowing());

		// Without items, a title and one button are enough for the dialog to show.
		CustomAlertDialog.Builder buttons = new CustomAlertDialog.Builder(tools);
		buttons.setTitle("Title");
		buttons.setPositiveButton("OK", null);
		assertTrue(buttons.show().isShowing());
	}

	@Test
	public void blankScreenIsEmptyAndQuitsWithTheOthers() {
		BlankActivity blank = Robolectric.buildActivity(BlankActivity.class).setup().get();
		// The blank screen adds no view to its content frame.
		assertEquals(0, ((ViewGroup) blank.findViewById(android.R.id.content)).getChildCount());
		// a screen that closes itself is then destroyed without being removed twice
		ActivityController<BlankActivity> closing = Robolectric.buildActivity(BlankActivity.class).setup();
		// removeThisInstance finishes the screen; the later destroy must not remove it from the
		// instance list a second time.
		closing.get().removeThisInstance();
		assertTrue(closing.get().isFinishing());
		closing.destroy();
		// quitAllActivies must finish every tracked screen, including the first blank one.
		BaseActivity.quitAllActivies();
		assertTrue(blank.isFinishing());
	}
}
