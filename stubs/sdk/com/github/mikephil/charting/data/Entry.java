/*
 * Plain stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the author's
 * code: only the members this app and the stand-in chart call.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }
}
