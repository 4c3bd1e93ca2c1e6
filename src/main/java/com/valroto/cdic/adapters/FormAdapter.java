/*
 * Lists forms by title in the form_item row and narrows them with a case-insensitive title filter.
 * The constructor copies the given list into originalList, and every filter pass searches that
 * copy, so narrowing again or clearing the query still sees all forms. Results are swapped into
 * the adapter by clearing it and adding each match back.
 */
package com.valroto.cdic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aquery.AQuery;
import com.valroto.cdic.R;
import com.valroto.cdic.models.Form;

import java.util.ArrayList;
import java.util.List;

public class FormAdapter extends ArrayAdapter<Form> {

    /**
     * Full set of forms from the constructor; filtering clears and refills the adapter's own list
     * but leaves this copy whole.
     */
    public List<Form> originalList = null;
    FormFilter mFilter = null;
    Context mContext;

    public FormAdapter(@NonNull Context context, int resource, @NonNull List<Form> objects) {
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
            convertView = inflater.inflate(R.layout.form_item, null);
        }

        Form form = getItem(position);
        AQuery aq = new AQuery(convertView);
        aq.id(R.id.txt_name).text(form.title);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // One filter object is made on first use and reused.
        if (mFilter == null)
            mFilter = new FormFilter();
        return mFilter;
    }

    private class FormFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null or empty query returns every original form.
            if (constraint != null && constraint.length() != 0) {
                List<Form> filterList = new ArrayList<>();
                String filterPattern = constraint.toString().toLowerCase();
                for (Form form : originalList) {
                    // Lower-cased substring match on the title: "intake" keeps a form titled
                    // "Patient Intake".
                    if (form.title.toLowerCase().contains(filterPattern)) {
                        filterList.add(form);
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

            List<Form> filteredList = (List<Form>) results.values;

            notifyDataSetChanged();
            // Refills the displayed list with the results in original order.
            clear();
            for (int i = 0, l = filteredList.size(); i < l; i++)
                add(filteredList.get(i));
            notifyDataSetChanged();

        }
    }
}
