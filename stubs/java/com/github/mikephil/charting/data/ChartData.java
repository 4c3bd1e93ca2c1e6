// Stand-in for MPAndroidChart's ChartData: the data sets a chart shows, plus value label settings
// that apply to all of them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {

    private final List<T> dataSets = new ArrayList<>();
    private ValueFormatter valueFormatter;
    private float valueTextSize = 17f;
    private int valueTextColor = Color.BLACK;

    @SafeVarargs
    protected ChartData(T... sets) {
        for (T set : sets) dataSets.add(set);
    }

    public void addDataSet(T set) { if (set != null) dataSets.add(set); }
    public T getDataSetByIndex(int index) { return dataSets.get(index); }
    /**
     * MPAndroidChart passes these value settings on to every data set, but here the sets keep
     * their own.
     */
    public void setValueFormatter(ValueFormatter value) { valueFormatter = value; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueTextSize(float value) { valueTextSize = value; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextColor(int value) { valueTextColor = value; }
    public int getValueTextColor() { return valueTextColor; }
}
