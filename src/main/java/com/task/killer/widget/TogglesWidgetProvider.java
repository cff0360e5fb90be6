/*
 * Drives a home-screen widget with toggles for Bluetooth, Wi-Fi, GPS and auto-sync, plus a button
 * that opens a brightness dialog. Each click arrives as a broadcast, and processAction uses its
 * action to pick a SystemManager call. Three sources then rebuild RemoteViews and push them to
 * every widget instance through updateRemoteViews: the system's Bluetooth and Wi-Fi state
 * broadcasts, a secure-settings ContentObserver, and a SyncStatusObserver. onEnabled registers
 * both observers, and onDisabled removes them through static handles. Static click flags carry a
 * tap forward to the later state report, so a toast appears only for changes the user started.
 */
package com.task.killer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.google.utils.LogHelper;
import com.taldatec.task.killer.R;
import com.task.killer.BrightnessDialogActivity;
import com.task.killer.manage.SystemManager;
import com.task.killer.utils.ToastUtil;
import com.task.killer.widget.action.WidgetAction;

public class TogglesWidgetProvider extends AppWidgetProvider {
    private final String TAG = TogglesWidgetProvider.class.getSimpleName();
    /**
     * Set once by ensureContext and read by the two observers, whose callbacks receive no Context
     * of their own.
     */
    private Context mContext = null;

    /**
     * Three-level button state. Only Bluetooth and Wi-Fi ever use the middle level, because only
     * their broadcasts report transitional states.
     */
    private final int STATE_DISABLE = 0;
    private final int STATE_SWITCHING = 1;
    private final int STATE_ENABLE = 2;

    /**
     * Each flag is set when its toggle is tapped and cleared once the toast for the settled state
     * is shown. The flags are static because the click broadcast and the later state broadcast can
     * reach different provider objects.
     */
    private static boolean mBluetoothBtnOnClick;
    private static boolean mWifiBtnOnClick;
    private static boolean mAutoSyncBtnOnClick;

    /**
     * Bound to the thread that builds the provider, and the GPS observer's onChange is delivered
     * through it.
     */
    private final Handler mHandler = new Handler();
    private final ContentObserver mGpsContentObserver = new ContentObserver(mHandler) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Builds fresh views holding only the GPS image and its click intent, then sends them
            // to all instances.
            RemoteViews views = new RemoteViews(mContext.getPackageName(),
                    R.layout.layout_mtk_widget_toggles);

            updateAppWidgetGPSButton(mContext, views);

