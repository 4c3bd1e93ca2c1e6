/*
 * Persisted housing name, exposed through DataItem with its database id as the item id.
 */
package com.valroto.cdic.models;

import com.orm.SugarRecord;

public class Housing extends SugarRecord implements DataItem {

    public String name;

    public Housing() {

    }

    public long getItemId() {
        return getId();
    }

    public String getName() {
        return name;
    }

}
