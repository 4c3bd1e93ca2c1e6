/*
 * Holds one admission record: dates, reason, treatments and details, with the patient and clinic
 * carried both as display names and as ids read from snake_case JSON keys.
 */
package com.valroto.cdic.models;

import android.text.TextUtils;

import com.valroto.cdic.Utils;
import com.google.gson.annotations.SerializedName;

public class Admission extends BaseModel {

    public String date;

    public String reason;

    public String treatment;

    @SerializedName("date_of_discharge")
    public String dateOfDischarge;

    @SerializedName("treatment_on_discharge")
    public String treatmentOnDischarge;

    public String details;

    @SerializedName("patient_name")
    public String patient;

    @SerializedName("patient_id")
    public long patientId;

    @SerializedName("clinic_name")
    public String clinic;

    @SerializedName("clinic_id")
    public long clinicId;

    /**
     * Returns an empty string for a null or empty date instead of passing it to
     * Utils.formatSQLDate.
     */
    public String getAdmissionDate() {
        if (TextUtils.isEmpty(date)) return "";
        return Utils.formatSQLDate(date);
    }

}
