/*
 * Shows one admission, first from the local store and then from the server, and keeps the screen
 * in step with later syncs. onCreate reads the stored row by its id and draws it, then calls
 * getAdmission. A successful reply from getAdmission replaces the shared admission field, is saved
 * locally and is drawn again. populateAdmissionDetails is the one drawing step and sets loaded,
 * which the error paths of getAdmission read to decide whether to toast. onDataRefreshed reloads
 * the row by UUID after a sync, and both Back and Up go through backPressed.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.DataRefreshListener;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Admission;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdmissionDetailsActivity extends CDiCBaseActivity implements DataRefreshListener {

    AQuery aq;
    long admissionId;
    Admission admission;
    /**
     * Set once something has been drawn. Failed network calls only toast while it is still false,
     * so a cached copy already on screen hides the error.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admission_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        admissionId = getIntent().getLongExtra("admission_id", 0);
        // The id defaults to 0 when the extra is missing. If no local row matches, admission stays
        // null, populateAdmissionDetails draws nothing and the edit and patient buttons do nothing.
        admission = Admission.findById(Admission.class, admissionId);
        aq = new AQuery(this);
        // The button and the patient row open the same screen, and openPatientDetails does nothing
        // while admission is null.
        aq.id(R.id.btn_patient_details).click(view -> openPatientDetails());
        aq.id(R.id.ln_patient).click(view -> openPatientDetails());
        aq.id(R.id.btn_edit_admission).click(view -> {
            if (admission == null) return;
            Intent i = new Intent(this, NewAdmissionActivity.class);
            // The edit screen gets both ids so it can load this admission and its patient.
            i.putExtra("admission_id", admissionId);
            i.putExtra("patient_id", admission.patientId);
            startActivity(i);
        });

        // Drawing the cached copy before the request lets the screen show data while offline, and
        // the network reply then redraws it.
        populateAdmissionDetails();
        getAdmission();
    }

    private void openPatientDetails() {
        if (admission == null) return;
        Intent i = new Intent(this, PatientDetailsActivity.class);
        i.putExtra("patient_id", admission.patientId);
        startActivity(i);
    }

    private void getAdmission() {
        Call<Admission> call = APIClient.getClient(this).create(APIInterface.class).getAdmission(admissionId);
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<Admission>() {
            @Override
            public void onResponse(Call<Admission> call, Response<Admission> response) {
                if (response.isSuccessful()) {
                    // The server's copy replaces the local object and is saved, so the next open
                    // from the local store sees it.
                    admission = response.body();
                    admission.save();
                    populateAdmissionDetails();
                } else {
                    Utils.logE("Failed to get admission details -> " + response.code());
                    if (!loaded) {
                        aq.toast("Failed to get admission details");
                    }
                }
            }

            @Override
            public void onFailure(Call<Admission> call, Throwable t) {
                Utils.log("onFailure() -> " + t.getMessage());
                if (!loaded) {
                    aq.toast("Failed to get admission details");
                }
            }
        });
    }

    private void populateAdmissionDetails() {
        Utils.log("populateAdmissionDetails()");
        if (admission == null) return;
        setTitle(admission.patient + " Admission");
        aq.id(R.id.txt_name).text(admission.patient);
        aq.id(R.id.txt_admission_date).text(admission.getAdmissionDate());
        aq.id(R.id.txt_clinic).text(admission.clinic);
        aq.id(R.id.txt_reason).text(admission.reason);
        // The discharge date goes through Utils.formatSQLDate, while the admission date comes from
        // the model's own getter.
        aq.id(R.id.txt_date_of_discharge).text(Utils.formatSQLDate(admission.dateOfDischarge));
        aq.id(R.id.txt_details).text(admission.details);
        aq.id(R.id.txt_treatment).text(admission.treatment);
        aq.id(R.id.txt_treatment_on_discharge).text(admission.treatmentOnDischarge);
        loaded = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                backPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed();
    }

    private void backPressed() {
        // Only an intent that carries REDIRECT_TO_LANDING as true sends the user to the dashboard;
        // otherwise the screen just finishes.
        boolean redirectToLanding = getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false);

        if (redirectToLanding) {
            Intent i = new Intent(this, DashboardActivity.class);
            // These flags clear the task so the dashboard starts as the only activity in it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

        finish();
    }

    @Override
    public void onDataRefreshed(Class entityClass) {
        // Refreshes of other entity types are ignored.
        if (entityClass != Admission.class) {
            return;
        }
        if (admission != null) {
            // Reload the local copy by UUID, since a sync may have replaced the row. When no row has
            // it any more, the copy shown is kept.
            Admission stored = Admission.findByField(Admission.class, "UUID", admission.uuid);
            if (stored != null) admission = stored;
            // The redraw is posted to the main thread, because views may only be changed there and
            // this callback may arrive on another thread.
            runOnUiThread(() -> populateAdmissionDetails());
        }
    }

    @Override
    public void onDataRefreshError(String className) {

    }
}
