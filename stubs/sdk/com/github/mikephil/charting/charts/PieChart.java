/*
 * Plain stand-in for the MPAndroidChart library (com.github.mikephil.charting), not the author's
 * code: only the members this app calls. It draws the data set's slices as a ring whose hole is
 * the hole radius percent, and nothing else (no legend, labels or animation).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends View {

    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private float holeRadius = 50f;
    private int holeColor;
    private boolean touchEnabled = true;
    private boolean drawSliceText = true;
    private String noDataText = "";
    private String description = "";

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /**
     * The flag is kept but never read, since this stub handles no touch, whereas MPAndroidChart
     * stops rotation and tap highlighting when it is false.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    /**
     * Percent of the radius left empty in the middle.
     */
    public void setHoleRadius(float holeRadius) {
        this.holeRadius = holeRadius;
    }

    public void setHoleColor(int holeColor) {
        this.holeColor = holeColor;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawSliceText(boolean drawSliceText) {
        this.drawSliceText = drawSliceText;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /**
     * The highlights are ignored and only a redraw is requested, whereas MPAndroidChart marks the
     * given entries, and null clears all marks.
     */
    public void highlightValues(Highlight[] highlights) {
        invalidate();
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data the stub draws nothing, while MPAndroidChart writes the no-data text in the
        // middle of the view.
        if (data == null) return;
        PieDataSet dataSet = data.getDataSet();
        List<Entry> entries = dataSet.getYVals();
        int[] colors = dataSet.getColors();
        float total = 0;
        for (Entry entry : entries) total += Math.max(entry.getVal(), 0);
        if (total <= 0 || colors.length == 0) return;

        float radius = getRadius();
        float ringWidth = radius * (100f - holeRadius) / 100f;
        float middle = radius - ringWidth / 2f;
        RectF oval = new RectF(getWidth() / 2f - middle, getHeight() / 2f - middle,
                getWidth() / 2f + middle, getHeight() / 2f + middle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        float start = -90f;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = 360f * Math.max(entries.get(i).getVal(), 0) / total;
            paint.setColor(colors[i % colors.length]);
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }
}
