/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.data.PieData), which is not served
 * by Maven Central. Only the members the app calls, plus the getter the stand-in PieChart reads.
 * A pie shows one data set; the first one added is the one drawn.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieData {
    private final List<PieDataSet> mDataSets = new ArrayList<PieDataSet>();

    public PieData() {
    }

    public void addDataSet(PieDataSet dataSet) {
        if (dataSet != null) {
            mDataSets.add(dataSet);
        }
    }

    public PieDataSet getDataSet() {
        return mDataSets.isEmpty() ? null : mDataSets.get(0);
    }
}
