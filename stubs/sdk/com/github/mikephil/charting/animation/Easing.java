/*
 * Plain stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the author's
 * code: only the members this app calls.
 */
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption { EaseOutQuad }
}
