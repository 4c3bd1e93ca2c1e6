// Stand-in for MPAndroidChart's AxisBase: keeps an axis's line, grid, label and formatter settings.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private int gridColor = Color.GRAY;
    private boolean drawAxisLine = true;
    private int axisLineColor = Color.GRAY;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private int labelCount = 6;
    private ValueFormatter valueFormatter;

    public void setDrawGridLines(boolean value) { drawGridLines = value; }
    public void setGridColor(int value) { gridColor = value; }
    public void setDrawAxisLine(boolean value) { drawAxisLine = value; }
    public void setAxisLineColor(int value) { axisLineColor = value; }
    public void setGranularityEnabled(boolean value) { granularityEnabled = value; }
    /**
     * MPAndroidChart clamps this to 2..25, but the stub keeps any value.
     */
    public void setLabelCount(int value) { labelCount = value; }
    /**
     * A null formatter stays null, unlike MPAndroidChart, which substitutes a default.
     */
    public void setValueFormatter(ValueFormatter value) { valueFormatter = value; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }

    /**
     * Setting a granularity also turns it on.
     */
    public void setGranularity(float value) {
        granularity = value;
        granularityEnabled = true;
    }
}
