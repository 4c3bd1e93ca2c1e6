// Stand-in for MPAndroidChart's PieChart: keeps pie data and the hole, rotation and entry label
// settings.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {

    private boolean usePercentValues;
    private boolean drawHole = true;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private int entryLabelColor = Color.WHITE;
    private boolean drawEntryLabels = true;
    private float entryLabelTextSize = 13f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean value) { usePercentValues = value; }
    public boolean isUsePercentValuesEnabled() { return usePercentValues; }
    public void setDrawHoleEnabled(boolean value) { drawHole = value; }
    public void setTransparentCircleColor(int value) { transparentCircleColor = value; }
    public void setTransparentCircleAlpha(int value) { transparentCircleAlpha = value; }
    /**
     * MPAndroidChart normalises the angle into 0..360, but this stub stores it unchanged.
     */
    public void setRotationAngle(float value) { rotationAngle = value; }
    public void setRotationEnabled(boolean value) { rotationEnabled = value; }
    public void setEntryLabelColor(int value) { entryLabelColor = value; }
    public void setDrawEntryLabels(boolean value) { drawEntryLabels = value; }
    public void setEntryLabelTextSize(float value) { entryLabelTextSize = value; }
}
