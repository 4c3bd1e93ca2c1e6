/*
 * Persisted product record holding a name and a quantity.
 */
package com.valroto.cdic.models;

import com.orm.SugarRecord;

public class Product extends SugarRecord {
    public String name;
    public int qty;
}
