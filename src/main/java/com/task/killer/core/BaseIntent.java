/*
 * Shared string constants: the memory-refresh broadcast action used by the activity group, several
 * package names with a store link and an about page built from them, and INTERNAL_IGNORE_LIST,
 * which groups four of these package names.
 */
package com.task.killer.core;

public class BaseIntent {
  public static final String ACTION_REFRESH_MEMORY = "action.intent.REFRESH_MEMORY";
  public static final String PACKAGE_NAME_BATTERY_SAVER = "com.easy.battery.saver";
  public static final String MARKET_URL_BATTERY_SAVER = "market://details?id=" + PACKAGE_NAME_BATTERY_SAVER + "&referrer=utm_source%3Dtaskkiller%26utm_medium%3Dinapp%26utm_campaign%3Dpromotion";
  public static final String PACKAGE_NAME_EASY_LAUNCHER = "com.easy.launcher";
  public static final String PACKAGE_NAME_EASY_DOWNLOADER = "com.easy.downloader";
  public static final String PACKAGE_NAME_EASY_APP_MANAGER = "com.easy.app.manager";
  public static final String URL_ABOUT_US = "http://m.appmaker.example";
  /**
   * Holds all four of the package-name constants above, in declaration order.
   */
  public static final String[] INTERNAL_IGNORE_LIST = new String[]{
      PACKAGE_NAME_BATTERY_SAVER,
      PACKAGE_NAME_EASY_LAUNCHER,
      PACKAGE_NAME_EASY_DOWNLOADER,
      PACKAGE_NAME_EASY_APP_MANAGER
  };


}
