/*
 * Screening record with blood glucose, malaria RDT result, fasting flag, age group and optional
 * contact details, plus helpers that turn it into display text for lists.
 */
package com.valroto.cdic.models;

import android.text.TextUtils;

import com.valroto.cdic.Utils;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UniversalScreening extends BaseModel {
    @SerializedName("blood_glucose") public float bloodGlucose;
    @SerializedName("malaria_rdt") public String malariaRdt;
    @SerializedName("ate_in_last_8_hours") public boolean ateInLast8Hours;
    @SerializedName("user_id") public long userId;
    @SerializedName("clinic_id") public long clinicId;
    @SerializedName("age_group") public String ageGroup;
    public String name, phone, district;

    public String getDisplayTitle() {
        // Without a name the title falls back to the readings, so glucose 5.4 with RDT "negative"
        // gives "BG 5.4 | RDT negative".
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        return "BG " + bloodGlucose + " | RDT " + malariaRdt;
    }

    public String getDisplayDate() {
        return Utils.getDateFromTimestamp(created);
    }

    public String getFormattedDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("d MMM, yyyy h:mm a", Locale.getDefault());
        // created is taken as seconds since the epoch and multiplied to milliseconds, 90 becoming
        // 90000, then formatted in the device locale.
        return formatter.format(new Date(TimeUnit.SECONDS.toMillis(created)));
    }
}
