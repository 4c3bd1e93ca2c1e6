/*
 * Persisted glucose reading stored in the blood_glucoses table, with patient, clinic and
 * demographic fields, plus helpers that turn its value, type and created time into display text, a
 * colour and a rounded badge background.
 */
package com.valroto.cdic.models;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@Table(name = "blood_glucoses")
public class BloodGlucose extends BaseModel {

    public float value;

    public String type;

    @SerializedName("session_id")
    public String sessionId;

    @SerializedName("patient_id")
    public long patientId;

    @SerializedName("phone_number")
    public String phoneNumber;

    @SerializedName("clinic_id")
    public long clinicId;

    public String district;

    public String gender;

    @SerializedName("age_group")
    public String ageGroup;

    /**
     * Rounds to at most two decimals with no trailing zeros, so 5.0 shows "5 mmol/L" and 5.678
     * shows "5.68 mmol/L".
     */
    public String getDisplayValue() {
        DecimalFormat formatter = new DecimalFormat("0.##");
        return formatter.format(value) + " mmol/L";
    }

    /**
     * "am" in any case becomes "AM"; any other type only has its first letter upper-cased, so
     * "fasting" gives "Fasting" and "NORMAL" stays "NORMAL".
     */
    public String getTypeLabel() {
        if(TextUtils.isEmpty(type)) return "";
        if(type.equalsIgnoreCase("am")) {
            return "AM";
        }
        return type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1);
    }

    /**
     * Matching ignores case, and an empty or unrecognised type falls back to the same colour as
     * "am".
     */
    public int getTypeColor() {
        if(TextUtils.isEmpty(type)) {
            return Color.parseColor("#2196F3");
        }
        switch (type.toLowerCase(Locale.getDefault())) {
            case "am":
                return Color.parseColor("#2196F3");
            case "normal":
                return Color.parseColor("#4CAF50");
            case "fasting":
                return Color.parseColor("#F44336");
        }

        return Color.parseColor("#2196F3");
    }

    public int getTypeTextColor() {
        return Color.WHITE;
    }

    /**
     * Fills the badge with getTypeColor and rounds its corners by 4 pixels.
     */
    public Drawable getTypeBackground() {
        PaintDrawable background = new PaintDrawable(getTypeColor());
        background.setCornerRadius(4);
        return background;
    }

    /**
     * created holds seconds, so it is converted to milliseconds before formatting; zero or a
     * negative value yields an empty string.
     */
    public String getDisplayDate() {
        if(created <= 0) {
            return "";
        }
        SimpleDateFormat fmt = new SimpleDateFormat("d MMM, yyyy h:mm a", Locale.getDefault());
        return fmt.format(new Date(TimeUnit.SECONDS.toMillis(created)));
    }

}
