// Stand-in for MPAndroidChart's BarChart: keeps bar data and bar drawing settings.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

/**
 * The three setters only store their flags, and nothing here reads them, whereas MPAndroidChart's
 * BarChart uses them when drawing bars.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBarShadow(boolean value) { drawBarShadow = value; }
    public void setDrawValueAboveBar(boolean value) { drawValueAboveBar = value; }
    public void setFitBars(boolean value) { fitBars = value; }
}
