// Stand-in for MPAndroidChart's LineDataSet: the points of one line, with its line settings.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Its setters only store values, which MPAndroidChart uses to draw point circles and highlights.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private boolean drawCircles = true;
    private boolean drawHighlightIndicators = true;
    private int highLightColor = Color.rgb(255, 187, 115);

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setDrawCircles(boolean value) { drawCircles = value; }
    public void setDrawHighlightIndicators(boolean value) { drawHighlightIndicators = value; }
    public void setHighLightColor(int value) { highLightColor = value; }
}
