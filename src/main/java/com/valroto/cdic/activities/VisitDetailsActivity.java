/*
 * Shows one visit's details, first from the local store and then from the server by the "visit_id"
 * extra. A successful response replaces the visit, is saved locally and redrawn; on failure a
 * toast appears only if nothing has been drawn yet, tracked by loaded. As a DataRefreshListener it
 * re-reads the visit by UUID after Visit data is refreshed and redraws on the UI thread. Both
 * patient controls open PatientDetailsActivity with the visit's patient id.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.valroto.cdic.models.Visit;

import org.apache.commons.text.WordUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VisitDetailsActivity extends CDiCBaseActivity implements DataRefreshListener {
    AQuery aq;
    Visit visit;
    long visitId;
    /**
     * Set once populateVisitDetails draws a visit; it silences later network error toasts.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives 0, which is used for both the local lookup and the server request.
        visitId = getIntent().getLongExtra("visit_id", 0);
        // Can be null when the visit has not been stored locally. In that case nothing shows, and
        // the patient buttons do nothing, until the network call succeeds.
        visit = Visit.findById(Visit.class, visitId);

        aq = new AQuery(this);

        aq.id(R.id.btn_patient_details).click(view -> {
            openPatientDetails();
        });
        aq.id(R.id.ln_patient).click(view -> {
            openPatientDetails();
        });

        // Draw local data first so something shows at once, then ask the server for a fresher
        // copy.
        populateVisitDetails();
        getVisit();
    }

    private void openPatientDetails() {
        if (visit == null) return;
        Intent intent = new Intent(VisitDetailsActivity.this, PatientDetailsActivity.class);
        intent.putExtra("patient_id", visit.patientId);
        startActivity(intent);
    }

    private void getVisit() {
        // A new client is built for each request.
        APIInterface apiInterface = APIClient.getClient(this).create(APIInterface.class);

        Call<Visit> call = apiInterface.getVisit(visitId);
        // Logs the full request URL before the call is queued.
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<Visit>() {
            @Override
            public void onResponse(Call<Visit> call, Response<Visit> response) {
                if (response.isSuccessful()) {
                    // The server copy replaces the current visit and is saved before being drawn.
                    visit = response.body();
                    visit.save();

                    populateVisitDetails();
                } else {
                    Utils.logE("Failed to get visit details -> " + response.code());
                    // When a local copy is already on screen, the failure is only logged.
                    if (!loaded) {
                        aq.toast("Failed to get visit details");
                    }
                }
            }

            @Override
            public void onFailure(Call<Visit> call, Throwable t) {
                Utils.log("onFailure() -> " + t.getMessage());
                if (!loaded) {
                    aq.toast("Failed to get visit details");
                }
            }
        });
    }

    /**
     * Returns without change while no visit is known, so loaded stays false.
     */
    private void populateVisitDetails() {
        if (visit == null) {
            return;
        }

        setTitle(visit.patient + " Visit");

        aq.id(R.id.txt_name).text(visit.patient);
        aq.id(R.id.txt_visit_date).text(Utils.formatSQLDate(visit.visitDate));
        aq.id(R.id.txt_clinic).text(visit.clinic);
        aq.id(R.id.txt_reason).text(WordUtils.capitalize(visit.reason));
        // Units are appended by string concatenation; for example a weight of 62.5 shows as "62.5
        // kg".
        aq.id(R.id.txt_weight).text(visit.weight + " kg");
        aq.id(R.id.txt_height).text(visit.height + " cm");
        aq.id(R.id.txt_systolic).text(visit.systolic + " mmHg");
        aq.id(R.id.txt_diastolic).text(visit.diastolic + " mmHg");
        aq.id(R.id.txt_blood_glucose).text(Float.toString(visit.bloodGlucose));
        aq.id(R.id.txt_blood_glucose_fasting).text(Float.toString(visit.bloodGlucoseFasting));
        aq.id(R.id.txt_insulin_type).text(visit.insulins);
        aq.id(R.id.txt_breakfast).text(Float.toString(visit.breakfast));
        aq.id(R.id.txt_lunch).text(Float.toString(visit.lunch));
        aq.id(R.id.txt_super).text(Float.toString(visit.dSuper));
        aq.id(R.id.txt_next_follow_up).text(Utils.formatSQLDate(visit.followUpDate));
        aq.id(R.id.txt_device).text(WordUtils.capitalize(visit.deliveryDevice));
        aq.id(R.id.txt_company).text(WordUtils.capitalize(visit.accompanyingPerson));
        aq.id(R.id.txt_phone).text(visit.phone);
        aq.id(R.id.txt_alt_phone).text(visit.altPhone);
        // Dosage values go through the price formatter for number formatting.
        aq.id(R.id.txt_total_dosage).text(Utils.getFormatedPrice(visit.totalDailyDosage));
        aq.id(R.id.txt_dosage_per_kg).text(Utils.getFormatedPrice(visit.dosagePerKg));
        aq.id(R.id.txt_glucose_meter).text(Utils.getGlucoseMeter(visit.glucoseMeter));

        // Dial handlers read visit when tapped, so they use whichever visit was drawn last; an
        // empty number does nothing.
        aq.id(R.id.ln_phone).click(view -> {
            if(!TextUtils.isEmpty(visit.phone)) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + visit.phone));
                startActivity(intent);
            }
        });

        aq.id(R.id.ln_alt_phone).click(view -> {
            if(!TextUtils.isEmpty(visit.altPhone)) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + visit.altPhone));
                startActivity(intent);
            }
        });

        loaded = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            backPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed();
    }

    /**
     * With REDIRECT_TO_LANDING the dashboard is opened with CLEAR_TOP and NEW_TASK before this
     * screen finishes.
     */
    private void backPressed() {
        if (getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false)) {
            Intent intent = new Intent(VisitDetailsActivity.this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onDataRefreshed(Class klass) {
        // Only refreshes of Visit data matter, and only once a visit is known.
        if (klass == Visit.class && visit != null) {
            // Re-read by UUID rather than id, because a refresh can replace the stored row. When no
            // row has it any more, the visit shown is kept.
            Visit stored = Visit.findByField(Visit.class, "UUID", visit.uuid);
            if (stored != null) visit = stored;
            // The callback may arrive off the main thread, so the redraw is posted to the UI
            // thread.
            runOnUiThread(() -> populateVisitDetails());
        }
    }

    @Override
    public void onDataRefreshError(String message) {
        
    }
}
