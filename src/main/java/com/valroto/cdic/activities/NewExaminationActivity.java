/*
 * Records a clinical examination for the patient whose id arrives in the intent. onCreate loads
 * the patient or quits, links the urine-protein switch to a field, and sets the date text and the
 * created timestamp to today and now. Tapping the date field opens a picker that replaces both.
 * Submit reads the lab values from the text fields into a new ClinicalExamination that takes the
 * highest free id and the clinic id of the inherited profile. It saves the record as "syncing",
 * schedules SyncClinicalExaminationJob right away and opens PatientDetailsActivity.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.DateType;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.jobs.SyncClinicalExaminationJob;
import com.valroto.cdic.models.ClinicalExamination;
import com.valroto.cdic.models.Patient;
import com.evernote.android.job.JobRequest;
import com.github.angads25.toggle.widget.LabeledSwitch;

import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NewExaminationActivity extends CDiCBaseActivity {

    AQuery aq;
    long patientId;
    Patient patient;

    /**
     * Seconds since the epoch: the moment the screen opened, or midnight local time of a picked
     * date.
     */
    long created;
    String date;
    EditText dateInput;

    LabeledSwitch labeledSwitch;
    /**
     * Mirrors the switch through its toggle listener; submit reads this field, not the widget, and
     * it stays false if the switch is never touched.
     */
    boolean urineProtein = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_examination);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(this);
        // A missing extra yields 0; if no patient matches, the toast, finish and return skip the
        // remaining setup, all of which depends on patient.
        patientId = getIntent().getLongExtra("patient_id", 0);
        patient = Patient.findById(Patient.class, patientId);
        if (patient == null) {
            aq.toast("Failed to find patient");
            finish();
            return;
        }

        labeledSwitch = findViewById(R.id.urine_protein);
        labeledSwitch.setOnToggledListener((toggleableView, isOn) -> {
            urineProtein = isOn;
        });

        dateInput = findViewById(R.id.txt_date);
        setUpDateInput(dateInput, DateType.PAST);
        GregorianCalendar calendar = new GregorianCalendar();
        // GregorianCalendar.MONTH is zero-based, as is the month handed to the picker callback, so
        // both calls to Utils.formatDate pass a month of the same kind.
        date = Utils.formatDate(calendar.get(GregorianCalendar.YEAR),
                calendar.get(GregorianCalendar.MONTH),
                calendar.get(GregorianCalendar.DAY_OF_MONTH),
                "d MMM, yyyy"
        );
        aq.id(R.id.txt_date).text(date);
        created = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        aq.id(R.id.btn_submit).click((View v) -> submit());

        populatePatientDetails();
    }

    private void populatePatientDetails() {
        aq.id(R.id.txt_name).text(patient.name);
        aq.id(R.id.txt_status).text(patient.status).as(TextView.class).setBackground(
                patient.getStatusBackground()
        );
        aq.id(R.id.txt_clinic).text(patient.clinicName);
        aq.id(R.id.txt_meta).text(patient.age + " years / " + patient.gender);
    }

    private void setUpDateInput(EditText dateInput, DateType dateType) {
        dateInput.setOnTouchListener((v, event) -> {
            // Only the finger-up action opens the picker and consumes the event; every other
            // action returns false and is handled as usual.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showDatePicker(dateInput, dateType);
                return true;
            }
            return false;
        });
    }

    private void showDatePicker(EditText dateInput, DateType dateType) {
        Utils.showDatePicker(this, dateType, (view, year, month, dayOfMonth) -> {
            date = Utils.formatDate(year, month, dayOfMonth, "d MMM, yyyy");
            // Built from year, month and day alone, so the time is midnight in the default zone,
            // e.g. a picked day gives that day's 00:00 in seconds rather than the current time.
            GregorianCalendar calendar = new GregorianCalendar(year, month, dayOfMonth);
            created = TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
            dateInput.setText(date);
        });
    }

    private void submit() {
        ClinicalExamination clinicalExamination = new ClinicalExamination();
        // Pick the highest free id, counting down from Integer.MAX_VALUE
        int id = Integer.MAX_VALUE;
        // With ids MAX_VALUE and MAX_VALUE-1 already stored, the loop stops at MAX_VALUE-2.
        while (ClinicalExamination.findById(ClinicalExamination.class, id) != null) {
            id--;
        }

        clinicalExamination.setId((long) id);
        // profile is inherited from CDiCBaseActivity.
        clinicalExamination.clinicId = profile.clinicId;
        clinicalExamination.patientId = patientId;
        clinicalExamination.urineProtein = urineProtein;
        clinicalExamination.acidosisAntibiotics = aq.id(R.id.txt_acidosis_antibiotics).text();
        clinicalExamination.thyroidAntibiotics = aq.id(R.id.txt_thyroid_antibiotics).text();
        clinicalExamination.totalCholesterol = Utils.getFloatVal(aq, R.id.txt_total_cholesterol);
        clinicalExamination.creatinine = Utils.getFloatVal(aq, R.id.txt_creatinine);
        clinicalExamination.haemoglobin = Utils.getFloatVal(aq, R.id.txt_haemoglobin);
        clinicalExamination.triglycerides = Utils.getFloatVal(aq, R.id.txt_triglycerides);
        clinicalExamination.tsh = Utils.getFloatVal(aq, R.id.txt_tsh);
        clinicalExamination.t3 = Utils.getFloatVal(aq, R.id.txt_t3);
        clinicalExamination.t4 = Utils.getFloatVal(aq, R.id.txt_t4);
        clinicalExamination.hdlCholesterol = Utils.getFloatVal(aq, R.id.txt_hdl_cholesterol);
        clinicalExamination.ldlCholesterol = Utils.getFloatVal(aq, R.id.txt_ldl_cholesterol);
        clinicalExamination.date = date;
        // Holds the time at which the screen opened unless a date was picked, in which case it is
        // that date's midnight.
        clinicalExamination.created = created;
        clinicalExamination.updated = 0;
        clinicalExamination.uuid = UUID.randomUUID().toString();
        clinicalExamination.syncStatus = "syncing";
        // The record is saved locally before the sync job below is scheduled.
        clinicalExamination.save();

        // Run job to sync clinical examination
        new JobRequest.Builder(SyncClinicalExaminationJob.TAG)
                .startNow()
                .build()
                .schedule();

        aq.toast("Clinic examination has been saved");
        Intent intent = new Intent(this, PatientDetailsActivity.class);
        intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
        intent.putExtra("patient_id", patientId);
        startActivity(intent);
    }
}
