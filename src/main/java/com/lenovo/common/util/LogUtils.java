package com.lenovo.common.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used throughout the app, so logging goes through one place.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
