/*
 * Holds one public string constant for Google Analytics configuration.
 */
package com.task.killer.utils;

public class GoogleAnalyticsUtils {
    
    public static final String GOOGLE_ANALYTICS_KEY = "UA-00000000-1";

}
