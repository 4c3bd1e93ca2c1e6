/*
 * Binds Village records to list rows inflated from village_item, filling five text fields per row.
 * When a search term has been set through setSearchText, the first case-insensitive match in each
 * field gets a yellow background. The term is read at bind time, so it affects only rows bound
 * after it is set.
 */
package com.valroto.cdic.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aquery.AQuery;
import com.valroto.cdic.R;
import com.valroto.cdic.models.Village;

import java.util.ArrayList;
import java.util.List;

public class VillageAdapter extends ArrayAdapter<Village> {


    Context mContext;

    /**
     * Holds its own copy of the items passed to the constructor, separate from the list the
     * adapter displays.
     */
    public List<Village> originalList;
    /**
     * Null or empty means rows are shown without highlighting.
     */
    String search = null;

    public VillageAdapter(Context context, int layoutResourceId, List<Village> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        originalList = new ArrayList<>();
        originalList.addAll(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, and every field is overwritten below, so no value from
        // its earlier item remains.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.village_item, null);
        }

        AQuery aq = new AQuery(convertView);

        Village village = getItem(position);
        aq.id(R.id.txt_name).text(village.village);
        aq.id(R.id.txt_parish).text(village.parish);
        aq.id(R.id.txt_subcounty).text(village.subcounty);
        aq.id(R.id.txt_county).text(village.county);
        aq.id(R.id.txt_district).text(village.district);

        // Highlighting runs after all five texts are set, because setHighLightedText reads the
        // text currently in each view.
        if (!TextUtils.isEmpty(search)) {
            setHighLightedText(aq.id(R.id.txt_name).as(TextView.class), search);
            setHighLightedText(aq.id(R.id.txt_parish).as(TextView.class), search);
            setHighLightedText(aq.id(R.id.txt_subcounty).as(TextView.class), search);
            setHighLightedText(aq.id(R.id.txt_county).as(TextView.class), search);
            setHighLightedText(aq.id(R.id.txt_district).as(TextView.class), search);
        }

        return convertView;
    }

    public void setSearchText(String search) {
        this.search = search;
    }


    /**
     * Matches on uppercased copies of the text and the term, so case is ignored, and only the
     * first occurrence is marked. Example: "Kampala" with term "pal" becomes "KAMPALA" and "PAL",
     * indexOf gives 3, and the span covers 3 to 6. On a match the view shows the uppercased text
     * with the span; on no match indexOf gives -1 and the view is left unchanged.
     */
    public void setHighLightedText(TextView tv, String textToHighlight) {
        String tvt = tv.getText().toString().toUpperCase();
        textToHighlight = textToHighlight.toUpperCase();
        int ofe = tvt.indexOf(textToHighlight);
        // End offset is exclusive, matching SPAN_EXCLUSIVE_EXCLUSIVE below.
        int index = ofe + textToHighlight.length();
        Spannable wordToSpan = new SpannableString(tvt);

        if (ofe >= 0) {
            wordToSpan.setSpan(new BackgroundColorSpan(Color.YELLOW), ofe, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(wordToSpan);
        }
    }
}
