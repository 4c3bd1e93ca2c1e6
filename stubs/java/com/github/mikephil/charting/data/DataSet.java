// Stand-in for MPAndroidChart's DataSet: a labelled list of entries with its drawing settings.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private boolean highlightEnabled = true;
    private float valueTextSize = 17f;
    private int valueTextColor = Color.BLACK;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<T> getEntries() { return entries; }
    public int getEntryCount() { return entries.size(); }
    public T getEntryForIndex(int index) { return entries.get(index); }
    public String getLabel() { return label; }

    /**
     * Replaces all colours with this one.
     */
    public void setColor(int color) {
        // A fresh list is made, so a list passed to setColors is left intact, unlike
        // MPAndroidChart, which clears the current list.
        colors = new ArrayList<>();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    /**
     * The colour for entry index, cycling through the colours.
     */
    public int getColor(int index) { return colors.get(index % colors.size()); }

    public void setDrawValues(boolean value) { drawValues = value; }
    public void setHighlightEnabled(boolean value) { highlightEnabled = value; }
    /**
     * Stored raw; MPAndroidChart converts dp to pixels.
     */
    public void setValueTextSize(float value) { valueTextSize = value; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextColor(int value) { valueTextColor = value; }
    public int getValueTextColor() { return valueTextColor; }
    public void setAxisDependency(YAxis.AxisDependency value) { axisDependency = value; }
    public YAxis.AxisDependency getAxisDependency() { return axisDependency; }
}
