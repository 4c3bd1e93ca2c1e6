/*
 * Clinic visit record holding measurements, glucose readings, breakfast, lunch and super values,
 * insulin regimen and follow-up details, with JSON names mapped to Java fields by Gson.
 * getVisitDate hands the stored visit date to Utils.formatSQLDate, or returns an empty string when
 * none is set.
 */
package com.valroto.cdic.models;

import android.text.TextUtils;

import com.valroto.cdic.Utils;
import com.google.gson.annotations.SerializedName;

public class Visit extends BaseModel {
    @SerializedName("patient_id") public long patientId;
    @SerializedName("clinic_id") public int clinicId;
    @SerializedName("visit_date") public String visitDate;
    @SerializedName("next_follow_up") public String followUpDate;
    @SerializedName("accompanying_person") public String accompanyingPerson;
    /**
     * JSON patient_name lands in patient, and clinic_name below lands in clinic, so the names
     * differ between JSON and Java.
     */
    @SerializedName("patient_name") public String patient;
    @SerializedName("patient_ref_no") public String patientRefNo;
    @SerializedName("blood_glucose_fasting") public float bloodGlucoseFasting;
    @SerializedName("blood_glucose") public float bloodGlucose;

    public float weight;
    public float height;
    public float systolic;
    public float diastolic;

    public float breakfast;
    public float lunch;
    /**
     * super is a Java keyword, so the JSON field super is bound to dSuper instead.
     */
    @SerializedName("super") public float dSuper;

    public String insulins;
    @SerializedName("no_of_injections") public int injections;

    @SerializedName("glucose_meter") public String glucoseMeter;
    @SerializedName("clinical_notes") public String clinicalNotes;
    @SerializedName("delivery_device") public String deliveryDevice;
    @SerializedName("dosage_per_kg") public float dosagePerKg;
    @SerializedName("total_daily_dosage") public float totalDailyDosage;

    public String reason;
    public String stage;
    @SerializedName("clinic_name") public String clinic;
    public String phone;
    @SerializedName("alt_phone") public String altPhone;

    @SerializedName("village_id") public long villageId;

    public String getVisitDate() {
        // A null or empty visitDate returns an empty string without calling the formatter.
        if (TextUtils.isEmpty(visitDate)) return "";
        return Utils.formatSQLDate(visitDate);
    }
}
