/*
 * Runs the main dashboard screen. It shows a memory gauge, the battery level with estimated
 * remaining times, an auto-kill toggle, an optimize button and a battery-saver button. Battery
 * figures come from a BATTERY_CHANGED receiver that is registered in onCreate and unregistered in
 * onDestroy. Each battery update also refreshes the memory notification. onResume re-reads the
 * auto-kill state, memory usage and the battery-saver install state. Optimize runs OptimizeTask,
 * which snapshots used memory, kills tasks off the UI thread, then reports and records the result.
 * Several views are static so that the static getIndicatorCorrdinate can be called from
 * MainActivity. A handler polls until the gauge is laid out before placing the indicators.
 */
package com.task.killer;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.utils.DensityUtil;
import com.google.utils.Formater;
import com.google.utils.LogHelper;
import com.taldatec.task.killer.R;
import com.task.killer.core.BaseActivity;
import com.task.killer.core.BaseIntent;
import com.task.killer.manage.ConfigureManager;
import com.task.killer.manage.ScheduleManager;
import com.task.killer.manage.StatisticsManager;
import com.task.killer.manage.StrategyFactory;
import com.task.killer.manage.SystemManager;
import com.task.killer.model.Coordinate;
import com.task.killer.model.KillReason;
import com.task.killer.model.TaskInfo;
import com.task.killer.strategy.AbstractStrategy;
import com.task.killer.utils.GoogleTrackerHelper;
import com.task.killer.utils.ToastUtil;
import com.task.killer.view.CustomAlertDialog;
import com.task.killer.view.DashBoardView;

import java.util.HashMap;
import java.util.List;

public class DashboardActivity extends BaseActivity {
    private static final int BRIGHTNESS_DIM = 20;
    private static final int BRIGHTNESS_ON = 255;
    /**
     * Public bounds that BrightnessDialogActivity uses for its slider range. The bar spans 255 -
     * 30 = 225 steps.
     */
    public static final int MAXIMUM_BACKLIGHT = 255;
    public static final int MINIMUM_BACKLIGHT = 30;
    private static final int MSG_INIT_INDICATOR_LAYOUT = 1;
    private static final int MSG_SHOW_USER_TIPS = 0;
    /**
     * The log tag is MainActivity's simple name, so this screen's log entries appear under that
     * tag.
     */
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * The static views are assigned in initContentView and read by the static
     * getIndicatorCorrdinate, so they reflect the most recently created instance.
     */
    private static ImageView mAutokillStateImageView;
    private ImageView mBatteryChargingImageView;
    /**
     * The battery level and status stay 0 until the first battery broadcast arrives.
     * refreshMemoryData passes them to the notification as they are.
     */
    private int mBatteryLevel;
    private TextView mBatteryLevelPercent;
    private static ProgressBar mBatteryLevelProgressBar;
    private int mBatteryStatus;
    private Button mBtnBatterySaver;
    private static Button mBtnOptimize;
    private static DashBoardView mDashboardView;
    private TextView mMemoryUsageView;
    private TextView mMusicTimeView;
    private TextView mNetTimeView;
    private TextView mPhoneTimeView;
    /**
     * Used memory read in onPreExecute, then compared in onPostExecute to compute the memory
     * released.
     */
    private long preUsedMemory;
    private TextView mVideoTimeView;

