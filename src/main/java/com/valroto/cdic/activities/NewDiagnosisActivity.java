/*
 * Lets the user tick diagnoses for the patient whose id arrives in the intent, then stores the
 * choice and starts syncing it. onCreate loads the patient, quits if none matches, and then fills
 * the header and one toggleable row per stored Diagnosis, pre-ticking those listed in the
 * patient's comma-separated diagnosesIds. The diagnoses list is filled by populateDiagnoses, its
 * selected flags are flipped by row clicks, and submit reads them back. Submit writes a new
 * PatientDiagnosis and the patient's own diagnosesIds, schedules SyncDiagnosisJob at once, and
 * opens PatientDetailsActivity.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.R;
import com.valroto.cdic.jobs.SyncDiagnosisJob;
import com.valroto.cdic.models.Diagnosis;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.PatientDiagnosis;
import com.evernote.android.job.JobRequest;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NewDiagnosisActivity extends CDiCBaseActivity {

    AQuery aq;
    long patientId;
    Patient patient;
    List<Diagnosis> diagnoses;
    LinearLayout diagnosticsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_diagnosis);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra yields 0, which is looked up like any other id; when no patient matches,
        // the activity toasts and finishes, and the return stops the later setup steps, which all
        // read patient.
        patientId = getIntent().getLongExtra("patient_id", 0);
        patient = Patient.findById(Patient.class, patientId);
        if (patient == null) {
            aq.toast("Failed to find patient");
            finish();
            return;
        }

        aq.id(R.id.btn_submit).click((View v) -> {
            submit();
        });

        // Must be assigned before populateDiagnoses, which starts by clearing this container.
        diagnosticsContainer = findViewById(R.id.ln_diagnoses);

        populatePatientDetails();
        populateDiagnoses();
    }

    private void submit() {
        // Builds a comma-joined id list, e.g. ticked ids 3 and 7 give "3,7," and then "3,7" once
        // the trailing comma is cut; with nothing ticked it stays empty and the cut is skipped.
        String selectedDiagnoses = "";
        for (Diagnosis diagnosis : diagnoses) {
            if (diagnosis.selected) {
                selectedDiagnoses += diagnosis.getId() + ",";
            }
        }

        if (!TextUtils.isEmpty(selectedDiagnoses)) {
            selectedDiagnoses = selectedDiagnoses.substring(
                    0, selectedDiagnoses.length() - 1);
        }

        PatientDiagnosis patientDiagnosis = new PatientDiagnosis();
        // Pick the highest free id, counting down from Integer.MAX_VALUE
        int id = Integer.MAX_VALUE;
        // With ids MAX_VALUE and MAX_VALUE-1 already stored, the loop stops at MAX_VALUE-2.
        while (PatientDiagnosis.findById(PatientDiagnosis.class, id) != null) {
            id--;
        }

        patientDiagnosis.setId((long) id);
        patientDiagnosis.patientId = patientId;
        patientDiagnosis.uuid = UUID.randomUUID().toString();
        patientDiagnosis.diagnoses = selectedDiagnoses;
        // Stored in whole seconds; the division truncates, so 1,500 ms becomes 1.
        patientDiagnosis.created = TimeUnit.MILLISECONDS.toSeconds(
                System.currentTimeMillis());
        patientDiagnosis.syncStatus = "syncing";
        // The record reaches local storage before the sync job below is scheduled.
        patientDiagnosis.save();

        // Writing the same string to the patient makes these choices come back pre-ticked the next
        // time this screen is built.
        patient.diagnosesIds = selectedDiagnoses;
        patient.save(true);

        // Run job to sync diagnosis
        new JobRequest.Builder(SyncDiagnosisJob.TAG)
                .startNow()
                .build()
                .schedule();

        aq.toast("Diagnoses have been saved");
        Intent intent = new Intent(this, PatientDetailsActivity.class);
        intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
        intent.putExtra("patient_id", patientId);
        startActivity(intent);
    }

    private void populatePatientDetails() {
        aq.id(R.id.txt_name).text(patient.name);
        aq.id(R.id.txt_status).text(patient.status).as(TextView.class).setBackground(
                patient.getStatusBackground()
        );
        aq.id(R.id.txt_clinic).text(patient.clinicName);
        aq.id(R.id.txt_meta).text(patient.age + " years / " + patient.gender);
    }

    private void populateDiagnoses() {
        diagnosticsContainer.removeAllViews();
        // Starting from an empty array means that a null or empty diagnosesIds runs the matching
        // loop below zero times, so no row is pre-ticked.
        String ids[] = new String[0];
        if (!TextUtils.isEmpty(patient.diagnosesIds)) {
            ids = patient.diagnosesIds.split(",");
        }

        // One params object with a 16 px bottom margin is reused for every row.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        parms.setMargins(0, 0, 0, 16);
        diagnoses = Diagnosis.listAll(Diagnosis.class);
        for (Diagnosis diagnosis : diagnoses) {
            LayoutInflater inflater = getLayoutInflater();
            View diagnosisItem = inflater.inflate(
                    R.layout.diagnosis_item, null);

            // This local AQuery is bound to the row view, so txt_name and img_check resolve to the
            // row's own children; the click lambda captures this per-row query and diagnosis.
            AQuery aq = new AQuery(diagnosisItem);
            aq.id(R.id.txt_name).text(diagnosis.name);
            for (String id : ids) {
                // Each stored id is parsed and compared with the diagnosis id as an int, e.g.
                // "2,5" pre-ticks the rows for ids 2 and 5.
                if (Integer.parseInt(id) == diagnosis.getId().intValue()) {
                    diagnosis.selected = true;
                    break;
                }
            }
            aq.id(R.id.img_check).image(
                    diagnosis.selected ? R.drawable.button_check : R.drawable.button_check_inactive
            );
            diagnosisItem.setOnClickListener(view -> {
                // Flipping the flag on the shared list object is what submit later reads; the icon
                // is redrawn to match.
                diagnosis.selected = !diagnosis.selected;
                aq.id(R.id.img_check).image(
                        diagnosis.selected ? R.drawable.button_check : R.drawable.button_check_inactive
                );
            });

            diagnosticsContainer.addView(diagnosisItem, parms);
        }
    }

}
