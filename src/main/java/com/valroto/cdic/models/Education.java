/*
 * Persisted education name, exposed through DataItem with its database id as the item id.
 */
package com.valroto.cdic.models;

import com.orm.SugarRecord;

public class Education extends SugarRecord implements DataItem {

    public String name;

    public Education() {

    }

    public long getItemId() {
        return getId();
    }

    public String getName() {
        return name;
    }
}