    // Retries every 500 ms until the dashboard view has been laid out on screen.
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The first-launch message also shows the shake layout. MSG_INIT_INDICATOR_LAYOUT only
            // positions the indicators.
            if (msg.what == MSG_SHOW_USER_TIPS) {
                // A zero x or y coordinate, or a zero width or height, is taken to mean the view
                // is not laid out yet. The same message is then posted again 500 ms later, with no
                // limit on retries.
                int[] locaiton = new int[2];
                mDashboardView.getLocationOnScreen(locaiton);
                if (locaiton[0] == 0 || locaiton[1] == 0 || mDashboardView.getWidth() == 0 || mDashboardView.getHeight() == 0) {
                    mHandler.sendEmptyMessageDelayed(MSG_SHOW_USER_TIPS, 500);
                } else {
                    MainActivity.showShakeLayout();
                    MainActivity.initIndicatorLayout(getIndicatorCorrdinate());
                }
            } else if (msg.what == MSG_INIT_INDICATOR_LAYOUT) {
                int[] locaiton = new int[2];
                mDashboardView.getLocationOnScreen(locaiton);
                if (locaiton[0] == 0 || locaiton[1] == 0 || mDashboardView.getWidth() == 0 || mDashboardView.getHeight() == 0) {
                    mHandler.sendEmptyMessageDelayed(MSG_INIT_INDICATOR_LAYOUT, 500);
                } else {
                    MainActivity.initIndicatorLayout(getIndicatorCorrdinate());
                }
            }
        }
    };

    private final BroadcastReceiver mBatteryStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // For BATTERY_CHANGED, registration also delivers the last sticky broadcast, so the
            // battery display fills in right after onCreate. Missing extras read as 0, and level
            // is shown directly as a percentage.
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                DashboardActivity.this.mBatteryStatus = intent.getIntExtra("status", 0);
                DashboardActivity.this.mBatteryLevel = intent.getIntExtra("level", 0);
                DashboardActivity.this.updateBatteryState(DashboardActivity.this.mBatteryLevel, DashboardActivity.this.mBatteryStatus);
            }
        }
    };

    /**
     * initContentView fills the view fields that the battery receiver and the handler messages
     * later read.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        initContentView();
        registerBatteryReceiver();
        checkFirstLaunch();
    }

    /**
     * The first-launch flag is cleared right after the shortcut is created, so the shortcut and
     * the tips run only once. Later launches post the indicator message with no delay.
     */
    private void checkFirstLaunch() {
        ConfigureManager configureManager = ConfigureManager.getInstance(getBaseContext());
        if (configureManager.isFirstLaunch()) {
            SystemManager.getInstance(getBaseContext()).createShorcut();
            configureManager.setFirstLaunch(false);
            this.mHandler.sendEmptyMessageDelayed(MSG_SHOW_USER_TIPS, 500);
        } else {
            this.mHandler.sendEmptyMessage(MSG_INIT_INDICATOR_LAYOUT);
        }
    }

    /**
     * Builds a map from each Coordinate index constant to the coordinate of its view. It needs
     * initContentView to have run, and positions are only meaningful once the views are laid out,
     * which is what the handler waits for.
     */
    public static HashMap<Integer, Coordinate> getIndicatorCorrdinate() {
        HashMap<Integer, Coordinate> coordinates = new HashMap<Integer, Coordinate>();
        coordinates.put(Coordinate.INDEX_INDICATE_THE_MEMORY_USED, Coordinate.generateViewCoordinate(mDashboardView, Coordinate.INDEX_INDICATE_THE_MEMORY_USED));
        coordinates.put(Coordinate.INDEX_ONE_CLICK_TO_OPTIMIZE, Coordinate.generateViewCoordinate(mBtnOptimize, Coordinate.INDEX_ONE_CLICK_TO_OPTIMIZE));
        coordinates.put(Coordinate.INDEX_INDICATE_THE_BATTERY_STATUS, Coordinate.generateViewCoordinate(mBatteryLevelProgressBar, Coordinate.INDEX_INDICATE_THE_BATTERY_STATUS));
        coordinates.put(Coordinate.INDEX_AUTO_OPTIMIZE, Coordinate.generateViewCoordinate(mAutokillStateImageView, Coordinate.INDEX_AUTO_OPTIMIZE));
        return coordinates;
    }

    private void initContentView() {
        mDashboardView = (DashBoardView) findViewById(R.id.dash_board_view);
        mMemoryUsageView = (TextView) findViewById(R.id.memory_usage);
        mPhoneTimeView = (TextView) findViewById(R.id.phone_time);
        mMusicTimeView = (TextView) findViewById(R.id.music_time);
        mVideoTimeView = (TextView) findViewById(R.id.video_time);
        mNetTimeView = (TextView) findViewById(R.id.net_time);
        mBatteryLevelProgressBar = (ProgressBar) findViewById(R.id.BatteryPercentLargeProgressBar);
        mBatteryLevelPercent = (TextView) findViewById(R.id.BatteryPercentTextView);
        mBatteryChargingImageView = (ImageView) findViewById(R.id.BatteryChargingImageView);
        mAutokillStateImageView = (ImageView) findViewById(R.id.AutokillImageView);
        mBtnBatterySaver = (Button) findViewById(R.id.btn_battery_saver);
        mBtnOptimize = (Button) findViewById(R.id.btn_optimize);
    }

    private void refreshAutokillStateImage() {
        if (ConfigureManager.getInstance(getBaseContext()).isAutoKillEnable()) {
            mAutokillStateImageView.setImageResource(R.drawable.btn_auto_kill_on);
        } else {
            mAutokillStateImageView.setImageResource(R.drawable.btn_auto_kill_off);
        }
    }

    protected void onResume() {
        LogHelper.d(this.TAG, "==>onResume");
        refreshAutokillStateImage();
        refreshMemoryData();
        refreshBatteryBtnState();
        super.onResume();
    }

    private void refreshBatteryBtnState() {
        LinearLayout.LayoutParams parameter;
        // If the battery saver app is installed, the button gets the active style, a 6 dip top
        // margin and a 32 dip height. Otherwise it gets the not-found style, no margin and
        // wrap-content height.
        if (isBatterySaverExit()) {
            this.mBtnBatterySaver.setBackgroundResource(R.drawable.selector_btn_battery_saver);
            this.mBtnBatterySaver.setTextColor(getResources().getColor(R.color.white));
            // The cast requires the button's parent to be a LinearLayout. Changing the params in
            // place does not trigger a new layout, so requestLayout follows.
            parameter = (LinearLayout.LayoutParams) this.mBtnBatterySaver.getLayoutParams();
            parameter.topMargin = DensityUtil.dipToPixel(6);
            parameter.height = DensityUtil.dipToPixel(32);
            this.mBtnBatterySaver.requestLayout();
            return;
        }
        this.mBtnBatterySaver.setBackgroundResource(R.drawable.selector_btn_battery_saver_not_found);
        this.mBtnBatterySaver.setTextColor(getResources().getColor(R.color.black));
        parameter = (LinearLayout.LayoutParams) this.mBtnBatterySaver.getLayoutParams();
        parameter.topMargin = DensityUtil.dipToPixel(0);
        parameter.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        this.mBtnBatterySaver.requestLayout();
    }

    /**
     * Unregisters the receiver registered in onCreate, keeping the two calls paired over the
     * activity's lifetime.
     */
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(this.TAG, "==>onDestroy");
        unregisterBatteryReceiver();
    }

    private void refreshMemoryData() {
        SystemManager systemManager = SystemManager.getInstance(getBaseContext());
        String usedMemoryString = systemManager.getUsedMemoryText();
        String totalMemeroyString = systemManager.getTotalMemoryText();
        long usedMemoryLong = systemManager.getUsedMemory();
        long totalMemoryLong = systemManager.getTotalMemory();
        this.mMemoryUsageView.setText(getString(R.string.used_memory, usedMemoryString + "/" + totalMemeroyString));
        // The gauge takes a fraction, so 600 used of 1000 total gives 0.6. Because the division is
        // in float, a zero total yields NaN or Infinity rather than an exception.
        float percent = ((float) usedMemoryLong) / ((float) totalMemoryLong);
        mDashboardView.setPercent(percent);
        // Passes the cached battery fields, which are 0 until the first battery broadcast.
        systemManager.showMemoryNotification(this.mBatteryLevel, this.mBatteryStatus);
    }

    /**
     * status is the battery status extra, not the plug type.
     */
    private void updateBatteryState(int level, int status) {
        // Each remaining time is derived from the level alone by static SystemManager helpers and
        // formatted with the same time_format string.
        String remaintingTimeOnMusicString = getString(R.string.time_format, SystemManager.getRemainingTimeOnMusic(level));
        String remaintingTimeOnPhoneString = getString(R.string.time_format, SystemManager.getRemaintingTimeOnPhone(level));
        String remaintingTimeOnNetString = getString(R.string.time_format, SystemManager.getRemaintingTimeOnNet(level));
        String remaintingTimeOnVideoString = getString(R.string.time_format, SystemManager.getRemaintingTimeOnVideo(level));
        this.mMusicTimeView.setText(remaintingTimeOnMusicString);
        this.mPhoneTimeView.setText(remaintingTimeOnPhoneString);
        this.mNetTimeView.setText(remaintingTimeOnNetString);
        this.mVideoTimeView.setText(remaintingTimeOnVideoString);
        mBatteryLevelProgressBar.setProgress(level);
        this.mBatteryLevelPercent.setText(level + "%");
        // Charging at exactly 100 shows the full icon, and so does status FULL. Any other status
        // hides the icon, including the default of 0 for a missing extra.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                if (100 == level) {
                    this.mBatteryChargingImageView.setImageResource(R.drawable.battery_full_power_large);
                } else {
                    this.mBatteryChargingImageView.setImageResource(R.drawable.battery_charging_large);
                }
                this.mBatteryChargingImageView.setVisibility(View.VISIBLE);
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                this.mBatteryChargingImageView.setImageResource(R.drawable.battery_full_power_large);
                this.mBatteryChargingImageView.setVisibility(View.VISIBLE);
                break;
            default:
                this.mBatteryChargingImageView.setVisibility(View.GONE);
                break;
        }
        // When called from the receiver, level and status equal the cached fields, so the
        // notification matches what refreshMemoryData sends.
        SystemManager.getInstance(getBaseContext()).showMemoryNotification(level, status);
    }

    /**
     * Dispatches on the view id. Ids not listed here are ignored.
     */
    public void onClick(View view) {
        // Only the auto-kill case uses this. It starts true and is flipped to false when auto-kill
        // is currently on, which inverts the stored state.
        boolean newSatue = true;
        switch (view.getId()) {
            case R.id.btn_battery_saver:
                // An installed battery saver is launched directly. Otherwise a dialog offers the
                // store page. Both paths log the click with an installed or not_installed label.
                if (isBatterySaverExit()) {
                    GoogleTrackerHelper.trackClickOnBatterySaver(getBaseContext(), GoogleTrackerHelper.Action.battery_saver_button_click, "installed", 1);
                    launchApp(getBaseContext(), "com.easy.battery.saver");
                } else {
                    GoogleTrackerHelper.trackClickOnBatterySaver(getBaseContext(), GoogleTrackerHelper.Action.battery_saver_button_click, "not_installed", 1);
                    showBatterySaverDialog();
                }
                return;
            case R.id.btn_optimize:
                GoogleTrackerHelper.trackClickOnOptimizeBtn(getBaseContext(), GoogleTrackerHelper.Action.optimize_button_click, "", 1);
                new OptimizeTask().execute();
                return;
            case R.id.btn_task_manager:
                Intent runningAppsActivityIntent = new Intent(getBaseContext(), RunningAppsActivity.class);
                // An existing RunningAppsActivity is brought forward and activities above it are
                // cleared.
                runningAppsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(runningAppsActivityIntent);
                return;
            case R.id.phone_time:
                ToastUtil.showToast(getBaseContext(), getString(R.string.left_battery_for_phone, this.mPhoneTimeView.getText()));
                return;
            case R.id.net_time:
                ToastUtil.showToast(getBaseContext(), getString(R.string.left_battery_for_net, this.mNetTimeView.getText()));
                return;
            case R.id.music_time:
                ToastUtil.showToast(getBaseContext(), getString(R.string.left_battery_for_music, this.mMusicTimeView.getText()));
                return;
            case R.id.video_time:
                ToastUtil.showToast(getBaseContext(), getString(R.string.left_battery_for_video, this.mVideoTimeView.getText()));
                return;
            case R.id.ShowTipButton:
                MainActivity.initIndicatorLayout(getIndicatorCorrdinate());
                MainActivity.showIndicatorLayout();
                return;
            case R.id.AutokillLayout:
                // Toggles auto-kill and starts or stops its schedule to match the new state, then
                // redraws the toggle image.
                ConfigureManager configureManager = ConfigureManager.getInstance(getBaseContext());
                ScheduleManager scheduleManager = ScheduleManager.getInstance(getBaseContext());
                boolean status = configureManager.isAutoKillEnable();
                if (status) {
                    newSatue = false;
                }
                configureManager.setAutoKillEnable(newSatue);
                if (status) {
                    scheduleManager.stopAutoKillSchedule();
                    ToastUtil.showToast(getBaseContext(), R.string.auto_kill_off);
                } else {
                    scheduleManager.startAutoKillSchedule();
                    // Enabling auto-kill also turns off shake optimize and stops ShakeService, and
                    // shows a different toast when that happens.
                    if (configureManager.isShakeOptimizeEnable()) {
                        configureManager.setShakeOptimizeEnable(false);
                        ShakeService.stopService(getBaseContext());
                        ToastUtil.showToast(getBaseContext(), R.string.auto_kill_on_extra);
                    } else {
                        ToastUtil.showToast(getBaseContext(), R.string.auto_kill_on);
                    }
                }
                refreshAutokillStateImage();
                return;
            default:
                return;
        }
    }

    /**
     * The Yes button logs the package click and opens its store page. No has a null listener, so
     * it only dismisses the dialog.
     */
    private void showBatterySaverDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setIcon(R.drawable.pop_list);
        builder.setTitle(R.string.battery_saver_plugin);
        builder.setMessage(R.string.battery_saver_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GoogleTrackerHelper.savePackageClickEvent(DashboardActivity.this.getBaseContext(), "com.easy.battery.saver");
                BaseActivity.openBrowser(DashboardActivity.this.getBaseContext(), "market://details?id=com.easy.battery.saver&referrer=utm_source%3Dtaskkiller%26utm_medium%3Dinapp%26utm_campaign%3Dpromotion");
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent. That exception is
     * logged and the method returns false. It is checked on every resume and on every click of the
     * button.
     */
    private boolean isBatterySaverExit() {
        boolean isExit = false;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.easy.battery.saver", 0);
            if (packageInfo != null) {
                isExit = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.d(this.TAG, "Battery Saver Not Found!");
        }
        return isExit;
    }

    private void registerBatteryReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        registerReceiver(this.mBatteryStateReceiver, intentFilter);
    }

    private void unregisterBatteryReceiver() {
        unregisterReceiver(this.mBatteryStateReceiver);
    }

    /**
     * Public entry point that re-reads the memory figures, updates the gauge and refreshes the
     * notification.
     */
    public void onMemoryRefresh() {
        refreshMemoryData();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background kill. The progress
     * dialog is created in the first and dismissed in the second.
     */
    private class OptimizeTask extends AsyncTask<Void, Void, List<TaskInfo>> {
        private ProgressDialog mProcessDialog;

        /**
         * Gets running apps from the memory strategy and returns only the tasks that
         * manualKillTasks actually terminated.
         */
        protected List<TaskInfo> doInBackground(Void... params) {
            AbstractStrategy strategy = StrategyFactory.getStrategy(DashboardActivity.this.getBaseContext(), StrategyFactory.Stragety.MEMORY_STRATEGY);
            return SystemManager.getInstance(DashboardActivity.this.getBaseContext()).manualKillTasks(strategy.getRunningApps());
        }

        protected void onPostExecute(List<TaskInfo> terminateTask) {
            SystemManager systemManager = SystemManager.getInstance(DashboardActivity.this.getBaseContext());
            long currentUsedMemory = systemManager.getUsedMemory();
            // The difference is taken against preUsedMemory as read in onPreExecute. For example,
            // 700 MB before and 550 MB after reports 150 MB; a rise reports 0. With no kills, the
            // figure is forced to 0.
            long newReleaseMemory = Math.max(0, DashboardActivity.this.preUsedMemory - currentUsedMemory);
            if (terminateTask.size() == 0) {
                newReleaseMemory = 0;
            }
            // The toast shows the number of killed tasks and the released memory formatted by
            // Formater.
            String optimizeResult = DashboardActivity.this.getString(R.string.optimize_result, terminateTask.size(), Formater.formatFileSize(newReleaseMemory));
            ToastUtil.showToast(DashboardActivity.this.getBaseContext(), optimizeResult);
            // Broadcasts a memory refresh so that other registered components can re-read usage
            // after the kill.
            Intent memoryRefreshIntent = new Intent(BaseIntent.ACTION_REFRESH_MEMORY);
            DashboardActivity.this.sendBroadcast(memoryRefreshIntent);
            dismissProcessDialog();
            // Records the killed tasks and the released amount under the user-click reason.
            StatisticsManager.recordStaticsItem(DashboardActivity.this.getBaseContext(), terminateTask, newReleaseMemory, KillReason.REASON_CONTENT_USR_CLICK);
        }

        protected void onPreExecute() {
            DashboardActivity.this.preUsedMemory = SystemManager.getInstance(DashboardActivity.this.getBaseContext()).getUsedMemory();
            showProcessDialog();
        }

        private void showProcessDialog() {
            try {
                this.mProcessDialog = new ProgressDialog(DashboardActivity.this);
                this.mProcessDialog.setTitle(R.string.optimize_title);
                this.mProcessDialog.setMessage(DashboardActivity.this.getText(R.string.optimize_msg));
                // Being non-cancelable, the dialog stays up until onPostExecute dismisses it. Any
                // failure to show it is printed, and the task still runs.
                this.mProcessDialog.setCancelable(false);
                this.mProcessDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The field is cleared after dismissing, so a second call does nothing.
         */
        private void dismissProcessDialog() {
            try {
                if (this.mProcessDialog != null && this.mProcessDialog.isShowing()) {
                    this.mProcessDialog.dismiss();
                    this.mProcessDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block always requests garbage collection, whether or not the dismiss
                // succeeded.
                System.gc();
            }
        }
    }
}
