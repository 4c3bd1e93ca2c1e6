/*
 * Binds Visit records to rows inflated from visit_item, showing each visit's date and patient
 * name. A sync icon is shown only while the visit reports isSyncing. A recycled row view is reused
 * when one is offered; otherwise a new one is inflated.
 */
package com.valroto.cdic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.aquery.AQuery;
import com.valroto.cdic.R;
import com.valroto.cdic.models.Visit;

import java.util.ArrayList;
import java.util.List;

public class VisitAdapter extends ArrayAdapter<Visit> {


    Context mContext;
    /**
     * Own copy of the constructor's items, filled there, separate from the list the adapter
     * displays.
     */
    public List<Visit> originalList = null;

    public VisitAdapter(Context context, int layoutResourceId, List<Visit> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        originalList = new ArrayList<>();
        originalList.addAll(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.visit_item, null);
        }

        AQuery aq = new AQuery(convertView);
        Visit visit = getItem(position);
        aq.id(R.id.txt_date).text(visit.getVisitDate());
        aq.id(R.id.txt_name).text(visit.patient);

        // Both branches are needed because rows are recycled: without the hide, a reused row would
        // keep the icon from the visit it showed before.
        if (visit.isSyncing()) {
            aq.id(R.id.img_sync).show();
        } else {
            aq.id(R.id.img_sync).hide();
        }


        return convertView;
    }


}
