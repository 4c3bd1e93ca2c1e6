/*
 * Creates or edits a hospital admission for a patient. onCreate needs "patient_id" and may get
 * "admission_id"; a positive admission id means edit, and a missing patient or admission closes
 * the screen. The admission-date and discharge-date fields share one picker routine, told apart by
 * a type code: 1 sets the admission date and created, 2 sets the discharge date. submit checks the
 * admission date and reason, then either creates an Admission under a locally chosen id or updates
 * the loaded one. It saves the record as "syncing", schedules SyncAdmissionsJob and opens
 * AdmissionListActivity.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.DateType;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.jobs.SyncAdmissionsJob;
import com.valroto.cdic.models.Admission;
import com.valroto.cdic.models.Patient;
import com.evernote.android.job.JobRequest;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NewAdmissionActivity extends CDiCBaseActivity {
    EditText dateInput, dateOfDischargeInput;
    RadioGroup reasonRadioGroup;
    AQuery aq;
    /**
     * admissionId stays 0 when the extra is missing, which means a new admission.
     */
    long patientId, admissionId;
    /**
     * Both are held as "yyyy-MM-dd" and shown through Utils.formatSQLDate; dateOfDischarge stays
     * null on a new admission until a discharge date is picked.
     */
    String date, dateOfDischarge;
    long created;
    Patient patient;
    Admission admission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_admission);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        aq = new AQuery(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        patientId = getIntent().getLongExtra("patient_id", 0);
        admissionId = getIntent().getLongExtra("admission_id", 0);
        patient = Patient.findById(Patient.class, patientId);
        if(patient == null){
            aq.toast("Failed to find patient");
            finish();
            return;
        }
        // Only a positive id is looked up, so 0 or a negative id opens the form empty.
        if(admissionId > 0){
            admission = Admission.findById(Admission.class, admissionId);
            if(admission == null){
                aq.toast("Failed to find admission");
                finish();
                return;
            }
        }
        dateInput = findViewById(R.id.txt_date);
        dateOfDischargeInput = findViewById(R.id.txt_date_of_discharge);
        reasonRadioGroup = findViewById(R.id.grp_reason);
        // The last argument is the type code that showDatePicker uses to choose which date to set.
        setUpDateInput(dateInput, DateType.PAST, 1);
        setUpDateInput(dateOfDischargeInput, DateType.PAST, 2);
        // A new admission starts at today with created set to now; an edit keeps the stored dates
        // and created, so resubmitting without touching the pickers saves them unchanged.
        if(admission == null){
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            date = Utils.formatDate(gregorianCalendar.get(Calendar.YEAR), gregorianCalendar.get(Calendar.MONTH),
                    gregorianCalendar.get(Calendar.DAY_OF_MONTH), "yyyy-MM-dd");
            created = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        }else{
            date = admission.date;
            dateOfDischarge = admission.dateOfDischarge;
            created = admission.created;
        }
        aq.id(R.id.txt_date).text(Utils.formatSQLDate(date));
        aq.id(R.id.btn_submit).click(view -> submit());
        populatePatientDetails();
        populateAdmissionDetails();
    }

    private void populateAdmissionDetails(){
        if(admission == null){
            return;
        }
        aq.id(R.id.txt_admission_date).text(Utils.formatSQLDate(admission.date));
        aq.id(R.id.txt_date_of_discharge).text(Utils.formatSQLDate(admission.dateOfDischarge));
        aq.id(R.id.txt_details).text(admission.details);
        aq.id(R.id.txt_treatment).text(admission.treatment);
        aq.id(R.id.txt_treatment_on_discharge).text(admission.treatmentOnDischarge);
        // Restores the reason by checking the first radio button whose label matches the stored
        // reason, ignoring case; with no match none is checked, and submit then asks for a reason.
        if(!TextUtils.isEmpty(admission.reason)){
            for (int i = 0; i < reasonRadioGroup.getChildCount(); i ++){
                RadioButton radioButton = (RadioButton) reasonRadioGroup.getChildAt(i);
                if(radioButton.getText().toString().equalsIgnoreCase(admission.reason)){
                    radioButton.setChecked(true);
                    break;
                }
            }
        }
    }

    private void submit(){
        // getCheckedRadioButtonId returns -1 when no button is checked.
        int selectedId = reasonRadioGroup.getCheckedRadioButtonId();
        String details = aq.id(R.id.txt_details).text();
        String treatment = aq.id(R.id.txt_treatment).text();
        String treatmentOnDischarge = aq.id(R.id.txt_treatment_on_discharge).text();
        if(TextUtils.isEmpty(date)){
            aq.toast("Please enter date of admission");
            return;
        }
        Utils.log("Date -> " + date);
        if(selectedId == -1){
            aq.toast("Please select a reason for admission");
            return;
        }
        RadioButton button = reasonRadioGroup.findViewById(selectedId);
        // Used only when the checked id does not resolve to a button inside the group.
        String reason = "Other Complications of Diabetes";
        if(button != null){
            reason = button.getText().toString();
        }
        // Only a new admission gets an id, clinic and patient here; an edit keeps the values
        // already stored on the loaded record.
        if(admission == null){
            admission = new Admission();
            // Local records take the highest free id, counting down from Integer.MAX_VALUE
            int maxId = Integer.MAX_VALUE;
            Admission s = Admission.findById(Admission.class, maxId);
            while (s != null) {
                s = Admission.findById(Admission.class, --maxId);
            }
            admission.setId((long) maxId);
            admission.clinicId = profile.clinicId;
            admission.patientId = patientId;
        }
        Utils.log("Admission ID: " + admission.getId());
        // The patient is read again through admission.patientId, so on an edit it is the stored
        // patient, and their name is copied onto the record.
        Patient patient = Patient.findById(Patient.class, admission.patientId);
        if(patient != null){
            Utils.log("Patient -> " + patient.name);
            admission.patient = patient.name;
        }
        admission.date = date;
        admission.dateOfDischarge = dateOfDischarge;
        admission.reason = reason;
        admission.details = details;
        admission.treatment = treatment;
        admission.treatmentOnDischarge = treatmentOnDischarge;
        admission.created = created;
        // On every save, edits included, updated goes back to 0, a new random uuid is set and the
        // status becomes "syncing".
        admission.updated = 0;
        admission.uuid = UUID.randomUUID().toString();
        admission.syncStatus = "syncing";
        admission.save();
        // The sync job is scheduled only after save() so the record exists when the job runs.
        new JobRequest.Builder(SyncAdmissionsJob.TAG).startNow().build().schedule();
        aq.toast("Admission has been saved");
        // AdmissionListActivity is opened with REDIRECT_TO_LANDING but no patient extra.
        Intent intent = new Intent(this, AdmissionListActivity.class);
        intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
        startActivity(intent);
    }

    private void populatePatientDetails(){
        setTitle(patient.name);
        aq.id(R.id.txt_name).text(patient.name);
        aq.id(R.id.txt_status).text(patient.status)
                .as(TextView.class).setBackground(patient.getStatusBackground());
        aq.id(R.id.txt_clinic).text(patient.clinicName);
        aq.id(R.id.txt_meta).text(patient.age +  " years / " + patient.gender);
    }

    private void setUpDateInput(EditText editText, DateType dateType, int type){
        editText.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP){
                showDatePicker(editText, dateType, type);
                return true;
            }
            return false;
        });
    }

    private void showDatePicker(EditText editText, DateType dateType, int type){
        Utils.showDatePicker(this, dateType, (view, year, month, day) -> {
            String d = Utils.formatDate(year, month, day, "yyyy-MM-dd");
            // With type 1 the created timestamp follows the picked day at local midnight; with any
            // other code only dateOfDischarge changes and created keeps its value.
            if(type == 1){
                date = d;
                GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month, day);
                created = TimeUnit.MILLISECONDS.toSeconds(gregorianCalendar.getTimeInMillis());
            }else{
                dateOfDischarge = d;
            }
            // The field shows the picked "yyyy-MM-dd" date after passing it through
            // Utils.formatSQLDate, the same way onCreate shows the stored dates.
            editText.setText(Utils.formatSQLDate(d));
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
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
     * With REDIRECT_TO_LANDING true this restarts DashboardActivity on a cleared task; in every
     * case it finishes this screen.
     */
    private void backPressed(){
        if(getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false)){
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
