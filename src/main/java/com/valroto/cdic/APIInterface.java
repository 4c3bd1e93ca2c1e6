/*
 * Declares the server endpoints as Retrofit methods, each returning a Call that the caller
 * executes or enqueues, with base URL, headers and converters coming from APIClient.getClient.
 * Most reads take either a "modified" value with page and per_page for bulk pulls, or a patient_id
 * for one patient's records. The sync_ methods post local lists as JSON and receive lists of the
 * same type back. Methods typed Call<String> receive the raw body, with no model parsing.
 */
package com.valroto.cdic;

import com.valroto.cdic.models.A1C;
import com.valroto.cdic.models.Admission;
import com.valroto.cdic.models.BloodGlucose;
import com.valroto.cdic.models.ClinicalExamination;
import com.valroto.cdic.models.DashStats;
import com.valroto.cdic.models.DataCount;
import com.valroto.cdic.models.DataItems;
import com.valroto.cdic.models.Notification;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.PatientDiagnosis;
import com.valroto.cdic.models.Product;
import com.valroto.cdic.models.Profile;
import com.valroto.cdic.models.Stock;
import com.valroto.cdic.models.Submission;
import com.valroto.cdic.models.UniversalScreening;
import com.valroto.cdic.models.UpdateCheckResult;
import com.valroto.cdic.models.Village;
import com.valroto.cdic.models.Visit;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIInterface {

    @FormUrlEncoded
    @POST("login")
    Call<Profile> login(@Field("username") String username, @Field("password") String password);


    /**
     * The trailing 0 is fixed in the path; the reply comes back as a raw String.
     */
    @GET("get_forms/0")
    Call<String> getForms();

    @FormUrlEncoded
    @POST("update_fcm_token")
    Call<Profile> updateFCMToken(@Field("fcm_token") String fcm_token, @Field("app_version") int version_code, @Field("device_id") String device_id);

    @GET("get_dash_stats")
    Call<DashStats> getDashStats();

    /**
     * This overload pages by modified time and mode, and the next one searches by "s". Java tells
     * them apart by parameter types, so another overload with the same types would not compile.
     */
    @GET("get_patients")
    Call<List<Patient>> getPatients(@Query("modified") long last_update_time, @Query("page") int page, @Query("per_page") int per_page, @Query("mode") String mode);

    /**
     * return_all is sent as a plain integer query value, and no paging parameters go with this
     * form.
     */
    @GET("get_patients")
    Call<List<Patient>> getPatients(@Query("s") String search, @Query("modified") long last_update_time, @Query("return_all") int return_all);

    @GET("get_a1cs")
    Call<List<A1C>> getA1Cs(@Query("modified") long last_update_time, @Query("page") int page, @Query("per_page") int per_page);

    @GET("get_a1cs")
    Call<List<A1C>> getA1Cs(@Query("modified") long last_update_time, @Query("patient_id") long patient_id);

    @GET("get_visits")
    Call<List<Visit>> getVisits(@Query("modified") long modified, @Query("patient_id") long patient_id);

    @GET("get_visits")
    Call<List<Visit>> getVisits(@Query("modified") long modified, @Query("page") int page, @Query("per_page") int per_page, @Query("mode") String mode);

    @GET("get_universal_screenings")
    Call<List<UniversalScreening>> getUniversalScreenings(@Query("modified") long last_update_time, @Query("page") int page, @Query("per_page") int per_page);

    @GET("get_examinations")
    Call<List<ClinicalExamination>> getClinicalExaminations(@Query("modified") long last_update_time, @Query("page") int page, @Query("per_page") int per_page);

    @GET("get_examinations")
    Call<List<ClinicalExamination>> getClinicalExaminations(@Query("modified") long last_update_time, @Query("patient_id") long patient_id);

    @GET("get_visit/{id}")
    Call<Visit> getVisit(@Path("id") long id);

    /**
     * Villages page by min_id rather than by a modified time.
     */
    @GET("get-villages")
    Call<List<Village>> getVillages(@Query("min_id") long min_id, @Query("page") int page, @Query("per_page") int per_page);

    @GET("get-data-count")
    Call<DataCount> getDataCount(@Query("type") String type, @Query("min_id") long min_id);

    /**
     * This overload sends its long under the "updated" key, despite the Java name min_id, and adds
     * mode; the other overload sends "min_id".
     */
    @GET("get-data-count")
    Call<DataCount> getDataCount(@Query("type") String type, @Query("updated") long min_id, @Query("mode") String mode);

    @GET("get-patient-timeline/{id}")
    Call<String> getPatientTimeline(@Path("id") long patient_id);

    @GET("get_stocks")
    Call<List<Stock>> getStocks(@Query("modified") long last_update_time, @Query("page") int page, @Query("per_page") int per_page);

    /**
     * The single-argument form sends "updated" and no paging parameters.
     */
    @GET("get_stocks")
    Call<List<Stock>> getStocks(@Query("updated") long min_id);

    @GET("get_api_data")
    Call<DataItems> getDataItems();

    @GET("get_products")
    Call<List<Product>> getProducts();

    @GET("get_patient/{id}")
    Call<Patient> getPatient(@Path("id") long id);

    @GET("get_admission/{id}")
    Call<Admission> getAdmission(@Path("id") long id);

    @GET("get_stock/{id}")
    Call<Stock> getStock(@Path("id") long id);

    /**
     * The value is a path segment here, not a query parameter, e.g. 0 requests get_submissions/0.
     */
    @GET("get_submissions/{modified}")
    Call<List<Submission>> getSubmissions(@Path("modified") long min_id);

    @GET("get-notifications/{modified}")
    Call<List<Notification>> getNotifications(@Path("modified") long min_id);

    @GET("get-notification/{id}")
    Call<Notification> getNotification(@Path("id") long id);

    @POST("sync_visits")
    Call<List<Visit>> syncVisits(@Body List<Visit> body);

    @POST("sync_universal_screenings")
    Call<List<UniversalScreening>> syncUniversalScreenings(@Body List<UniversalScreening> body);

    @POST("sync_clinical_examination")
    Call<List<ClinicalExamination>> syncClinicalExamination(@Body List<ClinicalExamination> body);

    @POST("sync_a1c")
    Call<List<A1C>> syncA1C(@Body List<A1C> body);

    @POST("sync_patients")
    Call<List<Patient>> syncPatients(@Body List<Patient> body);

    @POST("sync_stock_usage")
    Call<List<Stock>> syncStockUsage(@Body List<Stock> body);

    /**
     * Takes a ready-built String, which the scalars converter sends as a text/plain body instead
     * of Gson serializing it.
     */
    @POST("sync_submissions")
    Call<List<Submission>> syncSubmissions(@Body String body);

    /**
     * The reply is returned as a raw String rather than a model.
     */
    @POST("update_patient_diagnoses")
    Call<String> updatePatientDiagnoses(@Body PatientDiagnosis diagnoses);

    @FormUrlEncoded
    @POST("confirm_stock_receipt")
    Call<Stock> confirmStock(@Field("id") long id);

    @GET("check-update")
    Call<UpdateCheckResult> checkUpdate(@Query("version") int version);

    @GET("get_admissions")
    Call<List<Admission>> getAdmissions(@Query("modified") long last_update_time, @Query("patient_id") long patient_id);

    @GET("get_admissions")
    Call<List<Admission>> getAdmissions(@Query("modified") long last_update_time, @Query("page") int page, @Query("per_page") int per_page);

    @POST("sync_admissions")
    Call<List<Admission>> syncAdmissions(@Body List<Admission> body);

    @GET("get_blood_glucoses")
    Call<List<BloodGlucose>> getBloodGlucoses(@Query("patient_id") long patient_id, @Query("page") int page, @Query("per_page") int per_page);

    /**
     * All items go in one form field as a single String, so the caller encodes the list before
     * calling.
     */
    @FormUrlEncoded
    @POST("notifications/update-read-at")
    Call<List<Notification>> syncReadAt(@Field("items") String items);

}
