package com.lenovo.track;

import android.content.Context;

import com.lenovo.app.analytics.AnalyticsAgent;
import com.lenovo.app.analytics.AnalyticsConfig;
import com.lenovo.app.analytics.AnalyticsEvent;
import com.lenovo.common.util.FileGlobal;

/**
 * Records user actions. Each call becomes one AnalyticsEvent (tag = category, event name =
 * action, version = AnalyticsConfig.VERSION, attribute "value") handed to AnalyticsAgent, which
 * picks the backend the device offers.
 */
public final class TrackManager {

    public static final String KEY_VALUE = "value";

    private TrackManager() {
    }

    public static void track(Context context, String category, String action, int value) {
        AnalyticsEvent event = new AnalyticsEvent(category, action, AnalyticsConfig.VERSION);
        event.setValue(KEY_VALUE, value);
        AnalyticsAgent.getInstance().publish(context, event);
    }

    /**
     * The action name recorded when a category is opened, e.g. FB_IMAGE gives "categoryImage".
     */
    public static String getCategoryKey(FileGlobal.fTypeMode mode) {
        if (mode == null) {
            return "categoryUnknown";
        }
        switch (mode) {
            case FB_IMAGE:
                return "categoryImage";
            case FB_MUSIC:
                return "categoryMusic";
            case FB_VIDEO:
                return "categoryVideo";
            case FB_COMPRESS:
                return "categoryCompress";
            case FB_APP:
                return "categoryApp";
            case FB_DOC:
                return "categoryDocument";
            case FB_RECENTFILE:
                return "categoryRecent";
            default:
                return "category" + mode.name();
        }
    }
}
