/*
 * Gson-mapped dated reading with a float value, linked by id to a patient and a clinic.
 */
package com.valroto.cdic.models;

import com.google.gson.annotations.SerializedName;

public class A1C extends BaseModel {

    public String date;

    public float value;

    @SerializedName("patient_id")
    public long patientId;

    @SerializedName("clinic_id")
    public long clinicId;

}
