/*
 * Publishes an event through the checkin service by copying it into a CheckinEventHacker, which
 * drives the platform event class by reflection, then publishing that with the app's
 * ContentResolver. When the reflected classes are missing or tag, name or version is empty, the
 * hacker turns every call into a no-op, so nothing is sent and no error surfaces.
 */
package com.lenovo.app.analytics;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.Iterator;
import java.util.Map;

class CheckinAnalytics implements IAnalytics {
    public static final String AUTHORITY = "com.motorola.android.server.checkin";
    public static final String CHECK_IN_CONTENT = "content://" + AUTHORITY + "/" + "events";
    public static final Uri CHECK_IN_URI = Uri.parse(CHECK_IN_CONTENT);

    @Override
    public void publish(Context context, AnalyticsEvent event) {
        if (null == context || null == event) {
            return;
        }

        // The constructor leaves the wrapper empty when tag, eventName or version is null or
        // zero-length; later calls then do nothing.
        CheckinEventHacker checkinEvent = new CheckinEventHacker(event.getTag(), event.getEventName(), event.getVersion());

        Map<String, Object> map = event.getExtraAttributes();
        if (map != null && !map.isEmpty()) {
            Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                String key = entry.getKey();
                Object value = entry.getValue();

                if (null != value) {
                    if (value instanceof String) {
                        checkinEvent.setValue(key, (String) value);
                    } else if (value instanceof Integer) {
                        // Casting to Integer selects the int overload by unboxing; Long, Double
                        // and Boolean likewise reach long, double and boolean.
                        checkinEvent.setValue(key, (Integer) value);
                    } else if (value instanceof Boolean) {
                        checkinEvent.setValue(key, (Boolean) value);
                    } else if (value instanceof Long) {
                        checkinEvent.setValue(key, (Long) value);
                    } else if (value instanceof Double) {
                        checkinEvent.setValue(key, (Double) value);
                    }
                }
            }
        }

        ContentResolver resolver = context.getContentResolver();

        try {
            checkinEvent.publish(resolver);
        } catch (IllegalArgumentException ignored) {
        }

    }
}
