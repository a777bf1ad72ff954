/*
 * Carries one analytics event: a tag, name and version plus named extra values kept in insertion
 * order. The typed setValue overloads box their argument, so values set through them are String,
 * Integer, Long, Double or Boolean, the five types the publishers convert.
 */
package com.lenovo.app.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {

    private String mTag = "";
    private String mEventName = "";
    private String mVersion = "";
    private Map<String, Object> mExtraAttributes = new LinkedHashMap<String, Object>();

    public AnalyticsEvent(String tag, String eventName, String version) {
        mTag = tag;
        mEventName = eventName;
        mVersion = version;
    }

    public void setValue(String name, long value) {
        setExtraAttribute(name, value);
    }

    public void setValue(String name, int value) {
        setExtraAttribute(name, value);
    }

    public void setValue(String name, String value) {
        // String.valueOf turns a null value into the text "null", so a null string is stored
        // rather than rejected.
        setExtraAttribute(name, String.valueOf(value));
    }

    public void setValue(String name, double value) {
        setExtraAttribute(name, value);
    }

    public void setValue(String name, boolean value) {
        setExtraAttribute(name, value);
    }

    public Map<String, Object> getExtraAttributes() {
        // Returns the live map rather than a copy, so changes made through it show up in the
        // event.
        return mExtraAttributes;
    }

    public String getTag() {
        return mTag;
    }

    public String getEventName() {
        return mEventName;
    }

    public String getVersion() {
        return mVersion;
    }

    private void setExtraAttribute(String key, Object value) {

        if (key == null || value == null) {
            throw new IllegalArgumentException(
                    "Event:setValue: key or value in name-value pair cannot be null");
        }

        // Setting an existing key again replaces its value but keeps its original position.
        mExtraAttributes.put(key, value);
    }
}
