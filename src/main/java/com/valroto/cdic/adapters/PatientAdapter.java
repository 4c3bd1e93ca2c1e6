/*
 * Binds each patient to the patient_item row: name, reference number, status badge, clinic, and an
 * age and gender line. A patient that is still syncing gets an accent-coloured name and a sync
 * icon in place of the status badge; otherwise the badge shows and the icon hides.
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
import com.valroto.cdic.models.Patient;

import java.util.ArrayList;
import java.util.List;

public class PatientAdapter extends ArrayAdapter<Patient> {

    /**
     * Copy of the list given to the constructor, kept apart from the adapter's own list.
     */
    public List<Patient> originalList;
    Context mContext;

    public PatientAdapter(@NonNull Context context, int resource, @NonNull List<Patient> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.originalList = new ArrayList<>();
        originalList.addAll(objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Inflates a row only when the list has no recycled one to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.patient_item, null);
        }

        AQuery aq = new AQuery(convertView);
        Patient p = getItem(position);

        aq.id(R.id.txt_name).text(p.name);
        aq.id(R.id.txt_ref_no).text(p.refNo);

        // Both branches set colour and visibility, since recycled rows carry over the last
        // patient's state.
        if (p.isSyncing()) {
            aq.id(R.id.txt_name).as(TextView.class).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            aq.id(R.id.txt_status).hide();
            aq.id(R.id.img_sync).show();
        } else {
            aq.id(R.id.txt_name).as(TextView.class).setTextColor(mContext.getResources().getColor(R.color.text_color_dark));
            aq.id(R.id.txt_status).show();
            aq.id(R.id.img_sync).hide();
        }

        // Text and background are set even while the badge is hidden, so it is correct when
        // syncing ends.
        aq.id(R.id.txt_status).text(p.status).as(TextView.class).setBackground(p.getStatusBackground());
        aq.id(R.id.txt_clinic).text(p.clinicName);
        // An age of 42 and gender "F" show as "42 years / F".
        aq.id(R.id.txt_meta).text(p.age + " years / " + p.gender);
        return convertView;
    }
}
