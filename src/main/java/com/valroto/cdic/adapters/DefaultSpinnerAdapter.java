/*
 * Spinner adapter that draws each entry in one chosen text colour, defaulting to dark grey, with a
 * small left padding.
 */
package com.valroto.cdic.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class DefaultSpinnerAdapter extends ArrayAdapter<String> {

    Context cxt;
    /**
     * Colour used when the caller passes null or an empty string.
     */
    String color = "#333333";
    public DefaultSpinnerAdapter(@NonNull Context context, int resource, @NonNull String[] objects, String color) {
        super(context, resource, objects);
        cxt = context;
        if (!TextUtils.isEmpty(color))
            this.color = color;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txt = (TextView) super.getView(position, convertView, parent);
        txt.setPadding(5, txt.getPaddingTop(), txt.getPaddingRight(), txt.getPaddingBottom());
        // The string must be a colour Color.parseColor accepts, such as "#333333", or it throws
        // IllegalArgumentException.
        txt.setTextColor(Color.parseColor(color));
        return txt;
    }
}
