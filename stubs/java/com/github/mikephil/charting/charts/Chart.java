// Stand-in for MPAndroidChart's Chart: a plain View that keeps the data, components and settings a
// chart is given, so they can be read back. It draws nothing itself.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;

public abstract class Chart<T extends ChartData<?>> extends View {

    private T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean touchEnabled = true;
    private boolean drawMarkers = true;
    private boolean highlightPerTapEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private final float[] extraOffsets = new float[4];
    private Entry[] highlighted;
    private int animationDurationX;
    private int animationDurationY;
    private Easing.EasingFunction animationEasing;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() { return data; }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public void setTouchEnabled(boolean value) { touchEnabled = value; }
    public void setDrawMarkers(boolean value) { drawMarkers = value; }
    public void setHighlightPerTapEnabled(boolean value) { highlightPerTapEnabled = value; }
    /**
     * MPAndroidChart clamps this to 0..0.999, but this stub stores the value unchanged.
     */
    public void setDragDecelerationFrictionCoef(float value) { dragDecelerationFrictionCoef = value; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    /**
     * Marks these entries as highlighted. Null clears the highlight.
     */
    public void highlightValues(Entry[] entries) {
        // This stub stores entries, not MPAndroidChart's Highlight objects, and draws no
        // highlight.
        highlighted = entries;
        invalidate();
    }


    /**
     * MPAndroidChart animates linearly here; this stub only records the duration with null easing
     * and animates nothing.
     */
    public void animateY(int durationMillis) { animateY(durationMillis, null); }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        animationDurationY = durationMillis;
        animationEasing = easing;
        invalidate();
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animationDurationX = durationMillisX;
        animationDurationY = durationMillisY;
        animationEasing = null;
        invalidate();
    }

}
