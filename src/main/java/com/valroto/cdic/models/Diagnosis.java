/*
 * Persisted name plus a selected flag that @Ignore keeps out of storage.
 */
package com.valroto.cdic.models;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

public class Diagnosis extends SugarRecord {

    public String name;

    @Ignore public boolean selected = false;

    public Diagnosis() {

    }

}
