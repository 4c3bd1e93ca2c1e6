/*
 * Lists universal screenings in the shared visit_item row with a display title, a date and a sync
 * icon shown while the record is still syncing. The constructor copies the given list into
 * originalList, and the filter always searches that copy, matching the query against the display
 * title or the phone number. Results are swapped in by clearing the adapter and adding each match
 * back.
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
import com.valroto.cdic.models.UniversalScreening;

import java.util.ArrayList;
import java.util.List;

public class UniversalScreeningAdapter extends ArrayAdapter<UniversalScreening> {

    /**
     * Full set of screenings from the constructor; filtering clears and refills the adapter's own
     * list but leaves this copy whole.
     */
    public List<UniversalScreening> originalList = null;
    UniversalScreeningFilter mFilter = null;
    Context mContext;

    public UniversalScreeningAdapter(@NonNull Context context, int resource, @NonNull List<UniversalScreening> objects) {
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
        UniversalScreening universalScreening = getItem(position);
        aq.id(R.id.txt_name).text(universalScreening.getDisplayTitle());
        aq.id(R.id.txt_date).text(universalScreening.getDisplayDate());
        // Both branches set the icon, since a recycled row may still show the last screening's
        // icon.
        if (universalScreening.isSyncing()) {
            aq.id(R.id.img_sync).show();
        } else {
            aq.id(R.id.img_sync).hide();
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // One filter object is made on first use and reused.
        if (mFilter == null)
            mFilter = new UniversalScreeningFilter();
        return mFilter;
    }

    private class UniversalScreeningFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null or empty query returns every original screening.
            if (constraint != null && constraint.length() != 0) {
                List<UniversalScreening> filterList = new ArrayList<>();
                String filterPattern = constraint.toString().toLowerCase();
                for (UniversalScreening u : originalList) {
                    String patientName = u.getDisplayTitle();
                    String patientPhone = u.phone;
                    // A match on either field keeps the screening: "0712" keeps one whose phone
                    // holds those digits even if the title does not, and an empty title or phone
                    // cannot match.
                    if ((!TextUtils.isEmpty(patientName) && patientName.toLowerCase().contains(filterPattern))
                            || (!TextUtils.isEmpty(patientPhone) && patientPhone.toLowerCase().contains(filterPattern))) {
                        filterList.add(u);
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

            List<UniversalScreening> filteredList = (List<UniversalScreening>) results.values;

            notifyDataSetChanged();
            // Refills the displayed list with the results in original order.
            clear();
            for (int i = 0, l = filteredList.size(); i < l; i++)
                add(filteredList.get(i));
            notifyDataSetChanged();

        }
    }
}
