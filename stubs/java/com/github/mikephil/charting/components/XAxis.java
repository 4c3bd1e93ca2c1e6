// Stand-in for MPAndroidChart's XAxis: the horizontal axis, with its position and label rotation.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    private XAxisPosition position = XAxisPosition.TOP;
    private float labelRotationAngle;

    public void setPosition(XAxisPosition value) { position = value; }
    public void setLabelRotationAngle(float value) { labelRotationAngle = value; }
}
