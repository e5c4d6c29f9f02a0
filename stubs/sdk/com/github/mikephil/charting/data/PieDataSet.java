/*
 * Plain stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the author's
 * code: only the members this app and the stand-in chart call.
 */
package com.github.mikephil.charting.data;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.List;

public class PieDataSet {

    private final List<Entry> yVals;
    private final String label;
    private int[] colors = new int[0];
    private float sliceSpace;
    private float selectionShift;

    public PieDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public void setSliceSpace(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }

    public void setSelectionShift(float selectionShift) {
        this.selectionShift = selectionShift;
    }

    /**
     * The ids are colour resources, resolved through the context.
     */
    public void setColors(int[] colorResourceIds, Context context) {
        colors = new int[colorResourceIds.length];
        for (int i = 0; i < colorResourceIds.length; i++) {
            colors[i] = ContextCompat.getColor(context, colorResourceIds[i]);
        }
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public int[] getColors() {
        return colors;
    }
}
