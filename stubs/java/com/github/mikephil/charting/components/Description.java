// Stand-in for MPAndroidChart's Description: the chart's description label, kept as settings only.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
