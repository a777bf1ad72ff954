/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.components.Legend), which is not
 * served by Maven Central. Only the members the app calls; written from the app's own use. The
 * stand-in's charts draw no legend, so the flag only records the caller's choice.
 */
package com.github.mikephil.charting.components;

public class Legend {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
