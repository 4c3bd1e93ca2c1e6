/*
 * Persisted tribe record exposed as a DataItem whose item id is the database id.
 */
package com.valroto.cdic.models;

import com.orm.SugarRecord;

public class Tribe extends SugarRecord implements DataItem {
    public String name;

    @Override
    public long getItemId() {
        return getId();
    }

    @Override
    public String getName() {
        return name;
    }
}
