/*
 * Persisted line of a stock movement: a product id and name, a quantity, and the owning Stock's
 * id.
 */
package com.valroto.cdic.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

public class StockItem extends SugarRecord {
    @SerializedName("product_id") public long productId;
    @SerializedName("product_name") public String productName;
    @SerializedName("stock_id") public long stockId;
    public int qty;
}
