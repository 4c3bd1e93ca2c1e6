// Stand-in for MPAndroidChart's ComponentBase: settings shared by legend, description and axes.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private float yOffset = 5f;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setTextColor(int textColor) { this.textColor = textColor; }
    /**
     * Stored raw; MPAndroidChart clamps to 6..24 and converts dp to pixels.
     */
    public void setTextSize(float textSize) { this.textSize = textSize; }
    public void setYOffset(float yOffset) { this.yOffset = yOffset; }
}
