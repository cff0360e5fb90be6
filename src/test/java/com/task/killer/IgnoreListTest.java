/*
 * Installs fake packages with chosen flags and optional launcher activities, then checks the
 * ignore list screen's rows, item removal, clear, and the recommended-list rebuild, both through
 * the screen and by calling DataManager.buildRecommendIgnoreList directly. setUp empties the
 * stored ignore list so each test starts only from the packages it adds itself.
 */
package com.task.killer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatec.task.killer.R;
import com.task.killer.database.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 18: the ignore list screen, and the recommended list it rebuilds. */
@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {
	private static final int SYSTEM_PERSISTENT = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_PERSISTENT;
	private Application app;
	private DataManager data;

	@Before
	public void setUp() throws Exception {
		BackgroundSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		data = DataManager.getInstance(app);
		data.clearIgnoreList();
		install("com.example.notes", "Notes", 0, true);
		install("com.example.phoneui", "Phone UI", SYSTEM_PERSISTENT, false);
		install("com.android.mms", "Messaging", 0, true);
	}

	/**
	 * Every package gets its application info; only with launcher true does it also get a .Main
	 * activity with a MAIN and LAUNCHER filter, so launcher queries find it.
	 */
	private void install(String pkg, String label, int flags, boolean launcher) {
		ApplicationInfo application = new ApplicationInfo();
		application.packageName = pkg;
		application.processName = pkg;
		application.flags = flags;
		application.nonLocalizedLabel = label;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = application;
		shadowOf(app.getPackageManager()).installPackage(info);
		if (launcher) {
			ActivityInfo activity = new ActivityInfo();
			activity.packageName = pkg;
			activity.name = pkg + ".Main";
			activity.processName = pkg;
			activity.applicationInfo = application;
			shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
		}
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh through the adapter; a row whose icon view has no background
			// fails the test.
			View row = adapter.getView(i, null, list);
			assertNotNull(((android.widget.ImageView) row.findViewById(R.id.icon)).getBackground());
			names.add(((TextView) row.findViewById(R.id.task_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void listsRemovesClearsAndRebuilds() throws Exception {
		data.addIgnorePackage("com.example.notes");
		data.addIgnorePackage("com.example.gone");
		IgnoreListActivity activity = Robolectric.buildActivity(IgnoreListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.ignore_list);
		// In the expected rows, packages with a launcher activity show their label and the rest
		// show the package name: Notes here, while com.example.gone is not installed at all.
		assertEquals(Arrays.asList("Notes", "com.example.gone"), rows(list));

		// Clicking the first row removes Notes from both the list and the stored ignore list.
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("com.example.gone"), rows(list));
		assertEquals(Arrays.asList("com.example.gone"), data.getIgnoreList());

		activity.findViewById(R.id.clear).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(data.getIgnoreList().isEmpty());

		activity.findViewById(R.id.build_recommend_ignore_list).performClick();
		// Idling lets the rebuild's queued work run, and the list view is looked up again to read
		// what the screen holds afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) activity.findViewById(R.id.ignore_list);
		// Phone UI, installed without a launcher activity, shows its package name; Notes is not
		// part of the rebuilt list.
		assertEquals(Arrays.asList("com.example.phoneui", "Messaging"), rows(list));
	}

	@Test
	public void recommendedListKeepsOnlyInstalledPackagesOnce() {
		data.addIgnorePackage("com.example.notes");
		install("com.android.music", "Music", SYSTEM_PERSISTENT, false);
		install("com.example.plain", "Plain", ApplicationInfo.FLAG_SYSTEM, false);
		install("com.android.phone", "Phone", SYSTEM_PERSISTENT, false);
		DataManager.buildRecommendIgnoreList(app);
		List<String> ignored = data.getIgnoreList();
		// Size 3 with containsAll pins the result to exactly these packages, each once; the
		// earlier Notes entry, com.example.plain with FLAG_SYSTEM alone, and com.android.phone are
		// expected to be absent.
		assertEquals(3, ignored.size());
		assertTrue(ignored.containsAll(Arrays.asList("com.example.phoneui", "com.android.music", "com.android.mms")));
	}
}
