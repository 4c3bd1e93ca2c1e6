/*
 * Records a triage visit for one patient. onCreate loads the patient and closes the screen if none
 * exists, loads the patient's village when it has one, and prefills the header, today's date and
 * the glucose-meter choice. Shared fields carry state between callbacks: the reason listener
 * toggles isRefill, the date picker rewrites visitdate, and the village search result replaces
 * villageId and village. submit validates the inputs, saves a Visit marked for syncing, starts
 * SyncVisitsJob and then offers clinical notes. Leaving the screen without submitting asks for
 * confirmation first.
 */
package com.valroto.cdic.activities;

import android.app.AlertDialog;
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
import com.valroto.cdic.jobs.SyncVisitsJob;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Village;
import com.valroto.cdic.models.Visit;
import com.evernote.android.job.JobRequest;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TriageActivity extends CDiCBaseActivity {
    long patientId;
    AQuery aq;
    RadioGroup deviceRadioGroup;
    RadioGroup reasonRadioGroup;
    RadioGroup companyRadiogroup;
    RadioGroup glucoseMeterRadioGroup;
    EditText visitDateinput;
    /**
     * Stored as yyyy-MM-dd and sent with the visit. It starts as today and changes only through
     * the picker.
     */
    String visitdate;
    /**
     * Refill visits skip the device, weight and height checks in submit, and their visit-details
     * block is hidden.
     */
    boolean isRefill;

    Patient patient;
    Village village;

    EditText visitVillageInput;
    /**
     * Request code for the village search. onActivityResult acts only on results carrying this
     * code.
     */
    int SEARCH_VILLAGE_INTENT = 1036;

    /**
     * Starts as the patient's village and is replaced by a successful search. submit writes it to
     * both the visit and the patient.
     */
    long villageId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_triage);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        aq = new AQuery(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        patientId = getIntent().getLongExtra("patient_id", 0);
        patient = Patient.findById(Patient.class, patientId);
        // Nothing below can run without a patient, so the screen closes right away.
        if (patient == null) {
            aq.toast("Failed to find patient");
            finish();
            return;
        }

        villageId = patient.villageId;
        // An id of 0 or less means no village, and village stays null.
        if (villageId > 0) {
            village = Village.findById(Village.class, villageId);
        }

        deviceRadioGroup = findViewById(R.id.grp_device);
        reasonRadioGroup = findViewById(R.id.grp_reason);
        companyRadiogroup = aq.id(R.id.grp_company).as(RadioGroup.class);
        glucoseMeterRadioGroup = aq.id(R.id.grp_glucose_meter).as(RadioGroup.class);

        visitDateinput = findViewById(R.id.txt_date_of_visit);


        visitVillageInput = findViewById(R.id.txt_village);
        // Returning true on ACTION_UP consumes the tap and opens the search screen instead. The
        // text is set only from the search result or the patient's address.
        visitVillageInput.setOnTouchListener(((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Intent villageSearch = new Intent(TriageActivity.this, VillageSearchActivity.class);
                startActivityForResult(villageSearch, SEARCH_VILLAGE_INTENT);
                return true;
            }

            return false;
        }));

        // Field 0 marks the visit date, which showDatePicker writes into visitdate.
        setUpDateInput(visitDateinput, 0, DateType.PAST);

        GregorianCalendar calendar = new GregorianCalendar();
        // The same date is kept in two forms: yyyy-MM-dd for storage and "d MMM, yyyy" for
        // display.
        visitdate = Utils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), "yyyy-MM-dd");
        aq.id(R.id.txt_date_of_visit).text(Utils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), "d MMM, yyyy"));

        aq.id(R.id.btn_submit).click(v -> {
            submit();
        });

        // Any choice other than refill shows the visit-details block again and clears isRefill.
        reasonRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rd_refill) {
                isRefill = true;
                aq.id(R.id.ln_visit_details).hide();
            } else {
                isRefill = false;
                aq.id(R.id.ln_visit_details).show();
            }
        });

        populatePatientDetails();
    }

    private void populatePatientDetails() {
        aq.id(R.id.txt_name).text(patient.name);
        aq.id(R.id.txt_status).text(patient.status).as(TextView.class).setBackground(patient.getStatusBackground());
        aq.id(R.id.txt_clinic).text(patient.clinicName);
        aq.id(R.id.txt_meta).text(patient.age + " years / " + patient.gender);
        aq.id(R.id.txt_phone).text(patient.phone);
        aq.id(R.id.txt_village).text(patient.address);
        aq.id(R.id.txt_alt_phone).text(patient.altPhone);

        // Matching ignores case. An unknown value leaves every glucose-meter button unchecked.
        if (!TextUtils.isEmpty(patient.glucoseMeter)) {
            switch (patient.glucoseMeter.toLowerCase()) {
                case "lost":
                    aq.id(R.id.rd_lost).as(RadioButton.class).setChecked(true);
                    break;

                case "faulty":
                    aq.id(R.id.rd_faulty).as(RadioButton.class).setChecked(true);
                    break;

                case "received":
                    aq.id(R.id.rd_received).as(RadioButton.class).setChecked(true);
                    break;

                case "not_received":
                    aq.id(R.id.rd_not_received).as(RadioButton.class).setChecked(true);
                    break;
            }
        }
    }

    /**
     * The checks run in order: injections, phone, reason, then device, weight and height for
     * non-refill visits. The first failure shows a toast and returns without saving.
     */
    private void submit() {
        String phone = aq.id(R.id.txt_phone).text().trim();
        String altPhone = aq.id(R.id.txt_alt_phone).text().trim();

        String injections = aq.id(R.id.txt_injections).text().trim();

        if (TextUtils.isEmpty(injections)) {
            aq.toast("Please enter number of injections done yesterday.");
            return;
        }

        if (TextUtils.isEmpty(phone)) {
            aq.toast("Please enter a phone number");
            return;
        }

        if (reasonRadioGroup.getCheckedRadioButtonId() == -1) {
            aq.toast("Please select a reason for visit");
            return;
        }

        // A reason is always checked at this point, so this default only applies when the checked
        // id is none of the three buttons.
        String visitReason = "refill";
        switch (reasonRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rd_illness:
                visitReason = "illness";
                break;

            case R.id.rd_refill:
                visitReason = "refill";
                break;

            case R.id.rd_schedule:
                visitReason = "scheduled";
                break;
        }

        // The refill flag comes from the reason listener, so a refill visit may reach here with no
        // device chosen.
        if (!isRefill && deviceRadioGroup.getCheckedRadioButtonId() == -1) {
            aq.toast("Please select a delivery device");
            return;
        }

        // Applies when the syringe button or no button is checked. An unchecked group, as a refill
        // visit allows, is saved as "syringe".
        String device = "syringe";
        switch (deviceRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rd_syringe_and_pen:
                device = "syringeandpen";
                break;

            case R.id.rd_pen:
                device = "pen";
                break;

            case R.id.rd_pump:
                device = "pump";
                break;
        }

        // "none" covers both an unchecked group and any button not listed here.
        String accompanyingPerson = "none";
        switch (companyRadiogroup.getCheckedRadioButtonId()) {
            case R.id.rd_sibling:
                accompanyingPerson = "sibling";
                break;

            case R.id.rd_father:
                accompanyingPerson = "father";
                break;

            case R.id.rd_mother:
                accompanyingPerson = "mother";
                break;
        }

        // An unchecked glucose-meter group saves an empty string.
        String glucoseMeter = "";
        switch (glucoseMeterRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rd_not_received:
                glucoseMeter = "not_received";
                break;

            case R.id.rd_lost:
                glucoseMeter = "lost";
                break;

            case R.id.rd_faulty:
                glucoseMeter = "faulty";
                break;

            case R.id.rd_received:
                glucoseMeter = "received";
                break;
        }

        String weightStr = aq.id(R.id.txt_weight).text().trim();
        String heightStr = aq.id(R.id.txt_height).text().trim();

        if (!isRefill && TextUtils.isEmpty(weightStr)) {
            aq.toast("Please enter weight");
            return;
        }

        if (!isRefill && TextUtils.isEmpty(heightStr)) {
            aq.toast("Please enter height");
            return;
        }

        float weight = 0;
        float height = 0;
        float systolic = 0;
        float diastolic = 0;
        int injectionCount = 0;

        // Both values parse inside one try. For a refill visit with an empty weight, the first
        // parse throws and height also stays 0, even if it was typed.
        try {
            weight = Float.parseFloat(weightStr);
            height = Float.parseFloat(heightStr);
        } catch (Exception e) {
            Utils.logE("Error parsing weight/height -> " + e.getMessage());
        }

        try {
            injectionCount = Integer.parseInt(injections);
        } catch (Exception e) {
            Utils.logE("Error parsing injections -> " + e.getMessage());
        }

        // Blood pressure is optional. If systolic fails to parse, diastolic is not read and both
        // stay 0.
        try {
            String systolicStr = aq.id(R.id.txt_systolic).text().trim();
            String diastolicStr = aq.id(R.id.txt_diastolic).text().trim();
            systolic = Float.parseFloat(systolicStr);
            diastolic = Float.parseFloat(diastolicStr);
        } catch (Exception e) {
            Utils.logE("Error parsing systolic/diastolic -> " + e.getMessage());
        }

        // Local records take the highest id not yet in use
        Visit v = new Visit();
        // Ids count down from Integer.MAX_VALUE, skipping each one already stored. If 2147483647
        // and 2147483646 exist, the new visit gets 2147483645.
        int id = Integer.MAX_VALUE;
        while (Visit.findById(Visit.class, id) != null) id--;
        v.setId((long) id);

        v.stage = "triage";
        v.uuid = UUID.randomUUID().toString();
        v.patient = patient.name;
        // The clinic comes from the profile inherited from the base activity, not from the
        // patient.
        v.clinicId = profile.clinicId;
        v.villageId = villageId;
        v.patientId = patientId;
        v.visitDate = visitdate;
        v.reason = visitReason;
        v.deliveryDevice = device;
        v.bloodGlucose = 0;
        v.bloodGlucoseFasting = 0;
        v.glucoseMeter = glucoseMeter;
        v.injections = injectionCount;
        v.weight = weight;
        v.height = height;
        v.systolic = systolic;
        v.diastolic = diastolic;
        v.phone = phone;
        v.altPhone = altPhone;
        v.accompanyingPerson = accompanyingPerson;
        // created is in epoch seconds, and updated stays 0 for a new visit.
        v.created = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        v.updated = 0;
        // The visit is saved as syncing before SyncVisitsJob is scheduled below.
        v.syncStatus = "syncing";
        v.save();

        // The patient's village and address are rewritten only when a village record is loaded,
        // either at start or from a search.
        if (village != null) {
            patient.villageId = villageId;
            patient.address = village.getAddress();
            patient.save();
        }

        // Requests an immediate run of SyncVisitsJob for the just-saved visit.
        new JobRequest.Builder(SyncVisitsJob.TAG).startNow().build().schedule();
        aq.toast("Visit has been saved");

        // The visit is already saved, so each dialog outcome just navigates. YES opens clinical
        // notes, and NO or cancelling goes to the dashboard.
        AlertDialog.Builder builder = new AlertDialog.Builder(TriageActivity.this);
        builder.setTitle("Clinical Notes");
        builder.setMessage("Would you like to enter clinical notes and next appointment date?");
        builder.setNegativeButton("NO", (dialog, which) -> {
            openDashboard();
        });

        builder.setPositiveButton("YES", (dialog, which) -> {
            Intent clinicaNotes = new Intent(TriageActivity.this, ClinicalNotesActivity.class);
            // The flag tells the notes screen to return to the dashboard when it is left.
            clinicaNotes.putExtra(Constants.REDIRECT_TO_LANDING, true);
            clinicaNotes.putExtra("patient_id", patientId);
            startActivity(clinicaNotes);
        });

        AlertDialog alert = builder.create();
        // Dismissing with back or an outside tap also goes to the dashboard, so the form cannot be
        // submitted again.
        alert.setOnCancelListener(dialog -> {
            openDashboard();
        });

        alert.show();
    }

    /**
     * The flags start the dashboard as a new task and clear the existing back stack.
     */
    private void openDashboard() {
        Intent intent = new Intent(TriageActivity.this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
        startActivity(intent);
    }

    /**
     * Opens the picker when a tap is released and consumes that event.
     */
    private void setUpDateInput(EditText dateInput, int field, DateType dateType) {
        dateInput.setOnTouchListener(((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showDatePicker(dateInput, field, dateType);
                return true;
            }

            return false;
        }));
    }

    /**
     * The picked date is shown in display form. It is stored in visitdate only when field is 0,
     * and other field values just update the text.
     */
    private void showDatePicker(EditText dateInput, int field, DateType dateType) {
        Utils.showDatePicker(this, dateType, (view, selectedYear, selectedMonth, selectedDay) -> {
            String date = Utils.formatDate(selectedYear, selectedMonth, selectedDay, "yyyy-MM-dd");

            if (field == 0) {
                visitdate = date;
            }

            String displayDate = Utils.formatDate(selectedYear, selectedMonth, selectedDay, "d MMM, yyyy");
            dateInput.setText(displayDate);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called, so leaving depends on the confirm dialog in backPressed.
     */
    @Override
    public void onBackPressed() {
        backPressed();
    }

    /**
     * NO has no listener and just closes the dialog. EXIT goes to the dashboard only when the
     * caller set REDIRECT_TO_LANDING, then finishes.
     */
    private void backPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TriageActivity.this);
        builder.setTitle("Do you want to exit?");
        builder.setMessage("Triage is not saved. All data will be lost if you exit. Do you want to exit?");
        builder.setNegativeButton("NO", null);
        builder.setPositiveButton("EXIT", (dialog, which) -> {
            if (getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false)) {
                Intent intent = new Intent(TriageActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            finish();
        });

        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search or another request code is ignored. villageId takes the returned id,
        // default 0, and the field text changes only when a record is found.
        if (requestCode == SEARCH_VILLAGE_INTENT && resultCode == RESULT_OK) {
            villageId = data.getLongExtra("village_id", 0);
            village = Village.findById(Village.class, villageId);
            if (village != null) {
                aq.id(R.id.txt_village).text(village.getAddress());
            }
        }
    }
}
