/*
 * Gathers device utilities behind one weakly held shared instance. It reads memory figures from
 * ActivityManager and /proc/meminfo, estimates battery run times, switches Wi-Fi, Bluetooth, GPS,
 * sync and brightness settings, and posts or cancels two notifications. It also parses one run of
 * top into per-pid CPU usage and stops processes through ActivityManager.restartPackage. The
 * memory helpers feed the ongoing memory notification, which shows used and total bytes next to a
 * battery level the caller supplies. The kill methods take a TaskInfo list from the caller, filter
 * it, stop each chosen process, empty the input list and return the ones they stopped.
 */
package com.task.killer.manage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.google.utils.Formater;
import com.google.utils.LogHelper;
import com.taldatec.task.killer.R;
import com.task.killer.ApplicationCore;
import com.task.killer.MainActivity;
import com.task.killer.NoneSerive;
import com.task.killer.core.BaseActivity;
import com.task.killer.core.BaseIntent;
import com.task.killer.database.DataManager;
import com.task.killer.model.TaskCpuItem;
import com.task.killer.model.TaskInfo;
import com.task.killer.strategy.AbstractStrategy;
import com.task.killer.utils.ToastUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SystemManager {
    /**
     * Multipliers applied to the music-time estimate: at full charge that estimate is 10 hours, so
     * video gives 5, phone 6 and network 4 hours.
     */
    private static final float VIDEO_TIME_RATE = 0.5f;
    private static final float PHONE_TIME_RATE = 0.6f;
    /**
     * Hours of music playback assumed at a battery level of 100; every other run-time estimate
     * scales from this figure.
     */
    private static final float BASE_MUSIC_BATTERY = 10.0f;
    private static final float NET_TIME_RATE = 0.4f;
    /**
     * Fixed notification ids: the memory notification and the optimize-result notification each
     * replace their own earlier copy, and the cancel methods remove them by the same id.
     */
    private static final int MEMORY_NOTIFICATION_ID = 1010;
    private static final int AUTOKILL_NOTIFICATION_ID = 1020;
    /**
     * Held weakly, so the shared instance can be garbage collected once no caller keeps it;
     * getInstance then builds a new one.
     */
    private static WeakReference<SystemManager> sInstanceReference;
    /**
     * Cached once by the first version check that runs; every later check compares against this
     * value.
     */
    private static Integer SDK_INT = null;  //android版本对应的API
    private final Context mContext;
    /**
     * Formats the current time as hour and minute for the result notifications, e.g. 14:05.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    /**
     * Fetched lazily by ensureNotificationManager; every method that uses it calls that method
     * first.
     */
    private NotificationManager mNotificationManager;
    // the intent to add/remove a shortcut
    private final String SHORTCUT_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
    private final String SHORTCUT_UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    /**
     * Launch target of the home-screen shortcut built by createShorcut.
     */
    private final String OUR_CLASS_NAME = MainActivity.class.getName();
    private final String SHORTCUT_KEY_DUPLICATE = "duplicate";

    private final String TAG = SystemManager.class.getSimpleName();

    private SystemManager(Context context) {
        this.mContext = context;
    }

    /**
     * Synchronized, so concurrent callers cannot each build and publish their own instance. The
     * context is only stored when a new instance is built; while a live instance exists, the
     * context passed in later calls is ignored.
     */
    public static synchronized SystemManager getInstance(Context context) {
        SystemManager systemManager = sInstanceReference == null ? null : sInstanceReference.get();
        if (systemManager == null) {
            systemManager = new SystemManager(context);
            sInstanceReference = new WeakReference<SystemManager>(systemManager);
        }
        return systemManager;
    }

    /**
     * 获取可用内存
     *
     * @return 单位字节
     */
    public long getAvailableMemory() {
        // Reads ActivityManager.MemoryInfo.availMem in bytes, the same value getAvailMemory
        // returns; getUsedMemory subtracts it from the total.
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Builds the ongoing memory and battery notification, but only when the user setting reported
     * by ConfigureManager allows it; otherwise it does nothing. batteryPercent is shown as given
     * and used directly as the progress value on a 0 to 100 bar.
     */
    public void showMemoryNotification(int batteryPercent, int batteryStatus) {
        ensureNotificationManager();// 确保变量mNotificationManager被初始化
        ConfigureManager configureManager = ConfigureManager.getInstance(mContext);
        if (configureManager.isShowNotificationEnable()) {
            RemoteViews mProgressBarRemoteViews = new RemoteViews(mContext.getPackageName(),
                    R.layout.notification);
            Notification notification = new Notification();
            notification.icon = R.drawable.noitification_mini_icon;
            notification.when = System.currentTimeMillis();
            notification.tickerText = "";
            // An ongoing event cannot be swiped away; cancelMemoryNotification, which killATK also
            // calls, removes it.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.ledARGB = Color.BLUE;

            // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses any existing
            // PendingIntent for the same intent and updates it.
            Intent notificationIntent = new Intent(mContext, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // setLatestEventInfo installs a standard layout, so the custom RemoteViews must be
            // assigned after it to take effect.
            notification.setLatestEventInfo(mContext, "", mContext.getText(R.string.notification_text),
                    contentIntent);
            notification.contentView = mProgressBarRemoteViews;

            long usedMemory = getUsedMemory();
            long totalMemory = getTotalMemory();
            int memoryPercent = 0;
            // Example: 1.5 GB used of 3 GB total gives 50. A total of 0 means /proc/meminfo could
            // not be read, and the else branch then computes against used plus 80, which avoids
            // dividing by zero.
            if (totalMemory != 0)
                memoryPercent = (int) (usedMemory * 100 / totalMemory);
            else
                memoryPercent = (int) (usedMemory * 100 / (usedMemory + 80));
            // 设置内存占有进度条
            mProgressBarRemoteViews.setProgressBar(R.id.MemoryPercentProgressBar, 100, memoryPercent,
                    false);
            // Shows formatted used and total sizes joined by a slash inside the memory_used
            // string, for example "1.5 GB/3 GB" if Formater prints sizes that way.
            mProgressBarRemoteViews.setTextViewText(R.id.MemoryUsedTextView,
                    mContext.getString(R.string.memory_used, getUsedMemoryText() + '/'
                            + getTotalMemoryText()));

            // 设置电池占有进度条
            mProgressBarRemoteViews.setTextViewText(R.id.BatteryPercentTextView,
                    batteryPercent + "%");
            mProgressBarRemoteViews.setProgressBar(R.id.BatteryPercentProgressBar, 100,
                    batteryPercent, false);

            // A failure to post is only printed, so the caller never sees an exception from here.
            try {
                mNotificationManager.notify(MEMORY_NOTIFICATION_ID, notification);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.gc();
            }
        }
    }

    /**
     * SDK checks: each one fills the shared SDK_INT cache on first use and compares it with the
     * named release code.
     */
    public static boolean isFroyoOrLater() {
        if (SDK_INT == null) {
            SDK_INT = Build.VERSION.SDK_INT;
        }
        return SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean isGingerbreadOrlater() {
        if (SDK_INT == null) {
            SDK_INT = Build.VERSION.SDK_INT;
        }
        return SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isHoneyOrlater() {
        if (SDK_INT == null) {
            SDK_INT = Build.VERSION.SDK_INT;
        }
        return SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Removes the ongoing memory notification by its fixed id.
     */
    public void cancelMemoryNotification() {
        ensureNotificationManager();
        mNotificationManager.cancel(MEMORY_NOTIFICATION_ID);
    }

    /**
     * Adds to the DataManager ignore list the process name of each installed package that has the
     * system flag, passes TaskInfo.isPersistentApp, and is not reported as a system process by
     * AbstractStrategy.isSystemProcess. Names that are already ignored are skipped, so running
     * this again adds no duplicates.
     */
    public static void ignoreSystemApp(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES
                | PackageManager.GET_PERMISSIONS | PackageManager.GET_GIDS
                | PackageManager.GET_SIGNATURES);

        DataManager dataManager = DataManager.getInstance(context);
        int count = list.size();
        for (int i = 0; i < count; i++) {
            PackageInfo packageInfo = list.get(i);
            if (packageInfo.applicationInfo != null
                    && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1
                    && TaskInfo.isPersistentApp(packageInfo)
                    && !AbstractStrategy.isSystemProcess(packageInfo.applicationInfo.processName)) {
                String processName = packageInfo.applicationInfo.processName;
                if (!dataManager.isPackageIgnored(processName)) {
                    dataManager.addIgnorePackage(processName);
                }
            }
        }
    }

    /**
     * Adds each name in BaseIntent.INTERNAL_IGNORE_LIST to the ignore list unless it is already
     * there, so repeated calls change nothing.
     */
    public static void ignoreEasyBattery(Context context) {
        DataManager dataManager = DataManager.getInstance(context);
        for (int i = 0; i < BaseIntent.INTERNAL_IGNORE_LIST.length; i++) {
            if (!dataManager.isPackageIgnored(BaseIntent.INTERNAL_IGNORE_LIST[i])) {
                dataManager.addIgnorePackage(BaseIntent.INTERNAL_IGNORE_LIST[i]);
            }
        }
    }

    public void killATK() {
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        killATK(activityManager);
    }

    /**
     * Cancels the ongoing memory notification first, so it does not stay on screen after the app
     * stops. From Froyo on, shutdown goes through ApplicationCore.quit; on older releases the
     * app's own package is passed to restartPackage.
     */
    public void killATK(ActivityManager activityManager) {
        cancelMemoryNotification();
        String packageName = mContext.getPackageName();
        if (isFroyoOrLater()) {
            ApplicationCore.quit(mContext);
        } else {
            activityManager.restartPackage(packageName);
        }
    }

    /**
     * Stops the named package through ActivityManager.restartPackage; the public overloads and
     * kill loops all end here.
     */
    public void killApp(String packageName, ActivityManager activityManager) {
        activityManager.restartPackage(packageName);
    }

    /**
     * The name passed in goes unchanged to restartPackage as a package name; the kill loops pass
     * TaskInfo process names the same way.
     */
    public void killApp(String processName) {
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        killApp(processName, activityManager);
    }

    /**
     * 获取可用内存,get available memory of system，
     * 此处是系统的可用内存ActivityManager.MemoryInfo.availMem，而非free和cache内存之和
     *
     * @return 带单位的字符串
     */
    public String getAvailMemoryText() {
        // Formats availMem as a size string with a unit.
        return Formater.formatFileSize(getAvailMemory());
    }

    /**
     * @return 可用内存总量，单位字节
     */
    public long getAvailMemory() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // mi.availMem; 当前系统的可用内存
        return mi.availMem;
    }

    /**
     * @return 占有内存总量，单位字节
     */
    public long getUsedMemory() {
        // Total from /proc/meminfo minus availMem from ActivityManager, in bytes; when the total
        // read fails and returns 0, the result is negative.
        return (getTotalMemory() - getAvailableMemory());
    }

    public String getUsedMemoryText() {
        return Formater.formatFileSize(getUsedMemory());
    }

    /**
     * @return System total memory, unit is byte, return 0 if fail
     */
    public long getTotalMemory() {
        long totalMemorySize = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");// 该文件为 Linux 与版本相关的内存信息
            BufferedReader bufferedReader = new BufferedReader(fr, 8192);
            String memoryLine = bufferedReader.readLine();// 读取内存的信息
            // the first line looks like "MemTotal: ? kB"
            if (!TextUtils.isEmpty(memoryLine)) {
                String[] totalMemory = memoryLine.split("\\s+");
                if (TextUtils.isDigitsOnly(totalMemory[1])) {
                    totalMemorySize = Long.parseLong(totalMemory[1]) * 1024;// 返回该值的大小
                }
            }
            bufferedReader.close();
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
        return totalMemorySize;
    }

    public String getTotalMemoryText() {
        return Formater.formatFileSize(getTotalMemory());
    }

    /**
     * @param batteryLevel 电池量
     * @return 能够听音乐的时间，单位为小时
     */
    public static float getRemainingTimeOnMusic(int batteryLevel) {
        // 满电时可以听10小时音乐，按当前电量比例换算
        float remainingMusicTime = (float) (batteryLevel * BASE_MUSIC_BATTERY / 100.0);
        return remainingMusicTime;
    }

    /**
     * @param batteryLevel 电池量
     * @return 能够打电话的时间，单位为小时
     */
    public static float getRemaintingTimeOnPhone(int batteryLevel) {
        // Music time times 0.6: a level of 50 gives 5.0 × 0.6 = 3.0 hours.
        return SystemManager.getRemainingTimeOnMusic(batteryLevel) * PHONE_TIME_RATE;
    }

    /**
     * @param batteryLevel 电池量
     * @return 能够上网的时间，单位为小时
     */
    public static float getRemaintingTimeOnNet(int batteryLevel) {
        // Music time times 0.4: a level of 50 gives 2.0 hours.
        return SystemManager.getRemainingTimeOnMusic(batteryLevel) * NET_TIME_RATE;
    }

    /**
     * @param batteryLevel 电池量
     * @return 能够看视频的时间，单位为小时
     */
    public static float getRemaintingTimeOnVideo(int batteryLevel) {
        // Music time times 0.5: a level of 50 gives 2.5 hours.
        return SystemManager.getRemainingTimeOnMusic(batteryLevel) * VIDEO_TIME_RATE;
    }

    /**
     * check if the WIFI is on
     *
     * @return true only if the WIFI is on, otherwise false.
     */
    public boolean isWifiEnable() {
        WifiManager wManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager is reported as Wi-Fi off.
        return wManager != null ? wManager.isWifiEnabled() : false;
    }

    /**
     * toggle the WIFI
     */
    public void toggleWifi() {
        // Reads the current state and requests the opposite; with no WifiManager it does nothing.
        WifiManager wManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wManager != null) {
            boolean enabled = wManager.isWifiEnabled();
            wManager.setWifiEnabled(!enabled);
        }
    }

    /**
     * @return true if bluetooth is on
     */
    public boolean isBluetoothEnable() {
        // Reports off when the device has no default adapter or when the query throws.
        boolean enabled = false;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                enabled = bluetoothAdapter.isEnabled();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * enables the bluetooth
     */
    public void enableBluetooth() {
        // Bluetooth is only switched from Eclair on; on earlier releases, with no adapter, or when
        // the call throws, the state is left unchanged.
        if (isEclairOrLater()) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.enable();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * disable the bluetooth
     */
    public void disableBluetooth() {
        if (isEclairOrLater()) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.disable();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * toggle bluetooth
     */
    public void toggleBluetooth() {
        // Decides from the current reading, so a failed reading counts as off and leads to an
        // enable request.
        boolean enabled = isBluetoothEnable();

        if (enabled) {// on ,turn it off
            disableBluetooth();
        } else { // off, turn it on
            enableBluetooth();
        }
    }

    public static boolean isEclairOrLater() {
        if (SDK_INT == null) {
            SDK_INT = Build.VERSION.SDK_INT;
        }
        return SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    /**
     * @return true if GPS location is enable
     */
    public boolean isGPSEnable() {
        // Returns true when the comma-separated list of allowed location providers contains "gps";
        // a null setting counts as disabled.
        String gpsKey = Settings.Secure.LOCATION_PROVIDERS_ALLOWED;
        String strStatus = Settings.Secure.getString(mContext.getContentResolver(), gpsKey);
        return (null != strStatus) ? strStatus.contains("gps") : false;
    }

    /**
     * @return true if need to jump to the GPS location setting page, otherwise false.
     */
    public boolean isNeedJumpToGPSSettingActivity() {
        // Always returns true, so callers always take the settings-page route.
        return true;
    }

    /**
     * jump to the GPS setting page
     */
    public void jumpToGPSSettingActivity() {
        // FLAG_ACTIVITY_NEW_TASK is required because mContext need not be an Activity; a failure
        // to start the page is logged under TAG instead of thrown.
        try {
            Intent enableGpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            enableGpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(enableGpsIntent);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.d(TAG, "Fail to find Location Settings");
        }
    }

    /**
     * Sends a broadcast to the settings app's widget provider with the ALTERNATIVE category and a
     * custom data URI; a cancelled PendingIntent is only printed.
     */
    public void toggleGPS() {
        Intent gpsIntent = new Intent();
        gpsIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
        gpsIntent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(mContext, 0, gpsIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Auto-sync methods read and write the global master-sync switch through ContentResolver's
     * static methods; the toggle reads first and writes the opposite.
     */
    public boolean isAutoSyncEnable() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    public void enableAutoSync() {
        ContentResolver.setMasterSyncAutomatically(true);
    }

    public void disableAutoSync() {
        ContentResolver.setMasterSyncAutomatically(false);
    }

    public void toggleAutoSync() {
        boolean autoSync = isAutoSyncEnable();
        ContentResolver.setMasterSyncAutomatically(!autoSync);
    }

    /**
     * Returns true only when the brightness mode setting equals SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
     * a missing setting is printed and counts as manual.
     */
    public boolean isAutoBrightness() {
        boolean automicBrightness = false;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            int automaticModeInt = Settings.System.getInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (automaticModeInt == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                automicBrightness = true;
            } else {
                automicBrightness = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
        return automicBrightness;
    }

    /**
     * Changes only this activity window's brightness, not the system setting. Example: 128 gives
     * 128 / 255 ≈ 0.502; values outside 0 to 255 are passed on without clamping.
     */
    public void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // 总的亮度值为255，换算到类型为float窗体亮度范围：0.0-1.0，得到占比系数为1/255
        lp.screenBrightness = brightness * (1.0f / 255.0f);
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Writes the system-wide brightness, 0 to 255, and then notifies observers of the
     * SCREEN_BRIGHTNESS URI so they see the change.
     */
    public void saveBrightness(int brightness) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = android.provider.Settings.System
                .getUriFor(android.provider.Settings.System.SCREEN_BRIGHTNESS);
        android.provider.Settings.System.putInt(resolver,
                android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
        resolver.notifyChange(uri, null);
    }

    /**
     * The auto and manual brightness methods write the mode setting and then notify observers of
     * the SCREEN_BRIGHTNESS URI.
     */
    public void startAutoBrightness() {
        ContentResolver contentResolver = mContext.getContentResolver();
        android.provider.Settings.System.putInt(contentResolver,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Uri uri = android.provider.Settings.System
                .getUriFor(android.provider.Settings.System.SCREEN_BRIGHTNESS);
        contentResolver.notifyChange(uri, null);
    }

    public void stopAutoBrightness() {
        ContentResolver contentResolver = mContext.getContentResolver();
        android.provider.Settings.System.putInt(contentResolver,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Uri uri = android.provider.Settings.System
                .getUriFor(android.provider.Settings.System.SCREEN_BRIGHTNESS);
        contentResolver.notifyChange(uri, null);
    }

    /**
     * Returns 0 when the setting cannot be read.
     */
    public int getScreenBrightness() {
        int nowBrightnessValue = 0;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            nowBrightnessValue = android.provider.Settings.System.getInt(contentResolver,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
        return nowBrightnessValue;
    }

    /**
     * Writes the mode value as given, without checking it against the automatic and manual
     * constants.
     */
    public void setBrightnessMode(int brightnessMode) {
        ContentResolver resolver = mContext.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
    }

    public int getBrightnessMode() {
        // A missing setting reads as automatic.
        int nowBrightnessModeValue = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            nowBrightnessModeValue = android.provider.Settings.System.getInt(contentResolver,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            nowBrightnessModeValue = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } finally {
            System.gc();
        }
        return nowBrightnessModeValue;
    }

    /**
     * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home-screen icon that
     * launches MainActivity. The duplicate extra set to false asks launchers that honour it not to
     * add a second copy, and the label comes from BaseActivity.getAppName for this package.
     */
    public void createShorcut() {
        Context appContext = mContext;
        // create the launch intent
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setComponent(new ComponentName(appContext.getPackageName(), OUR_CLASS_NAME));

        // build the link
        Intent intent = new Intent(SHORTCUT_INSTALL);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(SHORTCUT_KEY_DUPLICATE, false);
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(appContext,
                R.drawable.icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, BaseActivity.getAppName(appContext,
                appContext.getPackageName()));

        // send the intent to add the shortcut
        appContext.sendBroadcast(intent);
    }
    // ************************************* 自动杀进程 *************************

    // 确保变量mNotificationManager被初始化
    private void ensureNotificationManager() {
        // Fetches the service only on first use and reuses it after that.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Posts the auto-kill result under the shared result id, so it replaces any earlier auto-kill
     * or shake result. targetNumbers and the formatted spareMemory appear in the title, summary,
     * ticker and optional toast. FLAG_AUTO_CANCEL removes the notification when tapped, and
     * tapping only starts NoneSerive. A failure to post is ignored without printing, and the toast
     * is still shown.
     */
    public void showAutoKillNotification(int targetNumbers, long spareMemory,
            boolean showResultToast) {
        ensureNotificationManager();// 确保变量mNotificationManager被初始化
        RemoteViews mProgressBarRemoteViews = new RemoteViews(mContext.getPackageName(),
                R.layout.notification_auto_kill);
        Notification notification = new Notification();
        notification.icon = R.drawable.noitification_mini_icon;
        notification.when = System.currentTimeMillis();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = Color.BLUE;
        String nowTime = dateFormat.format(new Date(System.currentTimeMillis()));
        String optimizeResultTitle = mContext.getString(R.string.auto_kill_result_title, nowTime);
        String freeSpareMemoryText = Formater.formatFileSize(spareMemory);
        String resultText = mContext.getString(R.string.auto_kill_result_summary, targetNumbers,
                freeSpareMemoryText);
        notification.tickerText = mContext.getString(R.string.auto_kill_ticker, nowTime,
                targetNumbers, freeSpareMemoryText);

        Intent autokillNotificationIntent = new Intent(mContext, NoneSerive.class);
        PendingIntent contentIntent = PendingIntent.getService(mContext, 0,
                autokillNotificationIntent, 0);
        notification.setLatestEventInfo(mContext, "", mContext.getText(R.string.notification_text),
                contentIntent);
        notification.contentView = mProgressBarRemoteViews;
        mProgressBarRemoteViews.setTextViewText(R.id.NotifyAutoKillTitleTextView,
                optimizeResultTitle);
        mProgressBarRemoteViews.setTextViewText(R.id.AutoOptimizeResultTextView, resultText);

        try {
            mNotificationManager.notify(AUTOKILL_NOTIFICATION_ID, notification);
        } catch (Exception e) {
        } finally {
            System.gc();
        }

        if (showResultToast) {
            ToastUtil.showToast(mContext,mContext.getString(R.string.optimize_result,
                            targetNumbers, freeSpareMemoryText));
        }
    }

    /**
     * Same steps and shared id as showAutoKillNotification, but the title, summary and ticker use
     * the shake_optimize strings; the toast text uses the same optimize_result string.
     */
    public void showShakeOptimizeNotification(int targetNumbers, long spareMemory,
            boolean showResultToast) {
        ensureNotificationManager();// 确保变量mNotificationManager被初始化
        RemoteViews mProgressBarRemoteViews = new RemoteViews(mContext.getPackageName(),
                R.layout.notification_auto_kill);
        Notification notification = new Notification();
        notification.icon = R.drawable.noitification_mini_icon;
        notification.when = System.currentTimeMillis();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = Color.BLUE;
        String nowTime = dateFormat.format(new Date(System.currentTimeMillis()));
        String optimizeResultTitle = mContext.getString(R.string.shake_optimize_result_title,
                nowTime);
        String freeSpareMemoryText = Formater.formatFileSize(spareMemory);
        String resultText = mContext.getString(R.string.shake_optimize_result_summary,
                targetNumbers, freeSpareMemoryText);
        notification.tickerText = mContext.getString(R.string.shake_optimize_ticker, nowTime,
                targetNumbers, freeSpareMemoryText);

        Intent autokillNotificationIntent = new Intent(mContext, NoneSerive.class);
        PendingIntent contentIntent = PendingIntent.getService(mContext, 0,
                autokillNotificationIntent, 0);
        notification.setLatestEventInfo(mContext, "", mContext.getText(R.string.notification_text),
                contentIntent);
        notification.contentView = mProgressBarRemoteViews;
        mProgressBarRemoteViews.setTextViewText(R.id.NotifyAutoKillTitleTextView,
                optimizeResultTitle);
        mProgressBarRemoteViews.setTextViewText(R.id.AutoOptimizeResultTextView, resultText);

        try {
            mNotificationManager.notify(AUTOKILL_NOTIFICATION_ID, notification);
        } catch (Exception e) {
        } finally {
            System.gc();
        }

        if (showResultToast) {
            ToastUtil.showToast(mContext,
                    mContext.getString(R.string.optimize_result, targetNumbers,
                            freeSpareMemoryText));
        }
    }

    /**
     * Removes whichever result notification is showing, auto-kill or shake, since both use this
     * id.
     */
    public void cancelAutoKillNotification() {
        ensureNotificationManager();// 确保变量mNotificationManager被初始化
        mNotificationManager.cancel(AUTOKILL_NOTIFICATION_ID);
    }

    /**
     * 运行一次top命令，解析出各进程的pid和CPU占有率
     * 该方法占有时间较长，建议使用线程来调用
     *
     * @return 各进程的CPU占有情况
     */
    public static List<TaskCpuItem> readCPUUsageList() {
        List<TaskCpuItem> cpuItemList = new ArrayList<TaskCpuItem>();
        Process proc = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            // top runs once ("-n 1"), lists at most 100 processes ("-m 100") and waits one second
            // ("-d 1"), so this call blocks for at least that long.
            proc = runtime.exec("top -m 100 -n 1 -d 1");
            InputStream is = proc.getInputStream();

            // read the top output
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            StringBuilder strBuilder = new StringBuilder();

            String line;
            // All output is buffered before parsing, which ties the loop's end to top closing its
            // output.
            while ((line = in.readLine()) != null) {
                strBuilder.append(line);
                strBuilder.append("\n");
            }
            in.close();
            is.close();
            String str = strBuilder.toString();

            if (!TextUtils.isEmpty(str)) {
                String[] topInfos = str.split("\n");
                if (topInfos != null) {
                    int count = topInfos.length;
                    for (int i = 0; i < count; i++) {
                        //把多个连续空白字符组成的字符串替换成一个空格
                        String topLine = topInfos[i].replaceAll("\\s{1,}", " ");
                        String[] topColumn = topLine.trim().split(" ");
                        if (topColumn.length == 9 && !TextUtils.isEmpty(topColumn[0])
                                && TextUtils.isDigitsOnly(topColumn[0])) {
                            String pidStr = topColumn[0];
                            String cpuUsage = topColumn[1];
                            cpuUsage = cpuUsage.replace("%", "");
                            if (TextUtils.isDigitsOnly(cpuUsage) && TextUtils.isDigitsOnly(pidStr)) {
                                int pid = Integer.parseInt(pidStr);
                                int usage = Integer.parseInt(cpuUsage);

                                TaskCpuItem cpuItem = new TaskCpuItem(pid, usage);
                                cpuItemList.add(cpuItem);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ends top if it still runs and closes its streams.
            if (proc != null) {
                proc.destroy();
            }
            System.gc();
        }
        return cpuItemList;
    }

    /**
     * Stops every task in the list without any filter, records each as stopped, then empties the
     * caller's list; the returned list is a new one.
     */
    public List<TaskInfo> autoKillTasksInCPU(List<TaskInfo> checkedTaskList) {
        List<TaskInfo> stoppedTaskList = new ArrayList<TaskInfo>();
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        int taskCount = checkedTaskList.size();
        for (int i = 0; i < taskCount; i++) {
            TaskInfo taskInfo = checkedTaskList.get(i);
            killApp(taskInfo.getProcessName(), activityManager);
            stoppedTaskList.add(taskInfo);
        }
        checkedTaskList.clear();
        return stoppedTaskList;
    }

    /**
     * Skips this app's own package name and any task whose importance is foreground or visible;
     * every other task is stopped. The caller's list is emptied whether or not a task was stopped.
     */
    public List<TaskInfo> autoKillTasksInMemory(List<TaskInfo> checkedTaskList) {
        List<TaskInfo> stoppedTaskList = new ArrayList<TaskInfo>();
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        int taskCount = checkedTaskList.size();
        String ourProcessName = mContext.getPackageName();
        for (int i = 0; i < taskCount; i++) {
            TaskInfo taskInfo = checkedTaskList.get(i);
            // 不检查自身和重要进程
            if (!ourProcessName.equals(taskInfo.getProcessName())
                    && taskInfo.getImportance() != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && taskInfo.getImportance() != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                killApp(taskInfo.getProcessName(), activityManager);
                stoppedTaskList.add(taskInfo);
            }
        }
        checkedTaskList.clear();
        return stoppedTaskList;
    }

    /**
     * Stops only tasks the user marked as checked, except this app itself, and then empties the
     * whole input list, including the unchecked entries.
     */
    public List<TaskInfo> manualKillTasks(List<TaskInfo> checkedTaskList) {
        List<TaskInfo> stoppedTaskList = new ArrayList<TaskInfo>();
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        int taskCount = checkedTaskList.size();
        String ourProcessName = mContext.getPackageName();
        for (int i = 0; i < taskCount; i++) {
            TaskInfo taskInfo = checkedTaskList.get(i);
            // 只处理选中的进程，不检查自身
            if (taskInfo.isCheck() && !ourProcessName.equals(taskInfo.getProcessName())) {
                killApp(taskInfo.getProcessName(), activityManager);
                stoppedTaskList.add(taskInfo);
            }
        }
        checkedTaskList.clear();
        return stoppedTaskList;
    }
}
