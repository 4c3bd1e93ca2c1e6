/*
 * Form submission whose content is JSON in one of two shapes chosen by status: new and draft
 * submissions hold a flat object of field names to values, all others an array of objects with key
 * and value. getValueByKey reads either shape with case-insensitive key matching and returns an
 * empty string when nothing matches or parsing fails, and getStatusBackground turns the status
 * into a rounded color badge.
 */
package com.valroto.cdic.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Submission extends BaseModel {
    public String title = "";
    public String content;
    @SerializedName("patient_id") public long patientId;
    @SerializedName("form_id") public long formId;
    @SerializedName("start_time") public long startTime;
    public double lat, lng;

    public boolean isNew() {
        // status must be non-null; matching ignores case, so "Draft" counts as a draft.
        return status.equalsIgnoreCase("new") || status.equalsIgnoreCase("draft");
    }

    public String getValueByKey(String key) {
        try {
            if (isNew()) {
                JSONObject object = new JSONObject(content);
                Iterator<String> iterator = object.keys();

                while (iterator.hasNext()) {
                    String name = iterator.next();
                    // Keys are scanned rather than fetched directly so that "Age" matches "age";
                    // the first case-insensitive match wins.
                    if (name.equalsIgnoreCase(key)) {
                        return object.optString(name, "");
                    }
                }
            } else {
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // An element lacking "key" reads as an empty string, so it matches only when
                    // key itself is empty.
                    if (object.optString("key").equalsIgnoreCase(key)) {
                        return object.optString("value", "");
                    }
                }
            }

        } catch (JSONException e) {
            // Malformed content is logged and falls through to the empty-string result rather than
            // throwing.
            Utils.logE("Error getting submission value by key -> " + e.getMessage());
        }
        return "";
    }

    public Drawable getStatusBackground(Context context) {
        int color = context.getResources().getColor(R.color.colorPrimary);
        // Draft and new replace the primary color; every other status keeps colorPrimary, and a
        // null status throws.
        if (status.equalsIgnoreCase("draft")) {
            color = context.getResources().getColor(R.color.swipe_color_2);
        }

        if (status.equalsIgnoreCase("new")) {
            color = context.getResources().getColor(R.color.swipe_color_3);
        }

        PaintDrawable shape = new PaintDrawable(color);
        shape.setCornerRadius(8f);
        return shape;
    }
}
