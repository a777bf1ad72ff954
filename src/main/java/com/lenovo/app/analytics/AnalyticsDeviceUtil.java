/*
 * Detects which analytics content providers are installed by resolving their authorities through
 * the package manager; AnalyticsAgent calls useUe and useCheckin to pick a backend.
 */
package com.lenovo.app.analytics;

import android.content.Context;
import android.content.pm.ProviderInfo;

public class AnalyticsDeviceUtil {
    public static String PRIVACY_HELP_IMPROVE_PRODUCTS = "privacy_help_improve_products";

    public static boolean useUe(Context context) {
        return hasUe(context);
    }

    public static boolean useCheckin(Context context) {
        return hasCheckin(context);
    }

    public static boolean hasUe(Context context) {
        boolean ret = false;
        // A null context reports the provider as absent.
        if (context == null) {
            return ret;
        }

        final String UE_AUTHORITY = "com.lenovo.ue.device.provider";
        // resolveContentProvider returns null when no installed provider declares this authority,
        // so a non-null result alone means present.
        ProviderInfo uiProviderInfo = context.getPackageManager()
                .resolveContentProvider(UE_AUTHORITY, 0);
        if (uiProviderInfo != null) {
            ret = true;
        }
        // Logged on every check, but printed only when AnalyticsConfig.LOG_CONFIG is true.
        AnalyticsLogger.d(context.getPackageName() + ", hasUe: " + ret);
        return ret;
    }

    public static boolean hasCheckin(Context context) {
        boolean ret = false;
        if (context == null) {
            return ret;
        }

        final String CHECK_IN_AUTHORITY = "com.motorola.android.server.checkin";
        ProviderInfo uiProviderInfo = context.getPackageManager()
                .resolveContentProvider(CHECK_IN_AUTHORITY, 0);
        if (uiProviderInfo != null) {
            ret = true;
        }
        AnalyticsLogger.d(context.getPackageName() + ", hasCheckin: " + ret);
        return ret;
    }
}
