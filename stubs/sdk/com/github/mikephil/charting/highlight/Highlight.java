/*
 * Plain stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the author's
 * code: the app only passes null for it.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
