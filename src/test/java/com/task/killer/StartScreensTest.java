/*
 * Launches MainActivity through Robolectric, clicks each tab button in turn and checks that the
 * tab's window exists and shows no load-failure text. It then renders the whole decor view into a
 * 480 by 800 bitmap and writes it as a PNG. The native graphics mode makes that drawing produce
 * real pixels.
 */
package com.task.killer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.taldatec.task.killer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs MainActivity as the launcher starts it, opens each of the four tabs and writes
 * a PNG of the main window for each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensTest {
	/**
	 * TABS and NAMES are parallel arrays, so they must keep the same length and order: index i
	 * pairs a button id with the label used in assertion messages and file names.
	 */
	private static final int[] TABS = { R.id.btn_info, R.id.btn_tasks, R.id.btn_statistics, R.id.btn_tools };
	private static final String[] NAMES = { "info", "tasks", "statistics", "more" };

	@Test
	public void startsAndShowsEachTab() throws Exception {
		// setup() takes the activity through create, start and resume, so the tab buttons exist
		// before the loop clicks them.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int i = 0; i < TABS.length; i++) {
			main.findViewById(TABS[i]).performClick();
			// Runs what the click posted to the main thread, so the tab switch has finished before
			// getCurrentActivity and the text check read it.
			ShadowLooper.idleMainLooper();
			assertNotNull(NAMES[i], main.getCurrentActivity());
			View root = main.getWindow().getDecorView();
			assertFalse(NAMES[i], showsText(root, "Load fail, try again please"));
			// For example, index 2 gives tab_2_statistics.png.
			File file = new File(dir, "tab_" + i + "_" + NAMES[i] + ".png");
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			// The measure spec, the layout bounds and the bitmap all use 480 by 800, so the drawn
			// view fills the bitmap exactly; changing one size needs the other two changed with
			// it.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen written: " + file.getAbsolutePath());
			// Only proves that compress wrote some bytes, not what the picture shows.
			assertTrue(file.length() > 0);
		}
	}

	/**
	 * Depth-first search that returns on the first TextView whose characters equal text exactly;
	 * views that are neither a TextView nor a ViewGroup end the branch with false.
	 */
	private static boolean showsText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (showsText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
