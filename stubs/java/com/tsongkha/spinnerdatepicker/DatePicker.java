// Stand-in for spinnerdatepicker's DatePicker: the platform date picker in its spinner mode,
// without the calendar view.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

public class DatePicker extends android.widget.DatePicker {

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        // The Holo style is given directly, so the theme's calendar-mode picker style isn't used.
        super(context, attrs, 0, android.R.style.Widget_Holo_DatePicker);
        setSpinnersShown(true);
        setCalendarViewShown(false);
    }

    void setDaySpinnerShown(boolean shown) {
        View day = findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        if (day != null) day.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
