/*
 * Constants for the battery saver app: package name, launch class name and a store link carrying
 * referrer parameters.
 */
package com.task.killer.core;

public class BatterySaver {
	public static final String PACKAGE_NAME_BATTERY_SAVER = "com.easy.battery.saver";
	public static final String MAIN_CLASS_BATTERY_SAVER = "com.easy.battery.saver";
	public static final String MARKET_URL_BATTERY_SAVER = "market://details?id=com.easy.battery.saver&referrer=utm_source%3Dtaskkiller%26utm_medium%3Dinapp%26utm_campaign%3Dpromotion";
}
