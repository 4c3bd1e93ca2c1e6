/*
 * Lists admissions in the shared visit_item row, each showing its admission date and patient name,
 * and narrows them with a case-insensitive patient-name filter. The constructor copies the list it
 * is given into originalList, and the filter always searches that copy, so narrowing more than
 * once never loses rows. Filter results are swapped into the adapter by clearing it and adding
 * each match back.
 */
package com.valroto.cdic.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aquery.AQuery;
import com.valroto.cdic.R;
import com.valroto.cdic.models.Admission;

import java.util.ArrayList;
import java.util.List;

public class AdmissionAdapter extends ArrayAdapter<Admission> {

    /**
     * Full set of admissions as given to the constructor; the adapter's own list is cleared and
     * refilled on each filter, but this copy is not.
     */
    public List<Admission> originalList = null;
    AdmissionFilter mFilter = null;
    Context mContext;

    public AdmissionAdapter(@NonNull Context context, int resource, @NonNull List<Admission> objects) {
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
            convertView = inflater.inflate(R.layout.visit_item, null);
        }

        AQuery aq = new AQuery(convertView);
        Admission admission = getItem(position);
        aq.id(R.id.txt_date).text(admission.getAdmissionDate());
        aq.id(R.id.txt_name).text(admission.patient);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // One filter object is made on first use and reused.
        if (mFilter == null)
            mFilter = new AdmissionFilter();
        return mFilter;
    }

    private class AdmissionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null or empty query returns the whole original list, undoing any earlier
            // narrowing.
            if (constraint != null && constraint.length() != 0) {
                List<Admission> filterList = new ArrayList<>();
                // Match is by lower-cased substring: a query of "ann" keeps a patient named
                // "Joanne".
                String filterPattern = constraint.toString().toLowerCase();
                for (Admission admission : originalList) {
                    // Admissions with no patient name never match a non-empty query.
                    if (!TextUtils.isEmpty(admission.patient) && admission.patient.toLowerCase().contains(filterPattern)) {
                        filterList.add(admission);
                    }
                }
                filterResults.values = filterList;
                filterResults.count = filterList.size();
            } else {
                filterResults.values = originalList;
                filterResults.count = originalList.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            List<Admission> filteredList = (List<Admission>) results.values;

            notifyDataSetChanged();
            // Refills the displayed list from the results, in the same order as originalList.
            clear();
            for (int i = 0, l = filteredList.size(); i < l; i++)
                add(filteredList.get(i));
            notifyDataSetChanged();

        }
    }
}
