/*
 * Holds shared constants for the widget code: action strings for clicks on the optimize buttons
 * and the Wi-Fi, GPS, Bluetooth, sync and brightness toggles, dashboard refresh actions, two extra
 * keys, and default values.
 */
package com.task.killer.widget.action;

public class WidgetAction {

    public static final int DEFAULT_BATTERY_LEVEL = 0;
    public static final boolean DEFAULT_OPTION_SHOW_TOAST = true;
    /**
     * Each action string starts with the same prefix, so code comparing them must use the full
     * value to tell them apart.
     */
    public static final String ACTION_MTK_CLICK_MINI_OPTIMIZE = "com.mtk.widget.action.click.mini.optimize";
    public static final String ACTION_MTK_CLICK_DASHBOARD_OPTIMIZE = "com.mtk.widget.action.click.dashboard.optimize";
    public static final String ACTION_MTK_CLICK_TOGGLE_WIFI = "com.mtk.widget.action.click.toggles.wifi";
    public static final String ACTION_MTK_CLICK_TOGGLE_GPS = "com.mtk.widget.action.click.toggles.gps";
    public static final String ACTION_MTK_CLICK_TOGGLE_BLUETOOTH = "com.mtk.widget.action.click.toggles.bluetooth";
    public static final String ACTION_MTK_CLICK_TOGGLE_SYNC = "com.mtk.widget.action.click.toggles.sync";
    public static final String ACTION_MTK_CLICK_TOGGLE_BRIGHTNESS = "com.mtk.widget.action.click.toggles.brightness";
    /**
     * The battery and memory strings below extend this one, so a prefix match on it would also
     * match them.
     */
    public static final String ACTION_MTK_REFRESH_DASHBOARD = "com.mtk.widget.action.refresh.dashboard";
    public static final String ACTION_MTK_REFRESH_DASHBOARD_BATTERY = "com.mtk.widget.action.refresh.dashboard.battery";
    public static final String ACTION_MTK_REFRESH_DASHBOARD_MEMORY = "com.mtk.widget.action.refresh.dashboard.memory";
    public static final String EXTRA_KEY_OPTIONS = "keyOptions";
    public static final String EXTRA_KEY_BATTERY_LEVEL = "keyBatteryLevel";
}
