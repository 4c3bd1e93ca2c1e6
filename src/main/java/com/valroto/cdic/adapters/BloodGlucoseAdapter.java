/*
 * Shows each blood glucose reading as a row with its value, date and a type label whose background
 * and text colour come from the reading itself. All display text and styling are taken from the
 * BloodGlucose model; the adapter only binds them to the blood_glucose_item layout.
 */
package com.valroto.cdic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aquery.AQuery;
import com.valroto.cdic.R;
import com.valroto.cdic.models.BloodGlucose;

import java.util.List;

public class BloodGlucoseAdapter extends ArrayAdapter<BloodGlucose> {

    Context mContext;

    public BloodGlucoseAdapter(@NonNull Context context, int resource, @NonNull List<BloodGlucose> objects) {
        super(context, resource, objects);
        this.mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Inflates a row only when the list has no recycled one to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.blood_glucose_item, null);
        }

        AQuery aq = new AQuery(convertView);
        BloodGlucose bloodGlucose = getItem(position);

        aq.id(R.id.txt_value).text(bloodGlucose.getDisplayValue());
        aq.id(R.id.txt_date).text(bloodGlucose.getDisplayDate());
        // Sets the label text, then takes the same view as a TextView to apply the type-specific
        // background and colour.
        TextView typeView = aq.id(R.id.txt_type).text(bloodGlucose.getTypeLabel()).as(TextView.class);
        typeView.setBackground(bloodGlucose.getTypeBackground());
        typeView.setTextColor(bloodGlucose.getTypeTextColor());

        return convertView;
    }
}
