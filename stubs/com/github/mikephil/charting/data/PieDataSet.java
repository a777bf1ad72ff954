/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.data.PieDataSet), which is not
 * served by Maven Central. Only the members the app calls, plus the getters the stand-in PieChart
 * reads. Colours are used by slice position and start again from the first when they run out.
 * The stand-in chart has no touch highlight, so the selection shift is only recorded.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<Entry> mYVals;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<Integer>();
    private boolean mDrawValues = true;
    /** Gap between slices, in degrees (0 to 20). */
    private float mSliceSpace = 0f;
    /** How far a highlighted slice moves out, in pixels. */
    private float mSelectionShift = 18f;

    public PieDataSet(List<Entry> yVals, String label) {
        mYVals = yVals == null ? new ArrayList<Entry>() : yVals;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setSliceSpace(float degrees) {
        mSliceSpace = Math.max(0f, Math.min(20f, degrees));
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    public void setSelectionShift(float shift) {
        mSelectionShift = shift;
    }

    public List<Entry> getYVals() {
        return mYVals;
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }
}
