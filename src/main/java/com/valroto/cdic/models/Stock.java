/*
 * Stock movement record, typed as supplied or used, whose lines live in a separate StockItem table
 * linked by STOCK_ID. A list set in memory takes precedence over the database in getItems, is
 * written with this stock's id on save, and the linked rows are deleted along with the stock.
 */
package com.valroto.cdic.models;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.valroto.cdic.R;
import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Ignore;

import java.util.List;

public class Stock extends BaseModel {
    public String type, date;
    @SerializedName("no_patients")  public int numberOfPatients;
    @Ignore public List<StockItem> items;

    @Override
    public boolean isActive() {
        return TextUtils.isEmpty(deletedAt);
    }

    public int getBackgroundColor(Context context) {
        // type must be non-null here, unlike isSupplied and isUsed, which check for null.
        boolean isUsed = type.equalsIgnoreCase("used");
        return context.getResources().getColor(isUsed ? R.color.swipe_color_2 : R.color.colorPrimary);
    }

    public int getStatusBackgroundColor(Context context) {
        // A null or empty status gets the same color as pending; any other status, confirmed
        // included, gets swipe_color_4.
        if (TextUtils.isEmpty(status)) {
            return context.getResources().getColor(R.color.swipe_color_2);
        }

        boolean isPending = status.equalsIgnoreCase("pending");
        Resources resources = context.getResources();
        return isPending
                ? resources.getColor(R.color.swipe_color_2)
                : resources.getColor(R.color.swipe_color_4);
    }

    public List<StockItem> getItems() {
        if (items != null) return items;
        // Without an in-memory list, items are queried from the database by this stock's id.
        String[] params = { Long.toString(getId()) };
        return StockItem.find(StockItem.class, "STOCK_ID = ?", params);
    }

    public boolean isSupplied() {
        return type != null && type.equalsIgnoreCase("supplied");
    }

    public boolean isUsed() {
        return type != null && type.equalsIgnoreCase("used");
    }

    public boolean isConfirmed() {
        return status != null && status.equalsIgnoreCase("confirmed");
    }

    @Override
    public long save() {
        if (items != null) {
            for (StockItem item : items) {
                // Items are saved before the stock row, each stamped with the stock's current id.
                item.stockId = getId();
                item.save();
            }
        }
        return super.save();
    }

    @Override
    public boolean delete() {
        String[] params = { Long.toString(getId()) };
        // Child rows are removed by STOCK_ID before the stock row itself.
        StockItem.deleteAll(StockItem.class, "STOCK_ID = ?", params);
        return super.delete();
    }
}
