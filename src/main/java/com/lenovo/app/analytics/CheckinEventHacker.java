/*
 * Reaches a platform checkin event API through reflection so the app runs whether or not those
 * classes exist. A static block looks up the constructor, the five typed setValue methods and
 * publish once per class load, and only if every lookup succeeds is sInitialized set. Each
 * instance wraps one reflected event, and every method first checks sInitialized and the wrapped
 * object, so a missing API, bad input or a thrown exception ends in a logged warning instead of an
 * error.
 */
package com.lenovo.app.analytics;

import android.content.ContentResolver;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class CheckinEventHacker {
    final static String METHOD_SET_VALUE = "setValue";
    final static String METHOD_PUBLISH = "publish";

    /**
     * Stays false for the rest of the process if any lookup fails, since the static block runs
     * only once.
     */
    static boolean sInitialized = false;

    static Constructor<?> sConstructor;
    static Method sMethodSetValueBoolean;
    static Method sMethodSetValueDouble;
    static Method sMethodSetValueInt;
    static Method sMethodSetValueLong;
    static Method sMethodSetValueString;
    static Method sMethodPublish;

    // try to reflect the class and its api.
    static {
        try {
            // Either class being absent throws ClassNotFoundException, caught below, which leaves
            // sInitialized false.
            final Class<?> clsEvent = Class
                    .forName("com.motorola.data.event.api.Event");
            final Class<?> clsCheckinEvent = Class
                    .forName("com.motorola.android.provider.CheckinEvent");

            sConstructor = clsCheckinEvent.getDeclaredConstructor(
                    String.class, String.class, String.class);

            // getDeclaredMethod finds only methods declared directly on the named class, so
            // setValue must be declared on the event class and publish on the checkin class
            // itself, not inherited.
            sMethodSetValueBoolean = clsEvent.getDeclaredMethod(
                    METHOD_SET_VALUE, String.class, boolean.class);
            sMethodSetValueDouble = clsEvent.getDeclaredMethod(METHOD_SET_VALUE,
                    String.class, double.class);
            sMethodSetValueInt = clsEvent.getDeclaredMethod(METHOD_SET_VALUE,
                    String.class, int.class);
            sMethodSetValueLong = clsEvent.getDeclaredMethod(METHOD_SET_VALUE,
                    String.class, long.class);
            sMethodSetValueString = clsEvent.getDeclaredMethod(METHOD_SET_VALUE,
                    String.class, String.class);

            // publish takes an Object parameter, so the ContentResolver is passed through without
            // a compile-time type.
            sMethodPublish = clsCheckinEvent.getDeclaredMethod(
                    METHOD_PUBLISH, Object.class);
            sInitialized = true;
        } catch (Exception e) {
            AnalyticsLogger.w("init CheckinEvent failed", e);
        }
    }

    /**
     * Null when the API is unavailable, any header value is empty, or construction threw; every
     * instance method checks it before invoking.
     */
    Object mReflectedCheckinEvent;

    public CheckinEventHacker(String tag, String eventName, String version) {
        // TextUtils.isEmpty treats null and zero-length strings alike, so either one leaves the
        // wrapper empty.
        if (sInitialized && !TextUtils.isEmpty(tag)
                && !TextUtils.isEmpty(eventName)
                && !TextUtils.isEmpty(version)) {
            try {
                mReflectedCheckinEvent = sConstructor.newInstance(tag,
                        eventName, version);
            } catch (Exception e) {
                AnalyticsLogger.w("Unable to instantiate CheckinEvent.");
            }
        }
    }

    public void setValue(String name, String value) {
        if (sInitialized && null != mReflectedCheckinEvent) {
            try {
                sMethodSetValueString.invoke(mReflectedCheckinEvent, name,
                        value);
            } catch (Exception ex) {
                AnalyticsLogger.w("Unable to setValue ", ex);
            }
        }
    }

    public void setValue(String name, long value) {
        if (sInitialized && null != mReflectedCheckinEvent) {
            try {
                // Method.invoke boxes the primitive argument and unboxes it again to match the
                // looked-up long parameter.
                sMethodSetValueLong.invoke(mReflectedCheckinEvent, name, value);
            } catch (Exception ex) {
                AnalyticsLogger.w("Unable to setValue ", ex);
            }
        }
    }

    public void setValue(String name, int value) {
        if (sInitialized && null != mReflectedCheckinEvent) {
            try {
                sMethodSetValueInt.invoke(mReflectedCheckinEvent, name, value);
            } catch (Exception ex) {
                AnalyticsLogger.w("Unable to setValue ", ex);
            }
        }
    }

    public void setValue(String name, double value) {
        if (sInitialized && null != mReflectedCheckinEvent) {
            try {
                sMethodSetValueDouble.invoke(mReflectedCheckinEvent, name,
                        value);
            } catch (Exception ex) {
                AnalyticsLogger.w("Unable to setValue ", ex);
            }
        }
    }

    public void setValue(String name, boolean value) {
        if (sInitialized && null != mReflectedCheckinEvent) {
            try {
                sMethodSetValueBoolean.invoke(mReflectedCheckinEvent, name,
                        value);
            } catch (Exception ex) {
                AnalyticsLogger.w("Unable to setValue ", ex);
            }
        }
    }

    public void publish(ContentResolver cr) {
        // A null resolver is also skipped, so the reflected publish is never invoked with null.
        if (sInitialized && null != mReflectedCheckinEvent && null != cr) {
            try {
                sMethodPublish.invoke(mReflectedCheckinEvent, cr);
            } catch (Exception ex) {
                AnalyticsLogger.w("Unable to publish ", ex);
            }
        }
    }
}