            AppWidgetManager gm = AppWidgetManager.getInstance(mContext);
            updateRemoteViews(mContext, gm, views);
        }
    };

    /**
     * This is the instance onEnabled registers; its callback rebuilds only the sync button.
     */
    private final AutoSyncObserver mAutoSyncObserver = new AutoSyncObserver();
    /** What onEnabled registered; onDisabled runs on another provider object and removes these. */
    private static ContentObserver sRegisteredGpsObserver;
    /**
     * Token returned by addStatusChangeListener; onDisabled needs it to remove the listener.
     */
    private static Object sAutoSyncObserverHandle;

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget lifecycle callbacks such as onUpdate and
        // onEnabled; every action still reaches processAction afterwards.
        super.onReceive(context, intent);
        LogHelper.d(TAG, "########onReceive()");
        ensureContext(context);

        String action = intent.getAction();
        // A null action matches none of the equals checks, so it is ignored.
        processAction(context, intent, action);
    }

    /**
     * Click actions change system state through SystemManager, while the two system broadcasts
     * only redraw. Any other action does nothing.
     */
    private void processAction(Context context, Intent intent, String action) {
        if (WidgetAction.ACTION_MTK_CLICK_TOGGLE_BLUETOOTH.equals(action)) {
            toggleBluetooth(context);
        } else if (WidgetAction.ACTION_MTK_CLICK_TOGGLE_WIFI.equals(action)) {
            toggleWifi(context);
        } else if (WidgetAction.ACTION_MTK_CLICK_TOGGLE_GPS.equals(action)) {
            toggleGPS(context);
        } else if (WidgetAction.ACTION_MTK_CLICK_TOGGLE_SYNC.equals(action)) {
            toggleAutoSync(context);
        } else if (WidgetAction.ACTION_MTK_CLICK_TOGGLE_BRIGHTNESS.equals(action)) {
            processBrightnessClickEvent(context);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            processBluetoothStateChanged(context, intent);
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            processWifiStateChanged(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        ensureContext(context);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // Each pass rebuilds every button and pushes it to all instances through the
            // ComponentName, not to appWidgetIds[i].
            updateAppWidgetButtons(context, appWidgetManager);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {

        super.onEnabled(context);
        ContentResolver resolver = context.getContentResolver();
        // With notifyForDescendants set to true, any change under secure settings, not just a
        // location change, triggers a GPS redraw.
        resolver.registerContentObserver(Settings.Secure.CONTENT_URI, true,
                mGpsContentObserver);
        // Kept in a static field because onDisabled may run on another provider object, whose own
        // mGpsContentObserver was never registered.
        sRegisteredGpsObserver = mGpsContentObserver;
        // The mask combines three observer types, so changes to the sync setting, pending syncs
        // and active syncs all redraw the sync button.
        sAutoSyncObserverHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS
                        | ContentResolver.SYNC_OBSERVER_TYPE_PENDING
                        | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, mAutoSyncObserver);

        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        updateAppWidgetButtons(context, gm);
    }

    @Override
    public void onDisabled(Context context) {

        super.onDisabled(context);
        ContentResolver resolver = context.getContentResolver();
        // onEnabled registers both observers together, so a null GPS handle means there is nothing
        // to remove. Because the handle is reset to null, a repeated onDisabled does nothing.
        if (sRegisteredGpsObserver != null) {
            resolver.unregisterContentObserver(sRegisteredGpsObserver);
            ContentResolver.removeStatusChangeListener(sAutoSyncObserverHandle);
            sRegisteredGpsObserver = null;
        }
    }

    /**
     * Keeps the first Context seen; later calls never replace it.
     */
    private void ensureContext(Context context) {
        if (mContext == null) {
            mContext = context;
        }
    }

    /**
     * Full redraw: all five buttons are written into one RemoteViews, followed by a single update
     * call.
     */
    private void updateAppWidgetButtons(Context context, AppWidgetManager appWidgetManager) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_mtk_widget_toggles);
        updateAppWidgetBluetoothButton(context, updateViews);
        updateAppWidgetWifiButton(context, updateViews);
        updateAppWidgetGPSButton(context, updateViews);
        updateAppWidgetSyncButton(context, updateViews);
        updateAppWidgetBrightnessButton(context, updateViews);
        updateRemoteViews(context, appWidgetManager, updateViews);
    }

    private void updateAppWidgetBluetoothButton(Context context,
            RemoteViews updateViews) {

        boolean bluetoothEnabled = SystemManager.getInstance(context).isBluetoothEnable();

        // A boolean can only map to ENABLE or DISABLE here; the switching drawable only comes from
        // a state broadcast. If a tap flag is pending, this redraw can also show the toast and
        // clear the flag.
        updateBluetoothSiwtcher(context, updateViews, bluetoothEnabled ? STATE_ENABLE
                : STATE_DISABLE);

        Intent intentClick = new Intent(WidgetAction.ACTION_MTK_CLICK_TOGGLE_BLUETOOTH);
        // Every button uses request code 0. The PendingIntents stay distinct because their actions
        // differ, and FLAG_UPDATE_CURRENT reuses an existing matching one.
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context,
                0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.WidgetToogleBlueToothLayout, pendingIntentClick);
    }

    private void updateAppWidgetWifiButton(Context context, RemoteViews updateViews) {
        boolean wifiEnabled = SystemManager.getInstance(context).isWifiEnable();

        updateWifiSwitcher(context, updateViews, wifiEnabled ? STATE_ENABLE : STATE_DISABLE);
        Intent intentClick = new Intent(WidgetAction.ACTION_MTK_CLICK_TOGGLE_WIFI);
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context,
                0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.WidgetToogleWifiLayout, pendingIntentClick);
    }

    private void updateAppWidgetGPSButton(Context context, RemoteViews updateViews) {
        boolean isEnable = SystemManager.getInstance(context).isGPSEnable();
        updateGPSSwitcher(context, updateViews, isEnable);

        Intent intentClick = new Intent(WidgetAction.ACTION_MTK_CLICK_TOGGLE_GPS);
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context,
                0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.WidgetToogleGPSLayout, pendingIntentClick);
    }

    private void updateAppWidgetSyncButton(Context context, RemoteViews updateViews) {
        boolean isEnable = SystemManager.getInstance(context).isAutoSyncEnable();
        updateAutoSyncSwitcher(context, updateViews, isEnable);

        Intent intentClick = new Intent(WidgetAction.ACTION_MTK_CLICK_TOGGLE_SYNC);
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context,
                0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.WidgetToogleSyncLayout, pendingIntentClick);
    }

    /**
     * Brightness has no state image; only the click intent is attached.
     */
    private void updateAppWidgetBrightnessButton(Context context, RemoteViews updateViews) {
        Intent intentClick = new Intent(WidgetAction.ACTION_MTK_CLICK_TOGGLE_BRIGHTNESS);
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context,
                0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.WidgetToogleBrightnessLayout, pendingIntentClick);
    }

    /**
     * Calling updateAppWidget with a ComponentName applies the views to every placed instance of
     * this provider at once.
     */
    private void updateRemoteViews(Context context, AppWidgetManager appWidgetManager,
            RemoteViews updateViews) {
        ComponentName thisWidget = new ComponentName(context.getPackageName(),
                TogglesWidgetProvider.class.getName());
        appWidgetManager.updateAppWidget(thisWidget, updateViews);
    }

    private void toggleBluetooth(Context context) {
        // The flag is set before toggling so that the state broadcast that follows knows a tap
        // caused the change.
        mBluetoothBtnOnClick = true;

        SystemManager.getInstance(context).toggleBluetooth();
    }

    private void toggleWifi(Context context) {
        mWifiBtnOnClick = true;
        SystemManager.getInstance(context).toggleWifi();
    }

    private void toggleGPS(Context context) {
        SystemManager sm = SystemManager.getInstance(context);
        // SystemManager decides whether to open the settings screen instead of toggling directly.
        // GPS sets no click flag, so it never shows a toast.
        if (sm.isNeedJumpToGPSSettingActivity()) {
            sm.jumpToGPSSettingActivity();
        } else {
            sm.toggleGPS();
        }
    }

    private void toggleAutoSync(Context context) {
        SystemManager sm = SystemManager.getInstance(context);
        mAutoSyncBtnOnClick = true;
        sm.toggleAutoSync();
    }

    private void processBluetoothStateChanged(Context context, Intent intent) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_mtk_widget_toggles);

        // The previous state is read by a literal key and only logged; both extras default to -1
        // when absent.
        int previousState = intent.getIntExtra("android.bluetooth.intent.BLUETOOTH_PREVIOUS_STATE", -1);
        int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        LogHelper.i(TAG, "previous state = " + previousState);
        LogHelper.i(TAG, "bluetooth state = " + currentState);

        // Example: a tap sets the flag; TURNING_ON draws the switching image and leaves the flag
        // set; ON then draws the pressed image, shows the "on" toast and clears the flag. An
        // unlisted state, including the -1 default, sets no image, but the views are still pushed.
        switch (currentState) {
            case BluetoothAdapter.STATE_OFF:
                updateBluetoothSiwtcher(context, updateViews, STATE_DISABLE);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                updateBluetoothSiwtcher(context, updateViews, STATE_SWITCHING);
                break;
            case BluetoothAdapter.STATE_ON:
                updateBluetoothSiwtcher(context, updateViews, STATE_ENABLE);
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                updateBluetoothSiwtcher(context, updateViews, STATE_SWITCHING);
                break;
            default:
                break;
        }

        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        updateRemoteViews(context, gm, updateViews);
    }

    private void processWifiStateChanged(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.layout_mtk_widget_toggles);

        int extraWifiState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);

        // DISABLING and ENABLING both map to the switching level, so the click flag survives until
        // DISABLED or ENABLED arrives.
        switch (extraWifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                updateWifiSwitcher(context, views, STATE_DISABLE);
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                updateWifiSwitcher(context, views, STATE_SWITCHING);
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                updateWifiSwitcher(context, views, STATE_SWITCHING);
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                updateWifiSwitcher(context, views, STATE_ENABLE);
                break;
            default:
                break;
        }

        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        updateRemoteViews(context, gm, views);
    }

    private void processBrightnessClickEvent(Context context) {
        Intent intent = new Intent(context, BrightnessDialogActivity.class);
        // NEW_TASK is required because the receiver's Context has no activity task to start into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sets the Bluetooth image for the given level. A toast appears only when a tap flag is
     * pending. SWITCHING never touches the flag, so the toast waits for the settled state.
     */
    private void updateBluetoothSiwtcher(Context context, RemoteViews updateViews, int state) {
        switch (state) {
            case STATE_DISABLE:
                updateViews.setImageViewResource(R.id.WidgetToogleBlueToothStateImageView,
                        R.drawable.btn_toggle_state_default);
                // The toast reflects the state actually reached, not the one the tap asked for.
                if (mBluetoothBtnOnClick) {
                    // turning from on to off
                    ToastUtil.showToast(context, R.string.toggle_bluetooth_off);
                    mBluetoothBtnOnClick = false;
                }
                break;

            case STATE_SWITCHING:
                updateViews.setImageViewResource(R.id.WidgetToogleBlueToothStateImageView,
                        R.drawable.btn_toggle_state_swtching);
                break;
            case STATE_ENABLE:
                updateViews.setImageViewResource(R.id.WidgetToogleBlueToothStateImageView,
                        R.drawable.btn_toggle_state_pressed);
                // Reached from both a tap-triggered broadcast and a full redraw, so either path
                // can consume the flag.
                if (mBluetoothBtnOnClick) {
                    // turning from off to on
                    ToastUtil.showToast(context, R.string.toggle_bluetooth_on);
                    mBluetoothBtnOnClick = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same scheme as the Bluetooth switcher, using the Wi-Fi image and the Wi-Fi toast strings.
     */
    private void updateWifiSwitcher(Context context, RemoteViews updateViews, int state) {
        switch (state) {
            case STATE_DISABLE:
                updateViews.setImageViewResource(R.id.WidgetToogleWifiStateImageView,
                        R.drawable.btn_toggle_state_default);
                if (mWifiBtnOnClick) {
                    // turning from on to off
                    ToastUtil.showToast(context, R.string.toggle_wifi_off);
                    mWifiBtnOnClick = false;
                }
                break;

            case STATE_SWITCHING:
                updateViews.setImageViewResource(R.id.WidgetToogleWifiStateImageView,
                        R.drawable.btn_toggle_state_swtching);
                break;
            case STATE_ENABLE:
                updateViews.setImageViewResource(R.id.WidgetToogleWifiStateImageView,
                        R.drawable.btn_toggle_state_pressed);
                if (mWifiBtnOnClick) {
                    // turning from off to on
                    ToastUtil.showToast(context, R.string.toggle_wifi_on);
                    mWifiBtnOnClick = false;
                }
                break;
            default:
                break;
        }

    }

    /**
     * GPS has only two images and never shows a toast.
     */
    private void updateGPSSwitcher(Context context, RemoteViews updateViews, boolean isEnable) {
        if (isEnable) {
            updateViews.setImageViewResource(R.id.WidgetToogleGPSStateImageView,
                    R.drawable.btn_toggle_state_pressed);
        } else {
            updateViews.setImageViewResource(R.id.WidgetToogleGPSStateImageView,
                    R.drawable.btn_toggle_state_default);
        }
    }

    /**
     * Follows the same flag scheme as Bluetooth and Wi-Fi but has no switching level. The first
     * redraw after a tap consumes the flag, whichever of the three registered status types
     * triggered it.
     */
    private void updateAutoSyncSwitcher(Context context, RemoteViews updateViews, boolean isEnable) {
        if (isEnable) {
            updateViews
                    .setImageViewResource(R.id.WidgetToogleSyncStateImageView,
                            R.drawable.btn_toggle_state_pressed);
            if (mAutoSyncBtnOnClick) {
                ToastUtil.showToast(context, R.string.toggle_auto_sync_on);
                mAutoSyncBtnOnClick = false;
            }
        } else {
            updateViews.setImageViewResource(R.id.WidgetToogleSyncStateImageView,
                    R.drawable.btn_toggle_state_default);
            if (mAutoSyncBtnOnClick) {
                ToastUtil.showToast(context, R.string.toggle_auto_sync_off);
                mAutoSyncBtnOnClick = false;
            }
        }
    }

    /**
     * Uses the outer provider's mContext, so it depends on ensureContext having run on this
     * object.
     */
    private class AutoSyncObserver implements SyncStatusObserver {

        @Override
        public void onStatusChanged(int which) {
            RemoteViews views = new RemoteViews(mContext.getPackageName(),
                    R.layout.layout_mtk_widget_toggles);

            // Only the sync button is rebuilt, using whatever value isAutoSyncEnable reports at
            // the moment of the callback.
            updateAppWidgetSyncButton(mContext, views);

            AppWidgetManager gm = AppWidgetManager.getInstance(mContext);
            updateRemoteViews(mContext, gm, views);
        }
    }
}
