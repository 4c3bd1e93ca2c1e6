package com.valroto.cdic.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.util.List;
import java.util.UUID;

/**
 * Base for synced records. save() never keeps a row whose deletedAt marks it as deleted.
 */
public class BaseModel extends SugarRecord {

    @SerializedName("deleted_at") public String deletedAt;

    public long updated = 0;

    public long created;

    public int attempts;

    public String status = "new";

    public String syncStatus = "synced";

    public String uuid = UUID.randomUUID().toString();

    // true if the entry is not deleted
    public boolean isActive() {
        // Null, empty and the literal text "null" all count as not deleted.
        return TextUtils.isEmpty(deletedAt) || deletedAt.equalsIgnoreCase("null");
    }

    // true if model is currently syncing
    public boolean isSyncing() {
        return syncStatus.equalsIgnoreCase("syncing");
    }

    // standard find for object by string field
    public static <T> T findByField(Class<T> type, String field, String value) {
        // The limit "1" returns at most the first match. field is joined into the where clause, so
        // it must be a column name.
        List<T> results = SugarRecord.find(type, field + "=?", new String[]{value}, null, null, "1");
        return results.isEmpty() ? null : results.get(0);
    }

    // make sure that none of our saved models are marked as deleted
    @Override
    public long save() {
        // Saving a deleted model removes its row instead and returns 0, not a row id.
        if(!isActive()) {
            super.delete();
            return 0;
        } else {
            return super.save();
        }
    }

}
