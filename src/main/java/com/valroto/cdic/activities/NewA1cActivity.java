/*
 * Records a new A1c reading for the patient whose id arrives in the "patient_id" extra. onCreate
 * loads that patient, or finishes if there is none. It pre-fills today's date and sets the date
 * field so that a tap opens a past-date picker, which updates both the shown date and the created
 * timestamp. submit checks the value and date, saves an A1C row under a locally chosen id with
 * syncStatus "syncing", schedules SyncA1CJob, and opens PatientDetailsActivity with
 * REDIRECT_TO_LANDING set.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.DateType;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.jobs.SyncA1CJob;
import com.valroto.cdic.models.A1C;
import com.valroto.cdic.models.Patient;
import com.evernote.android.job.JobRequest;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NewA1cActivity extends CDiCBaseActivity {
    EditText dateInput;
    AQuery aq;
    /**
     * Display string in "d MMM, yyyy" form; it is stored on the record as is.
     */
    String date;
    /**
     * Seconds since the epoch: the current time by default, or local midnight of the picked day
     * once a date is chosen.
     */
    long created;
    long patientId;
    Patient patient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_a1c);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        aq = new AQuery(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing extra gives 0, which is then looked up like any other id.
        patientId = getIntent().getLongExtra("patient_id", 0);
        patient = Patient.findById(Patient.class, patientId);
        if(patient == null){
            aq.toast("Failed to find patient");
            finish();
            return;
        }
        dateInput = findViewById(R.id.txt_date);
        setUpDateInput(dateInput, DateType.PAST);
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        // Calendar.MONTH is zero-based, and the picker callback passes its month in the same way,
        // so both calls hand Utils.formatDate the same kind of month.
        date = Utils.formatDate(gregorianCalendar.get(Calendar.YEAR), gregorianCalendar.get(Calendar.MONTH),
                gregorianCalendar.get(Calendar.DAY_OF_MONTH), "d MMM, yyyy");
        aq.id(R.id.txt_date).text(date);
        created = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        aq.id(R.id.btn_submit).click(view -> submit());
        populatePatientDetails();
    }

    private void submit(){
        String value = aq.id(R.id.txt_value).text().trim();
        if(TextUtils.isEmpty(value)){
            aq.toast("Please enter A1c value");
            return;
        }
        float amount;
        try {
            // The input is already trimmed; a comma decimal such as "6,5" throws here and shows
            // "Incorrect value entered".
            amount = Float.parseFloat(value);
        }catch (Exception e){
            aq.toast("Incorrect value entered");
            Utils.logE("Error parsing value -> " + e.getMessage());
            return;
        }
        if(TextUtils.isEmpty(date)){
            aq.toast("Please enter date the value was taken");
            return;
        }
        Utils.log("Date -> " + date);
        A1C a1C = new A1C();
        // Local records take the highest free id, counting down from Integer.MAX_VALUE
        int maxId = Integer.MAX_VALUE;
        A1C a = A1C.findById(A1C.class, maxId);
        // For example, if rows with ids MAX_VALUE and MAX_VALUE-1 exist, the loop probes
        // MAX_VALUE-2, finds nothing there and uses that id; each probe is one lookup.
        while (a != null) {
            a = A1C.findById(A1C.class, --maxId);
        }
        a1C.setId((long) maxId);
        a1C.clinicId = profile.clinicId;
        a1C.patientId = patientId;
        a1C.date = date;
        a1C.value = amount;
        a1C.created = created;
        a1C.updated = 0;
        // Each save gets a fresh random uuid and starts with updated set to 0.
        a1C.uuid = UUID.randomUUID().toString();
        a1C.syncStatus = "syncing";
        a1C.save();
        // The sync job is scheduled only after save() so the new row exists when the job starts.
        new JobRequest.Builder(SyncA1CJob.TAG).startNow().build().schedule();
        aq.toast("A1c has been saved");
        Intent intent = new Intent(this, PatientDetailsActivity.class);
        intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
        intent.putExtra("patient_id", patientId);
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

    private void setUpDateInput(EditText editText, DateType dateType){
        // Only ACTION_UP opens the picker and is consumed, so the picker opens once per tap.
        editText.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP){
                showDatePicker(editText, dateType);
                return true;
            }
            return false;
        });
    }

    private void showDatePicker(EditText editText, DateType dateType){
        Utils.showDatePicker(this, dateType, (view, year, month, day) -> {
            date = Utils.formatDate(year, month, day, "d MMM, yyyy");
            GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month, day);
            // The calendar is built from the picked year, month and day alone, so created points
            // at that day's local midnight.
            created = TimeUnit.MILLISECONDS.toSeconds(gregorianCalendar.getTimeInMillis());
            Utils.log("Created -> " + created);
            editText.setText(date);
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
     * Same exit as in FormListActivity: with REDIRECT_TO_LANDING true it restarts
     * DashboardActivity on a cleared task, and in all cases it finishes.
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
