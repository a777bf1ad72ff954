/*
 * Publishes an event by inserting one row into the UE provider's app table. The tag, name and
 * version go into fixed columns and each extra becomes a column of its own, typed to match its
 * boxed value; an insert that throws IllegalArgumentException is dropped silently.
 */
package com.lenovo.app.analytics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.Iterator;
import java.util.Map;

class AvatarAnalytics implements IAnalytics {
    public static final String AUTHORITY = "com.lenovo.ue.device.provider";
    public static final String UE_CONTENT = "content://" + AUTHORITY + "/" + "app";
    public static final Uri UE_URI = Uri.parse(UE_CONTENT);

    public AvatarAnalytics() {
    }

    @Override
    public void publish(Context context, AnalyticsEvent event) {
        // A null context or event is ignored rather than reported.
        if (null == context || null == event) {
            return;
        }

        ContentValues values = new ContentValues();

        // An extra named Event, Tag or Version would overwrite these columns, since extras are put
        // afterwards and ContentValues keeps one value per key.
        values.put("Event", event.getEventName());
        values.put("Tag", event.getTag());
        values.put("Version", event.getVersion());

        Map<String, Object> map = event.getExtraAttributes();
        if (map != null && !map.isEmpty()) {
            Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                // Values of any type other than the five checked below are skipped without notice.
                if (null != value) {
                    if (value instanceof String) {
                        values.put(key, (String) value);
                    } else if (value instanceof Integer) {
                        values.put(key, (Integer) value);
                    } else if (value instanceof Boolean) {
                        values.put(key, (Boolean) value);
                    } else if (value instanceof Long) {
                        values.put(key, (Long) value);
                    } else if (value instanceof Double) {
                        values.put(key, (Double) value);
                    }
                }
            }
        }

        ContentResolver resolver = context.getContentResolver();

        try {
            // Only IllegalArgumentException is caught here; other exceptions from the provider
            // reach the caller.
            resolver.insert(UE_URI, values);
        } catch (IllegalArgumentException ignored) {
        }


    }
}
