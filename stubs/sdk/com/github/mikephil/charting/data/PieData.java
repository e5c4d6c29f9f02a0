/*
 * Plain stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the author's
 * code: only the members this app and the stand-in chart call.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {

    private final List<String> xVals;
    private final PieDataSet dataSet;
    private boolean drawValues = true;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
