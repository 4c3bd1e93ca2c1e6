/*
 * Patient record exchanged as JSON through Gson and stored through BaseModel, with helpers that
 * derive display and clinical values from its string fields. Diagnoses are held as a
 * comma-separated id list and resolved to Diagnosis rows on demand, while the health summary is a
 * JSON array string decoded into PatientSummary items. Ages are computed from the yyyy-MM-dd dob,
 * and save(boolean) avoids overwriting a stored copy that is mid-sync.
 */
package com.valroto.cdic.models;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;

import com.valroto.cdic.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Patient extends BaseModel {
    public String name = "";
    @SerializedName("ref_no")
    public String refNo = "";
    @SerializedName("phone") public String phone;
    @SerializedName("alt_phone") public String altPhone;
    public String address, ethnicity, dob, summary, gender, timeline, mpi;
    @SerializedName("health_weight_percentage")
    public float healthPercentage;
    @SerializedName("health_weight") public float healthWeight = 0;
    /**
     * These defaults stand whenever the JSON omits the summary label and class.
     */
    @SerializedName("health_summary_label") public String healthSummaryLabel = "Poor Diabetes Management. High Risk Complications";
    @SerializedName("health_summary_class") public String healthSummaryClass = "danger";public int age;
    @SerializedName("date_of_detection") public String dateOfDetection;
    @SerializedName("registration_date") public String registrationDate;
    @SerializedName("health_summary") public String healthSummary;
    public float weight, height, diastolic, systolic;

    @SerializedName("education_id") public int educationId;
    @SerializedName("region_id") public int regionId;
    @SerializedName("ethnicity_id") public int ethnicityId;
    @SerializedName("village_id") public long villageId;
    @SerializedName("no_admissions") public int numberOfAdmissions;
    public boolean isNew = false;

    @SerializedName("diagnoses_ids") public String diagnosesIds;
    @SerializedName("region_of_residence") public String regionOfResidence;
    @SerializedName("education_level") public String educationLevel;
    @SerializedName("glucose_meter") public String glucoseMeter;
    @SerializedName("next_follow_up") public String nextFollowUp;
    @SerializedName("accompanying_person") public String accompanyingPerson;
    @SerializedName("clinic_name") public String clinicName;
    @SerializedName("clinic_id") public int clinicId;

    @SerializedName("smoking_history") public String smokingHistory;
    @SerializedName("smoking_id") public int smokingId;

    /**
     * Return a list of diagnoses linked to this patient
     */
    public List<Diagnosis> getDiagnoses() {
        List<Diagnosis> entries = new ArrayList<>();
        // Null or empty ids give an empty list; otherwise each comma-separated id, such as "3,7",
        // is looked up as a Diagnosis.
        if (!TextUtils.isEmpty(diagnosesIds)) {
            entries = Diagnosis.findById(Diagnosis.class, diagnosesIds.split(","));
        }

        return entries;
    }

    private String getStatusColor() {
        // status must be non-null, since switching on a null String throws; any value other than
        // the three listed gets the default color.
        switch (status) {
            case "lost": return "#FBBC06";
            case "dead": return "#ff3366";
            case "rolledout": return "#6201ED";
            default: return "#29C0B1";
        }
    }

    public Drawable getStatusBackground() {
        // The hex string is parsed on each call into a new drawable with 4px rounded corners.
        PaintDrawable shape = new PaintDrawable(Color.parseColor(getStatusColor()));
        shape.setCornerRadius(4f);
        return shape;
    }

    public int getAgeAt(String date, boolean isToday) {
        return getAgeAt(date, "yyyy-MM-dd", isToday);
    }

    public int getAgeAt(String date) {
        Utils.log("getAgeAt() -> " + date);
        return getAgeAt(date, "yyyy-MM-dd", false);
    }

    public int getAgeAt(String date, String format, boolean isToday) {
        // Returns -1 when dob is missing, in either mode.
        if (TextUtils.isEmpty(dob)) return -1;
        Date myDob = Utils.getFormatedDate(dob, "yyyy-MM-dd");
        Date date2 = Utils.getFormatedDate(date, format);
        // With isToday the years are counted from date up to the current time rather than from
        // dob.
        if (isToday) {
            // Milliseconds become whole days, then whole 365-day years, truncating each time:
            // 3,652 days gives 10 and 364 days gives 0, with leap days not counted.
            long diff = (System.currentTimeMillis() - date2.getTime()) / (24 * 60 * 60 * 1000);
            return (int) (diff / 365);
        } else {
            long diff = (date2.getTime() - myDob.getTime()) / (24 * 60 * 60 * 1000);
            return (int) (diff / 365);
        }
    }

    public List<PatientSummary> getSummaryItems() {
        // A null or empty summary yields a new empty list without calling Gson.
        if (TextUtils.isEmpty(healthSummary)) {
            return new ArrayList<>();
        }

        // The TypeToken keeps the List<PatientSummary> element type, which erasure would otherwise
        // lose, so Gson builds PatientSummary objects.
        Type listType = new TypeToken<List<PatientSummary>>() {}.getType();
        return new Gson().fromJson(healthSummary, listType);
    }

    public boolean isNew() {
        return isNew;
    }

    public long save(boolean isUpdate) {
        Patient existing = Patient.findById(Patient.class, getId());
        // A non-update save of a record whose stored copy is syncing is skipped and just returns
        // the current id; with isUpdate true the save always proceeds.
        if (existing != null && existing.isSyncing() && !isUpdate) {
            return getId();
        }

        return save();
    }
}
