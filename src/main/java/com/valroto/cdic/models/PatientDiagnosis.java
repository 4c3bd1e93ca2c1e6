/*
 * Links a patient id to a diagnoses string, stored through BaseModel.
 */
package com.valroto.cdic.models;

import com.google.gson.annotations.SerializedName;

public class PatientDiagnosis extends BaseModel {

    public String diagnoses;
    @SerializedName("patient_id") public long patientId;

}
