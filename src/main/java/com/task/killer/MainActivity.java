/*
 * Hosts the four-tab main screen through BaseActivityGroup and, at creation, starts the schedules
 * and services chosen in ConfigureManager. It also manages "new" marks on the tools and top-apps
 * buttons. Plugin-list updates reach mPluginListener, which posts MSG_PLUGIN_NEW to mHandler so
 * the tools mark is refreshed on the thread that created the activity. Static fields keep the
 * latest instance and its two tip overlays, so static helpers can fill, show and hide those
 * overlays from other classes. The options menu covers settings, the security-level filter,
 * running services, exit, share and rating.
 */
package com.task.killer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.easy.platform.EasyPluginCenter;
import com.easy.platform.business.EasyPluginServiceListener;
import com.easy.platform.model.EasyPluginProxy;
import com.google.utils.DensityUtil;
import com.google.utils.LogHelper;
import com.google.utils.NetworkUtil;
import com.taldatec.task.killer.R;
import com.service.promotion.model.topapps.listener.NewMarkStateListener;
import com.service.promotion.service.PSServicesHelper;
import com.task.killer.ads.Flurry;
import com.task.killer.ads.PSSCenter;
import com.task.killer.core.BaseActivity;
import com.task.killer.core.BaseActivityGroup;
import com.task.killer.core.BaseIntent;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.ScheduleManager;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.Coordinate;
import com.task.killer.plugin.EasyPluginConfig;
import com.task.killer.plugin.PluginActivity;
import com.task.killer.utils.GoogleTrackerHelper;
import com.task.killer.utils.ToastUtil;
import com.task.killer.view.CheckStateButton;
import com.task.killer.view.TabController;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivityGroup implements View.OnClickListener {
	private static final String TAG = "Project Main Activity";

	private static final int REQUEST_CODE_RUNNING_APPS = 0;

	public static final int TAB_INDEX_INFO = 0;
	public static final int TAB_INDEX_TASK = 1;
	public static final int TAB_INDEX_STATISTICS = 2;
	public static final int TAB_INDEX_TOOLS = 3;

	private static final int MENU_INDEX_SERVICE = 0;
	private static final int MENU_INDEX_FILTER = 1;
	private static final int MENU_INDEX_SETTING = 2;
	private static final int MENU_INDEX_EXIT = 3;
	private static final int MENU_INDEX_SHARE = 4;
	private static final int MENU_INDEX_RATING_US = 5;

	private static final String TAG_INFO = "info";
	private static final String TAG_TASKS = "processes";
	private static final String TAG_STATISTICS = "statistics";
	private static final String TAG_MORE = "more";

	private static FrameLayout mShakeTipsLayout;
	private static FrameLayout mIndicatorTipsLayout;
	/**
	 * The static fields hold the most recently created instance and its tip views, until it is
	 * destroyed. The static helpers below act on that instance.
	 */
	private static MainActivity sInstance;
	/**
	 * Shared plugin center; the listener is added in initPluginCenter and removed in onDestroy.
	 */
	private EasyPluginCenter mPluginCenter;
	private CheckStateButton mToolsBtn;

	/**
	 * Only onUpdatePluginListCompleted acts. On success it stores the new-mark flag, then asks the
	 * handler to redraw the tools button.
	 */
	private final EasyPluginServiceListener mPluginListener = new EasyPluginServiceListener() {

		@Override
		public void onUpdatePluginListCompleted(boolean success,
				ArrayList<EasyPluginProxy> plugins) {
			if (success) {
				EasyPluginConfig.SetShowNewMark(getApplicationContext(), true);
				mHandler.sendEmptyMessage(MSG_PLUGIN_NEW);
			}
		}

		@Override
		public void onLoadPluginListStart() {
		}

		@Override
		public void onLoadPluginListCompleted(boolean success,
				ArrayList<EasyPluginProxy> plugins) {
		}

		@Override
		public void onLoadPluginListCanceled() {
		}

		@Override
		public void onDownloadIconStart() {
		}

		@Override
		public void onDownloadIconCompleted() {
		}
	};
	private CheckStateButton mTopAppsBtn;

	/**
	 * Order matters here. initTipsLayout must run before showToolsNewMark, which needs mToolsBtn,
	 * and initPluginCenter must run before it as well, because it needs mPluginCenter.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		sInstance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initTabs(TAB_INDEX_INFO);
		initTipsLayout();

		ConfigureManager manager = ConfigureManager.getInstance(getBaseContext());
		ScheduleManager schedulManager = ScheduleManager.getInstance(getBaseContext());
		// 如果有显示通知,则开启通知定时器
		if (manager.isShowNotificationEnable()) {
			schedulManager.startNotificationSchedule();
		}

		if (manager.isAutoKillEnable()) {
			schedulManager.startAutoKillSchedule();
		}

		// The shake service starts only when the feature is on and a shake speed has been stored.
		if (manager.isShakeOptimizeEnable() && manager.hasSetShakeSpeed()) {
			ShakeService.startService(getBaseContext());
		}

		// The system-ignore task runs only when the stored version code differs from the installed
		// one (e.g. stored 3, installed 4). The new code is saved at once, without waiting for the
		// task to finish.
		int versionCode = BaseActivity.getVersionCode(this);
		if (manager.getVersionCode() != versionCode) {
			IgnoreSystemTask task = new IgnoreSystemTask();
			task.execute();
			manager.setVersionCode(versionCode);
		}

		SystemManager.ignoreEasyBattery(getBaseContext());
		NetworkUtil.init(this);

		initPluginCenter();
		PSSCenter.startPSService(this, mHandler, 5000L);
		initPSNewMarkAd();
		showToolsNewMark();
	}

	/**
	 * The mark shows only when the plugin center allows it and the stored flag is set; in every
	 * other case it is dismissed.
	 */
	private void showToolsNewMark() {
		boolean isEnableShow = mPluginCenter.isEnableShowNewmark();
		boolean isShow = EasyPluginConfig.isShowNewMark(getApplicationContext());
		if (isEnableShow && isShow) {
			mToolsBtn.showNewMarkIcon();
		} else {
			mToolsBtn.dismissNewMarkIcon();
		}
	}

	private void initPluginCenter() {
		mPluginCenter = EasyPluginCenter.getInstance();
		mPluginCenter.addEasyPluginServiceListener(mPluginListener);
		mPluginCenter.updatePluginListAsync();
	}

	@Override
	protected void onResume() {
		PSServicesHelper.refreshNewIconVisibility();
		super.onResume();
	}

	private void initPSNewMarkAd() {
		PSServicesHelper
				.addNewMarkStateListener(mTopAppsNewMarkStateListener);
	}

	@Override
	public void onSelectedTabIndexChanged(int currentIndex, int prevIndex) {
		super.onSelectedTabIndexChanged(currentIndex, prevIndex);
		handleGoogleTrack(currentIndex, prevIndex);
	}

	/**
	 * Tracks only real tab changes. The group's index is halved to get a TAB_INDEX value, e.g. 6
	 * gives 3 (tools); the info tab falls to default and is not tracked. Selecting tools also
	 * clears its new mark.
	 */
	private void handleGoogleTrack(int currentIndex, int prevIndex) {
		if (currentIndex != prevIndex) {
			int index = currentIndex / 2;
			switch (index) {
			case TAB_INDEX_TOOLS:
				GoogleTrackerHelper.trackClickOnTabBtn(getBaseContext(),
						GoogleTrackerHelper.Action.tools_tab_click, "", 1);
				handleToolsBtnClick();
				break;
			case TAB_INDEX_STATISTICS:
				GoogleTrackerHelper.trackClickOnTabBtn(getBaseContext(),
						GoogleTrackerHelper.Action.statistic_tab_click, "", 1);
				break;
			case TAB_INDEX_TASK:
				GoogleTrackerHelper.trackClickOnTabBtn(getBaseContext(),
						GoogleTrackerHelper.Action.task_tab_click, "", 1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLUGIN_NEW: {
				showToolsNewMark();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private final int MSG_PLUGIN_NEW = 1;
	/**
	 * Registered in initPSNewMarkAd and removed in onDestroy; it toggles the mark on the top-apps
	 * button.
	 */
	private final NewMarkStateListener mTopAppsNewMarkStateListener = new NewMarkStateListener() {

		@Override
		public void showNewMark() {
			mTopAppsBtn.showNewMarkIcon();
		}

		@Override
		public void hideNewMark() {
			mTopAppsBtn.dismissNewMarkIcon();
		}
	};

	/**
	 * Passes whether the new mark is currently showing, read before the click is handled.
	 */
	private void handleTopAppsClick() {
		PSServicesHelper.setTopAppThemeType("black");
		boolean isNewMarkImageShowing = mTopAppsBtn.isShowNewMark();
		PSServicesHelper.handleTopAppClickEvent(this,
				isNewMarkImageShowing, false);
	}

	/**
	 * The tools button is looked up inside the TabController, while the top-apps button is looked
	 * up in the whole layout. Mark offsets are given in dp and converted to pixels so they scale
	 * with screen density.
	 */
	private void initTipsLayout() {
		mShakeTipsLayout = (FrameLayout) findViewById(R.id.shake_tips_layout);
		mIndicatorTipsLayout = (FrameLayout) findViewById(R.id.indicator_tips_layout);
		TabController controller = (TabController) findViewById(R.id.tab_controller);
		mToolsBtn = (CheckStateButton) controller.findViewById(R.id.btn_tools);
		mToolsBtn.setNewPaddingLeft(DensityUtil.dipToPixel(13));
		mToolsBtn.setNewPaddingTop(-DensityUtil.dipToPixel(9));
		mTopAppsBtn = (CheckStateButton) findViewById(R.id.btn_top_apps);
		mTopAppsBtn.setNewPaddingLeft(DensityUtil.dipToPixel(12));
		mTopAppsBtn.setNewPaddingTop(-DensityUtil.dipToPixel(8));
	}

	private void handleToolsBtnClick() {
		EasyPluginConfig.SetShowNewMark(getBaseContext(), false);
		mToolsBtn.dismissNewMarkIcon();
	}

	/**
	 * The null checks cover calls made before initTipsLayout or after onDestroy has cleared the
	 * fields.
	 */
	public static void showIndicatorLayout() {
		if (mIndicatorTipsLayout != null) {
			mIndicatorTipsLayout.setVisibility(View.VISIBLE);
		}
		if (mShakeTipsLayout != null) {
			mShakeTipsLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The indicator overlay is hidden only if it is visible; the shake overlay is then shown.
	 */
	public static void showShakeLayout() {
		if (mIndicatorTipsLayout != null
				&& mIndicatorTipsLayout.getVisibility() == View.VISIBLE) {
			mIndicatorTipsLayout.setVisibility(View.INVISIBLE);
		}

		if (mShakeTipsLayout != null) {
			mShakeTipsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the overlay only once, while it has no children. Each image index is looked up in the
	 * map by its position, and indexes with no coordinate are skipped. The done button is added
	 * last, so the FrameLayout draws it above the images.
	 */
	public static void initIndicatorLayout(
			HashMap<Integer, Coordinate> coordinates) {
		if (mIndicatorTipsLayout != null
				&& mIndicatorTipsLayout.getChildCount() == 0) {
			for (int ii = 0; ii < Coordinate.INDICATOR_IMAGE_ID.length; ii++) {

				Coordinate coordinate = coordinates.get(ii);
				if (coordinate != null) {
					ImageView imageView = generateIndicatorImage(sInstance,
							Coordinate.INDICATOR_IMAGE_ID[ii], coordinate);
					mIndicatorTipsLayout.addView(imageView);
				}
			}

			Button nextBtn = generateDoneBtn(sInstance);
			mIndicatorTipsLayout.addView(nextBtn);
		}
	}

	public static void hideTipsLayout() {
		if (mIndicatorTipsLayout != null) {
			mIndicatorTipsLayout.setVisibility(View.INVISIBLE);
		}

		if (mShakeTipsLayout != null) {
			mShakeTipsLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Places the view at the coordinate at its current size, logs the resulting bounds, then
	 * requests a redraw.
	 */
	private static void layoutImageView(ImageView imageView, Coordinate coordinate) {
		imageView.layout(coordinate.x, coordinate.y, coordinate.x
				+ imageView.getWidth(), coordinate.y + imageView.getHeight());

		LogHelper.d(TAG, "view(%d, %d, %d, %d)", imageView.getLeft(), imageView.getTop(), imageView.getRight(), imageView.getBottom());
		imageView.invalidate();
	}

	/**
	 * Positions the image through top and left margins equal to the coordinate, inside a
	 * wrap-content frame.
	 */
	private static ImageView generateIndicatorImage(Context context,
			int resourceId, Coordinate coordinate) {
		ImageView imageView = new ImageView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(coordinate.x, coordinate.y, 0, 0);
		params.gravity = Gravity.TOP;
		imageView.setLayoutParams(params);
		imageView.setImageResource(resourceId);

		return imageView;
	}

	/**
	 * Tabs are added in the order of the TAB_INDEX constants. With TAB_INDEX_INFO (0), position is
	 * 0 and setSelectedIndex passes 0 to the group.
	 */
	public void initTabs(int index) {
		int position = index * 2;
		addTab(TAG_INFO, new Intent(this, DashboardActivity.class));
		addTab(TAG_TASKS, new Intent(this, RunningAppsActivity.class));
		addTab(TAG_STATISTICS, new Intent(this, StatisticsActivity.class));
		addTab(TAG_MORE, new Intent(this, PluginActivity.class));

		setSelectedIndex(position);
	}

	/**
	 * Doubles the index before handing it to the group, e.g. 1 becomes 2.
	 */
	public void setSelectedIndex(int index) {
		int position = index * 2;
		super.setSelectedIndex(position);
	}

	/**
	 * Halves the index, e.g. 4 becomes 2, with integer division dropping odd remainders.
	 */
	public void setCurrentTab(int index) {
		int position = index / 2;
		super.setCurrentTab(position);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Flurry.onStartSession(this);
	}

	/**
	 * The Flurry session is bounded by onStart and onStop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Flurry.onEndSession(this);
	}

	/**
	 * The statics are cleared only if this is still the latest instance, so a newer instance keeps
	 * its overlays.
	 */
	@Override
	protected void onDestroy() {
		GoogleTrackerHelper.stopSession();
		PSServicesHelper.removeNewMarkStateListener(mTopAppsNewMarkStateListener);
		mPluginCenter.removeEasyPluginServiceListener(mPluginListener);
		if (sInstance == this) {
			sInstance = null;
			mShakeTipsLayout = null;
			mIndicatorTipsLayout = null;
		}
		super.onDestroy();
	}

	/**
	 * The order argument, not the call order, sets menu positions. Rating is added before exit but
	 * has order 5, so it appears last.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_INDEX_SERVICE, 0, R.string.service).setIcon(
				R.drawable.ic_menu_service);
		menu.add(0, MENU_INDEX_FILTER, 1, R.string.filter).setIcon(
				R.drawable.ic_menu_filter);
		menu.add(0, MENU_INDEX_SETTING, 2, R.string.setting).setIcon(
				R.drawable.ic_menu_setting);
		menu.add(0, MENU_INDEX_RATING_US, 5, R.string.rating_us).setIcon(
				R.drawable.ic_menu_rate_us);
		menu.add(0, MENU_INDEX_EXIT, 3, R.string.exit).setIcon(
				R.drawable.ic_menu_exit);
		menu.add(0, MENU_INDEX_SHARE, 4, R.string.share).setIcon(
				R.drawable.ic_menu_share);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INDEX_SETTING:
			gotoSettingsPage();
			break;
		case MENU_INDEX_FILTER:
			showFilterDialog();
			break;
		case MENU_INDEX_SERVICE:
			showRunningServices();
			break;
		// Calls killATK on the system manager; the menu event then still goes to super.
		case MENU_INDEX_EXIT: {
			SystemManager manager = SystemManager.getInstance(getBaseContext());
			manager.killATK();
			break;
		}
		case MENU_INDEX_SHARE:
			BaseActivity.shareApp(this);
			break;
		case MENU_INDEX_RATING_US: {
			BaseActivity.openRatingPage(this);
			break;
		}
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The settings result comes back under REQUEST_CODE_RUNNING_APPS, and RESULT_OK triggers a
	 * running-apps refresh.
	 */
	private void gotoSettingsPage() {
		Intent intent = new Intent(getBaseContext(),
				SettingActivity.class);
		startActivityForResult(intent, REQUEST_CODE_RUNNING_APPS);
	}

	/**
	 * The label and value arrays are read as parallel lists. The current level's position
	 * preselects a choice, e.g. values {1,2,3} with level 2 gives id 1. If no value matches, the
	 * first choice is selected; if values repeat, the last match wins.
	 */
	private void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.security_level_title);
		ConfigureManager configManager = ConfigureManager
				.getInstance(getBaseContext());
		int level = configManager.getSecurityLevel();
		int id = 0;
		final int[] array = getResources().getIntArray(
				R.array.security_level_value);
		for (int ii = 0; ii < array.length; ii++) {
			if (array[ii] == level) {
				id = ii;
			}
		}
		builder.setSingleChoiceItems(R.array.security_level, id,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// whichButton indexes the value array that sits beside the labels.
						int level = array[whichButton];
						ConfigureManager manager = ConfigureManager
								.getInstance(getBaseContext());
						manager.setSecurityLevel(level);
						refreshRunningAppUI();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Broadcasts only when the visible tab is RunningAppsActivity; otherwise nothing is sent.
	 */
	private void refreshRunningAppUI() {
		Activity activity = getCurrentActivity();

		if (activity instanceof RunningAppsActivity) {
			Intent intent = new Intent(BaseIntent.ACTION_REFRESH_MEMORY);
			sendBroadcast(intent);
		}
	}

	/**
	 * Opens the system settings running-services screen by its explicit component, and shows a
	 * toast if that screen cannot be found.
	 */
	private void showRunningServices() {
		try {
			Intent intent = new Intent();
			ComponentName com = new ComponentName("com.android.settings",
					"com.android.settings.RunningServices");
			intent.setComponent(com);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showToast(getBaseContext(),
					R.string.could_not_found_running_service);
		}
	}

	/**
	 * Anchored at the bottom right; a click hides both tip overlays.
	 */
	private static Button generateDoneBtn(Context context) {
		Button nextBtn = new Button(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		nextBtn.setLayoutParams(params);
		nextBtn.setBackgroundResource(R.drawable.tip_done);
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.hideTipsLayout();
			}
		});
		return nextBtn;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		switch (requestCode) {
		case REQUEST_CODE_RUNNING_APPS:
			if (Activity.RESULT_OK == resultCode) {
				refreshRunningAppUI();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_top_apps:
			handleTopAppsClick();
			break;
		// Tapping the shake tips advances to the indicator tips.
		case R.id.shake_tips_layout:
			showIndicatorLayout();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false when the overlay field is null.
	 */
	public static boolean isShakeTipsVisible() {
		boolean showing = false;
		if (mShakeTipsLayout != null) {
			if (mShakeTipsLayout.getVisibility() == View.VISIBLE) {
				showing = true;
			} else {
				showing = false;
			}
		}
		return showing;
	}

	public static boolean isIndicatorTipsVisible() {
		boolean showing = false;
		if (mIndicatorTipsLayout != null) {
			if (mIndicatorTipsLayout.getVisibility() == View.VISIBLE) {
				showing = true;
			} else {
				showing = false;
			}
		}
		return showing;
	}

	/**
	 * Shows a progress dialog that cannot be cancelled while the system and EasyBattery ignore
	 * entries are written in the background. The dialog is dismissed when the task finishes.
	 */
	private class IgnoreSystemTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog mInitiatonDialog;

		@Override
		protected Void doInBackground(Void... params) {
			SystemManager.ignoreSystemApp(getBaseContext());
			SystemManager.ignoreEasyBattery(getBaseContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissInitDialog();
		}

		@Override
		protected void onPreExecute() {
			showInitDialog();
		}

		/**
		 * Failures while showing or dismissing the dialog are caught and printed, so they do not
		 * stop the task.
		 */
		private void showInitDialog() {
			try {
				mInitiatonDialog = new ProgressDialog(MainActivity.this);
				mInitiatonDialog.setTitle(R.string.init_title);
				mInitiatonDialog.setMessage(getString(R.string.init_msg));
				mInitiatonDialog.setCancelable(false);
				mInitiatonDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void dismissInitDialog() {
			try {
				if (mInitiatonDialog != null && mInitiatonDialog.isShowing()) {
					mInitiatonDialog.dismiss();
					mInitiatonDialog = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Finishes the latest instance, if there is one.
	 */
	public static void finishMain() {
		if (sInstance != null) {
			sInstance.finish();
		}
	}
}
