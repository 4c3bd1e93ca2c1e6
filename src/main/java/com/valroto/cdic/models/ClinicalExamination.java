/*
 * Gson-mapped examination record for a patient at a clinic, holding a date, t4, t3 and tsh
 * readings, cholesterol and triglyceride values, haemoglobin, creatinine, a urine protein flag and
 * two free-text fields.
 */
package com.valroto.cdic.models;

import com.google.gson.annotations.SerializedName;

public class ClinicalExamination extends BaseModel {

    public String date;

    /**
     * Lab values are primitive floats, so one absent from the JSON stays 0.
     */
    public float t4;

    public float t3;

    public float tsh;

    @SerializedName("patient_name")
    public String patient;

    @SerializedName("patient_id")
    public long patientId;

    @SerializedName("clinic_id")
    public long clinicId;

    public float triglycerides;

    @SerializedName("total_cholesterol")
    public float totalCholesterol;

    @SerializedName("ldl_cholesterol")
    public float ldlCholesterol;

    @SerializedName("hdl_cholesterol")
    public float hdlCholesterol;

    public float haemoglobin;

    public float creatinine;

    @SerializedName("urine_protein")
    public boolean urineProtein;

    @SerializedName("acidosis_antibiotics")
    public String acidosisAntibiotics;

    @SerializedName("thyroid_antibiotics")
    public String thyroidAntibiotics;

}
