// Stand-in for the Toggle library's ToggleableView: a view with an on/off state that a click flips.
// It starts off.
package com.github.angads25.toggle.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public abstract class ToggleableView extends View {

    private boolean on;
    private OnToggledListener onToggledListener;

    public ToggleableView(Context context) {
        this(context, null);
    }

    public ToggleableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOn() {
        return on;
    }

    public void setOnToggledListener(OnToggledListener listener) {
        onToggledListener = listener;
    }

    /**
     * Flips the state and tells the listener, then runs any click listener.
     */
    @Override
    public boolean performClick() {
        on = !on;
        invalidate();
        if (onToggledListener != null) onToggledListener.onSwitched(this, on);
        super.performClick();
        return true;
    }
}
