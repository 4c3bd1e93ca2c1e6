/*
 * Lists notifications with a title and a readable time, showing unread ones in the primary colour
 * and read ones in dark title text with grey dates. The constructor copies the given list into
 * originalList, and the title filter always searches that copy, so repeated narrowing never drops
 * notifications for good. Results are swapped in by clearing the adapter and adding each match
 * back.
 */
package com.valroto.cdic.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aquery.AQuery;
import com.valroto.cdic.R;
import com.valroto.cdic.models.Notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    /**
     * Full set of notifications from the constructor; filtering clears and refills the adapter's
     * own list but leaves this copy whole.
     */
    public List<Notification> originalList = null;
    ItemFilter mFilter = null;
    Context mContext;

    public NotificationAdapter(@NonNull Context context, int resource, @NonNull List<Notification> objects) {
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
            convertView = inflater.inflate(R.layout.notification_item, null);
        }

        Notification notification = getItem(position);
        AQuery aq = new AQuery(convertView);
        aq.id(R.id.txt_title).text(notification.title);
        aq.id(R.id.txt_date).text(notification.getHumanTime());
        // A read value of 0 marks the notification as unread; any other value gets the read
        // styling.
        if (notification.read == 0) {
            aq.id(R.id.txt_title).as(TextView.class).setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            aq.id(R.id.txt_date).as(TextView.class).setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        } else {
            aq.id(R.id.txt_title).as(TextView.class).setTextColor(mContext.getResources().getColor(R.color.text_color_dark));
            aq.id(R.id.txt_date).as(TextView.class).setTextColor(Color.parseColor("#616161"));
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // One filter object is made on first use and reused.
        if (mFilter == null)
            mFilter = new ItemFilter();
        return mFilter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null or empty query returns every original notification.
            if (constraint != null && constraint.length() != 0) {
                List<Notification> filterList = new ArrayList<>();
                String filterPattern = constraint.toString().toLowerCase();
                for (Notification notification : originalList) {
                    // Lower-cased substring match on the title: "lab" keeps "New Lab Result".
                    if (notification.title.toLowerCase().contains(filterPattern)) {
                        filterList.add(notification);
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

            List<Notification> filteredList = (List<Notification>) results.values;

            notifyDataSetChanged();
            // Refills the displayed list with the results in original order.
            clear();
            for (int i = 0, l = filteredList.size(); i < l; i++)
                add(filteredList.get(i));
            notifyDataSetChanged();

        }
    }
}
