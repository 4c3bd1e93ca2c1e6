/*
 * Records one clinician visit for a patient. It loads the patient from the "patient_id" extra and
 * shows their details. It recomputes the total insulin and the dose per kilogram whenever a meal
 * field changes. On submit it checks the form, saves a new Visit locally, schedules a sync job and
 * returns to the dashboard. The date fields open a picker on touch, and the picker writes
 * yyyy-MM-dd strings into visitdate or followupdate, which submit reads. totalDosage and
 * dosagePerKg are shared between the text watchers and submit, so submit saves whatever the last
 * recalculation produced. Leaving without saving goes through a confirmation dialog.
 */
package com.valroto.cdic.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.DateType;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.jobs.SyncVisitsJob;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Visit;
import com.evernote.android.job.JobRequest;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ClinicalNotesActivity extends CDiCBaseActivity {
    AQuery aq;
    EditText visitDateinput, followUpDateInput;
    Patient patient;
    long patientId;
    /**
     * Stored as yyyy-MM-dd. onCreate sets it to today, and the visit-date picker replaces it.
     */
    String visitdate;
    /**
     * Stays null until the follow-up picker is used, and while it is null submit refuses to save.
     */
    String followupdate;
    /**
     * Only calculdateDosages writes these, and submit reads them. dosagePerKg keeps its previous
     * value while the patient's weight is zero.
     */
    float totalDosage, dosagePerKg;
    boolean isRefill = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_visit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        aq = new AQuery(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing extra gives 0. If no patient matches, the screen shows a toast and closes, and
        // the return keeps the rest of onCreate from reading a null patient.
        patientId = getIntent().getLongExtra("patient_id", 0);
        patient = Patient.findById(Patient.class, patientId);
        if(patient == null) {
            aq.toast("Failed to find patient");
            finish();
            return;
        }
        visitDateinput = findViewById(R.id.txt_date_of_visit);
        followUpDateInput = findViewById(R.id.txt_next_follow_up);
        // The ids 0 and 1 tell showDatePicker which field to write. PAST and FUTURE are passed on
        // to Utils.showDatePicker.
        setUpDateInput(visitDateinput, 0, DateType.PAST);
        setUpDateInput(followUpDateInput, 1, DateType.FUTURE);
        GregorianCalendar calendar = new GregorianCalendar();
        // The visit date defaults to today, stored as yyyy-MM-dd and shown as "d MMM, yyyy". The
        // follow-up date gets no default.
        visitdate = Utils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), "yyyy-MM-dd");
        aq.id(R.id.txt_date_of_visit).text(Utils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), "d MMM, yyyy"));
        aq.id(R.id.btn_submit).click(v -> {
            submit();
        });
        // Every edit in any of the three meal fields triggers a recalculation.
        attachChangeListender(aq.id(R.id.txt_breakfast).as(EditText.class));
        attachChangeListender(aq.id(R.id.txt_lunch).as(EditText.class));
        attachChangeListender(aq.id(R.id.txt_super).as(EditText.class));
        populatePatientDetails();
    }

    private void attachChangeListender(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Utils.log("onTextChanged()");
                calculdateDosages();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void populatePatientDetails() {
        aq.id(R.id.txt_name).text(patient.name);
        aq.id(R.id.txt_status).text(patient.status).as(TextView.class).setBackground(patient.getStatusBackground());
        aq.id(R.id.txt_clinic).text(patient.clinicName);
        aq.id(R.id.txt_meta).text(patient.age + " years / " + patient.gender);
        aq.id(R.id.txt_phone).text(patient.phone);
        aq.id(R.id.txt_alt_phone).text(patient.altPhone);
    }

    /**
     * Adds the three meal doses, counting an empty field as zero, and divides the sum by the
     * patient's weight. For example, 10, 8 and 6 units with a weight of 30 give a total of 24 and
     * 0.8 per kg. If any field fails to parse (such as "."), the exception is only logged, and
     * both fields and both displays keep their previous values.
     */
    private void calculdateDosages() {
        try {
            float weight = patient.weight;
            String breakfstStr = aq.id(R.id.txt_breakfast).text().trim();
            String lunchStr = aq.id(R.id.txt_lunch).text().trim();
            String superStr = aq.id(R.id.txt_super).text().trim();
            float breakfast = 0;
            float lunch = 0;
            float supper = 0;
            if(!TextUtils.isEmpty(breakfstStr)) {
                breakfast = Float.parseFloat(breakfstStr);
            }
            if(!TextUtils.isEmpty(lunchStr)) {
                lunch = Float.parseFloat(lunchStr);
            }
            if(!TextUtils.isEmpty(superStr)) {
                supper = Float.parseFloat(superStr);
            }
            totalDosage = breakfast + lunch + supper;
            // This guard skips the division when the weight is zero, which would otherwise give an
            // infinite or NaN result.
            if(weight != 0) {
                dosagePerKg = totalDosage/weight;
            }
            aq.id(R.id.txt_total_dosage).text(Utils.getFormatedPrice(totalDosage));
            aq.id(R.id.txt_dosage_per_kg).text(Utils.getFormatedPrice(dosagePerKg));
        } catch (Exception e) {
            Utils.logE("Error parsing insulin dosage -> " + e.getMessage());
        }
    }

    /**
     * Checks run in this order: the follow-up date, then a nonzero total dose, then at least one
     * insulin ticked. Each failed check shows a toast and returns before anything is saved.
     */
    private void submit() {
        String clinicalNotes = aq.id(R.id.txt_clinical_notes).text().trim();
        if(TextUtils.isEmpty(followupdate)) {
            aq.toast("Please select the next follow up date");
            return;
        }
        if(!isRefill && totalDosage == 0) {
            aq.toast("Please enter insulin dosage");
            return;
        }
        // Builds a comma-separated list with a trailing comma. Ticking short and rapid gives
        // "short_acting,rapid_acting,", which is trimmed below to "short_acting,rapid_acting".
        String insulins = "";
        if(aq.id(R.id.chk_short).as(CheckBox.class).isChecked()) {
            insulins += "short_acting,";
        }
        if(aq.id(R.id.chk_long_acting).as(CheckBox.class).isChecked()) {
            insulins += "long_acting,";
        }
        if(aq.id(R.id.chk_intermediate).as(CheckBox.class).isChecked()) {
            insulins += "intermediate,";
        }
        if(aq.id(R.id.chk_rapid).as(CheckBox.class).isChecked()) {
            insulins += "rapid_acting,";
        }
        if(aq.id(R.id.chk_premixed).as(CheckBox.class).isChecked()) {
            insulins += "premixed,";
        }
        if(!isRefill) {
            if (TextUtils.isEmpty(insulins)) {
                aq.toast("Please select at least one insulin given");
                return;
            }
            // The trim runs only here, after the empty case has already returned, so substring
            // never sees an empty string.
            insulins = insulins.substring(0, insulins.length() - 1);
        }
        float breakfast = 0;
        float lunch = 0;
        float dinner = 0;
        // The meal doses are parsed again here instead of being copied from calculdateDosages. If
        // one field fails to parse, nothing is saved.
        try {
            String breakfstStr = aq.id(R.id.txt_breakfast).text().trim();
            String lunchStr = aq.id(R.id.txt_lunch).text().trim();
            String superStr = aq.id(R.id.txt_super).text().trim();
            if(!TextUtils.isEmpty(breakfstStr)) {
                breakfast = Float.parseFloat(breakfstStr);
            }
            if(!TextUtils.isEmpty(lunchStr)) {
                lunch = Float.parseFloat(lunchStr);
            }
            if(!TextUtils.isEmpty(superStr)) {
                dinner = Float.parseFloat(superStr);
            }
        } catch (Exception e) {
            Utils.logE("Error parsing insulin dosage -> " + e.getMessage());
            aq.toast("Please enter insulin dosage");
            return;
        }
        Visit visit = new Visit();
        // Local visits take the highest free id, counting down from Integer.MAX_VALUE
        int id = Integer.MAX_VALUE;
        Visit localVisit = Visit.findById(Visit.class, id);
        // Probes each id downward until one has no stored row. If MAX_VALUE and MAX_VALUE-1 are
        // taken, the new visit gets 2147483645.
        while (localVisit != null) {
            id = id - 1;
            localVisit = Visit.findById(Visit.class, id);
        }
        visit.setId((long) id);

        // Every visit created here starts with the stage "clinician" and the sync status
        // "syncing".
        visit.stage = "clinician";
        visit.patient = patient.name;
        visit.clinicId = profile.clinicId;
        visit.patientId = patientId;
        visit.followUpDate = followupdate;
        visit.visitDate = visitdate;
        visit.insulins = insulins;
        visit.clinicalNotes = clinicalNotes;
        visit.breakfast = breakfast;
        visit.lunch = lunch;
        visit.dSuper = dinner;
        visit.totalDailyDosage = totalDosage;
        visit.dosagePerKg = dosagePerKg;
        // created is in seconds since the epoch. updated starts at 0, and each visit gets a fresh
        // random UUID.
        visit.created = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        visit.updated = 0;
        visit.uuid = UUID.randomUUID().toString();
        visit.syncStatus = "syncing";
        Utils.log(totalDosage + ":" + dosagePerKg);
        visit.save();
        // The job is scheduled only after save, so the new row already exists when the job starts.
        new JobRequest.Builder(SyncVisitsJob.TAG).startNow().build().schedule();
        aq.toast("Visit has been saved");
        Intent intent = new Intent(this, DashboardActivity.class);
        // These flags clear the whole task, so this screen is removed without a finish call and
        // the dashboard becomes the root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
        startActivity(intent);
    }

    /**
     * Opens the picker when the finger lifts. Returning true consumes that event, so the field
     * does not handle the release itself, while other touch actions pass through.
     */
    private void setUpDateInput(EditText input, int id, DateType dateType){
        input.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showDatePicker(input, id, dateType);
                return true;
            }
            return false;
        });
    }

    private void showDatePicker(EditText input, int id, DateType dateType){
        // The chosen date is stored as yyyy-MM-dd in the matching field and shown as "d MMM,
        // yyyy". An id other than 0 or 1 would change only the displayed text.
        Utils.showDatePicker(this, dateType, (view, year, monthOfYear, dayOfMonth) -> {
            String date = Utils.formatDate(year, monthOfYear, dayOfMonth, "yyyy-MM-dd");
            switch (id){
                case 0:
                    visitdate = date;
                    break;
                case 1:
                    followupdate = date;
                    break;
            }
            input.setText(Utils.formatDate(year, monthOfYear, dayOfMonth, "d MMM, yyyy"));
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow goes through the same exit confirmation as the back key.
        if(id == android.R.id.home) {
            backPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    /**
     * Asks before discarding the form. NO only closes the dialog. EXIT restarts the dashboard as a
     * fresh task when this screen was opened with REDIRECT_TO_LANDING, and finishes the screen in
     * both cases.
     */
    private void backPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Do you want to exit?");
        builder.setMessage("Notes not saved. All data will be lost if you exit. Do you want to exit?");
        builder.setNegativeButton("NO", null);
        builder.setPositiveButton("EXIT", (dialog, which) -> {
            boolean redirectToLanding = getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false);
            if(redirectToLanding) {
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
        });
        builder.create().show();
    }
}
