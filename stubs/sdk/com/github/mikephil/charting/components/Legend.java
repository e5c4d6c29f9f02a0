/*
 * Plain stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the author's
 * code: only the members this app calls. The stand-in chart draws no legend.
 */
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
