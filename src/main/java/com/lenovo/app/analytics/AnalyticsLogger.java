/*
 * Wraps android.util.Log under one tag and prints nothing unless AnalyticsConfig.LOG_CONFIG is
 * true; the flag is read on each call, so setLog takes effect at once.
 */
package com.lenovo.app.analytics;

import android.util.Log;

public class AnalyticsLogger {

    public static String TAG =  "AppAnalytics";

    public static void d(String msg) {
        if (AnalyticsConfig.LOG_CONFIG) {
            // Only debug lines carry the version suffix, e.g. "hasUe: true" prints as "hasUe:
            // true, v1.2".
            Log.d(TAG, msg + ", " + AnalyticsConfig.VERSION);
        }
    }

    public static void i(String msg) {
        if (AnalyticsConfig.LOG_CONFIG) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (AnalyticsConfig.LOG_CONFIG) {
            Log.e(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (AnalyticsConfig.LOG_CONFIG) {
            Log.w(TAG, msg);
        }
    }

    public static void w(String msg, Throwable tr) {
        if (AnalyticsConfig.LOG_CONFIG) {
            Log.w(TAG, msg, tr);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (AnalyticsConfig.LOG_CONFIG) {
            Log.e(TAG, msg, tr);
        }
    }

}
