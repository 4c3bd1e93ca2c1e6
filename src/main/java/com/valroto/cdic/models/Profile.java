/*
 * Persisted user profile record; Gson maps clinic_name, clinic_id and sms_code onto differently
 * named fields, and the defaulted string fields start empty rather than null.
 */
package com.valroto.cdic.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

public class Profile extends SugarRecord {
    public String name = "";
    public String username = "";
    public String password;
    public String visits;
    public String patients;
    public String phone = "";
    public String email = "";
    public String token;
    public String role = "";
    @SerializedName("clinic_name") public String clinic = "";
    @SerializedName("clinic_id") public int clinicId;
    @SerializedName("sms_code") public String smsCode;
}
