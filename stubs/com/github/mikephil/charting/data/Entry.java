/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.data.Entry), which is not served
 * by Maven Central. Only the members the app and the stand-in chart use: a value and its x index.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }
}
