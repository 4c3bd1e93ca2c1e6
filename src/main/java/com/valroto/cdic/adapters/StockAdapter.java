/*
 * Binds each stock entry to the stock_item row: its date, a type strip coloured by the model, and
 * a status badge with rounded corners that appears only for supplied entries.
 */
package com.valroto.cdic.adapters;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aquery.AQuery;
import com.valroto.cdic.R;
import com.valroto.cdic.models.Stock;

import java.util.List;

public class StockAdapter extends ArrayAdapter<Stock> {

    Context mContext;

    public StockAdapter(@NonNull Context context, int resource, @NonNull List<Stock> objects) {
        super(context, resource, objects);
        this.mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Inflates a row only when the list has no recycled one to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.stock_item, null);
        }


        AQuery aq = new AQuery(convertView);
        Stock stock = getItem(position);
        aq.id(R.id.txt_date).text(stock.date);

        // The strip colour comes from the model, which is given the context to look it up.
        aq.id(R.id.stock_type).as(View.class).setBackgroundColor(stock.getBackgroundColor(mContext));

        if (stock.isSupplied()) {
            // A new rounded background is built for each bind, with 8 px corners, in the status
            // colour from the model.
            PaintDrawable statusColor = new PaintDrawable(stock.getStatusBackgroundColor(mContext));
            statusColor.setCornerRadius(8);
            aq.id(R.id.txt_status).text(stock.status).as(TextView.class).setBackground(statusColor);
            aq.id(R.id.txt_status).show();
        } else
            aq.id(R.id.txt_status).hide();
        return convertView;
    }
}
