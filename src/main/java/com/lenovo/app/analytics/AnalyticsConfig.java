/*
 * Holds the switch that lets AnalyticsLogger print, and the version appended to its debug lines.
 */
package com.lenovo.app.analytics;

public class AnalyticsConfig {

    public static boolean LOG_CONFIG = false;
    public static final String VERSION = "v1.2";

    public static void setLog(boolean print){
        LOG_CONFIG = print;
    }
}
