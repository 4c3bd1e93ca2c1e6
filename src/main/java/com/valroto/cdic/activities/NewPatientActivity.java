/*
 * Runs one screen that either registers a new patient or edits an existing one, picking the mode
 * from the "patient_id" extra. For a new patient it first shows a name search over saved patients:
 * each name edit pages matching records into the list, and the first submit press reveals the full
 * form instead of saving. Dropdowns, radio groups, the twelve yes/no household questions and the
 * date pickers write into shared fields. submit() checks those fields in a fixed order, fills the
 * Patient, saves it, schedules an immediate SyncPatientsJob and opens PatientDetailsActivity.
 * Village choice comes back through onActivityResult from VillageSearchActivity.
 */
package com.valroto.cdic.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.DateType;
import com.valroto.cdic.InfiniteScrollListener;
import com.valroto.cdic.LoadMoreCallback;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.adapters.PatientAdapter;
import com.valroto.cdic.jobs.SyncPatientsJob;
import com.valroto.cdic.models.Education;
import com.valroto.cdic.models.Housing;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Region;
import com.valroto.cdic.models.Smoking;
import com.valroto.cdic.models.Tribe;
import com.valroto.cdic.models.Village;
import com.evernote.android.job.JobRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.angmarch.views.NiceSpinner;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the LoadMoreCallback for the suggestion list, so scrolling near the end calls
 * loadMore() with the next page number.
 */
public class NewPatientActivity extends CDiCBaseActivity implements LoadMoreCallback {

    /**
     * Shared AQuery helper, created in onCreate before any view lookup or toast goes through it.
     */
    AQuery aq;
    RadioGroup smokingHistoryGroup;
    List<Region> regions;
    List<Smoking> smokings;
    List<Tribe> tribes;
    List<Housing> housings;
    List<Education> educations;
    /**
     * Stays null for a new patient; submit() creates it on the first save. Many methods branch on
     * this null check to tell add mode from edit mode.
     */
    Patient patient;
    /**
     * Request code matched in onActivityResult to recognise the village search result.
     */
    int SEARCH_VILLAGE_INTENT = 1036;
    NiceSpinner tribeSpinner;
    NiceSpinner regionSpinner;
    RadioGroup educationLevelGroup;
    RadioGroup companyRadiogroup;
    LinearLayout mpiContainer;
    RadioGroup genderRadioGroup;
    RadioGroup glucoseMeterRadioGroup;
    RadioGroup statusRadioGroup;
    EditText nameInput;
    PatientAdapter adapter;
    Village village;
    EditText visitVillageInput;
    EditText registrationInput;
    EditText followUpInput;
    EditText dobInput;
    EditText diagnosisDateInput;
    /**
     * The four date fields hold picked dates as "yyyy-MM-dd" strings; each stays null until its
     * picker is used, except registrationdate, which onCreate sets to today for a new patient.
     */
    String registrationdate;
    String diagnosticdate;
    String followupdate;
    String dob;

    ListView listView;
    String search;
    /**
     * Id returned by the village search; it is copied to the patient only when village also
     * resolved to a record.
     */
    long villageId = 0L;

    /**
     * Answer per household-question key, rebuilt by populateMDPI() and read by submit(); a key
     * that was never answered holds false.
     */
    HashMap<String, Boolean> mdpiResponses = new HashMap<>();
    /**
     * True while the name box drives the suggestion list; submit() and the name watcher both test
     * it.
     */
    boolean suggestionMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_patient);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        aq = new AQuery(this);
        // An id of 0 or less, including a missing extra, means add mode.
        long patientId = getIntent().getLongExtra("patient_id", 0);
        if (patientId > 0) {
            //editing
            this.patient = Patient.findById(Patient.class, patientId);
            if (this.patient == null) {
                aq.toast("Failed to find patient");
                finish();
                return;
            }
            // Flags an edited record that is still marked new, so the screen can show its sync
            // notice.
            if (patient.isNew()) {
                aq.id(R.id.txt_patient_sync_notice).show();
            }
            setTitle("Edit Patient");

        }
        mpiContainer = findViewById(R.id.ln_mpi);
        tribeSpinner = aq.id(R.id.spn_tribes).as(NiceSpinner.class);
        regionSpinner = aq.id(R.id.spn_regions).as(NiceSpinner.class);
        smokingHistoryGroup = aq.id(R.id.grp_smoking_history).as(RadioGroup.class);
        educationLevelGroup = aq.id(R.id.grp_education_level).as(RadioGroup.class);
        companyRadiogroup = aq.id(R.id.grp_company).as(RadioGroup.class);
        genderRadioGroup = aq.id(R.id.grp_gender).as(RadioGroup.class);
        glucoseMeterRadioGroup = aq.id(R.id.grp_glucose_meter).as(RadioGroup.class);
        statusRadioGroup = aq.id(R.id.grp_status).as(RadioGroup.class);
        nameInput = aq.id(R.id.txt_name).as(EditText.class);
        listView = aq.id(R.id.lst_patients).as(ListView.class);
        // This listener starts paging; populatePatients(1) replaces it each time a first page
        // loads.
        listView.setOnScrollListener(new InfiniteScrollListener(Constants.LIST_ITEMS_PER_PAGE, this));
        dobInput = findViewById(R.id.txt_dob);
        registrationInput = findViewById(R.id.txt_date_of_registration);
        followUpInput = findViewById(R.id.txt_next_follow_up);
        diagnosisDateInput = findViewById(R.id.txt_detection);
        visitVillageInput = findViewById(R.id.txt_village);
        // Only the finger-up event opens the search. Returning true consumes it, so one tap starts
        // the search activity once. Other events return false and reach the field as usual.
        visitVillageInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                startActivityForResult(new Intent(this, VillageSearchActivity.class), SEARCH_VILLAGE_INTENT);
                return true;
            }
            return false;
        });
        // Every lookup list is loaded in full. submit() maps spinner positions back into these
        // same lists, so they must keep the order they had when the spinners were filled.
        tribes = Tribe.listAll(Tribe.class);
        regions = Region.listAll(Region.class);
        housings = Housing.listAll(Housing.class);
        educations = Education.listAll(Education.class);
        smokings = Smoking.listAll(Smoking.class);
        // Passing 0 as the selected id in add mode leaves each widget with no chosen item.
        Utils.populateDataItemsSpinner(tribeSpinner, tribes, patient == null ? 0 : patient.ethnicityId);
        Utils.populateDataItemsSpinner(regionSpinner, regions, patient == null ? 0 : patient.regionId);
        Utils.populateDataItemsRadioGroup(this, smokingHistoryGroup, smokings, patient == null ? 0 : patient.smokingId);
        Utils.populateDataItemsRadioGroup(this, educationLevelGroup, educations, patient == null ? 0 : patient.educationId);

        // The index ties each field to one slot in showDatePicker: 0 birth, 1 registration, 2
        // diagnosis, 3 follow-up. Only follow-up asks for a future date.
        setUpDateInput(dobInput, 0, DateType.PAST);
        setUpDateInput(registrationInput, 1, DateType.PAST);
        setUpDateInput(diagnosisDateInput, 2, DateType.PAST);
        setUpDateInput(followUpInput, 3, DateType.FUTURE);

        if (patient == null) {
            GregorianCalendar calendar = new GregorianCalendar();
            // Calendar.MONTH is zero-based, the same as the month a date picker reports, so both
            // go through Utils.formatDate the same way. The result is today as "yyyy-MM-dd", which
            // makes the registration date optional to pick for a new patient.
            registrationdate = Utils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), "yyyy-MM-dd");
            aq.id(R.id.btn_submit).text("Add New Patient");
            showSuggestions();
        } else {
            hideSuggestions();
        }
        aq.id(R.id.btn_submit).click(v -> {
            submit();
        });

        // populateMDPI() runs for edits too, and it starts every answer at the stored one, else
        // false.
        populatePatientDetails();
        populateMDPI();
    }

    /**
     * Switches to the full form. The name watcher stays attached but does nothing once
     * suggestionMode is false.
     */
    private void hideSuggestions() {
        aq.id(R.id.btn_submit).text("Save Patient");
        aq.id(R.id.scr_fields_container).show();
        aq.id(R.id.ln_suggestion_container).hide();
        suggestionMode = false;
    }

    /**
     * Each call adds another TextWatcher to nameInput. onCreate calls it once, and only in add
     * mode.
     */
    private void showSuggestions() {
        aq.id(R.id.btn_submit).text("Add New Patient");
        aq.id(R.id.scr_fields_container).hide();
        aq.id(R.id.ln_suggestion_container).show();
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit to the name restarts the list at page 1 while suggestions are shown.
                // Clearing the box gives an empty search and therefore an empty list.
                if (suggestionMode) {
                    search = s.toString();
                    populatePatients(1);
                }
            }
        });
        suggestionMode = true;
    }

    /**
     * Builds one yes/no row per household question inside mpiContainer. The rows follow HashMap
     * iteration order, not the order of the put calls, but submit() depends only on the keys.
     */
    private void populateMDPI() {
        HashMap<String, String> questions = new HashMap<>();
        questions.put("years_of_schooling", "In the household where the patient lives, is there a person who is above the age of 14 years and has not completed Primary 6?");
        questions.put("school_attendance", "In the household where the patient lives, is there any person between 6 and 18 years, including this patient, not attending school?");
        questions.put("access_to_health_services", "In the household where the patient lives, is there anyone who has been sick for the last month (30 days) and has not been to hospital?");
        questions.put("improved_water", "In the household where the patient lives, is there piped water  within the house or compound?");
        questions.put("improved_toilet_facility", "In the household where the patient lives, is there a toilet in the house or a pit latrine within the compound?");
        questions.put("overcrowding", "In the household where the patient lives, is there a room where people sleep more than three (3) in a room?");
        questions.put("electricity", "In the household where the patient lives, is the household supplied with electricity, solar, generator or thermal electricity?");
        questions.put("housing_material", "In the household where the patient lives, is the house grass thatched, or made of mud and wattle (i.e. not iron sheets or roof tiles)?");
        questions.put("asset_ownership", "In the household where the patient lives, do they own, at least any of the following:  a bicycle, boda, phone, TV or car?");
        questions.put("child_labor", "In the household where the patient lives, is there any one between 5 \u2013 17 years who goes out to work so as to earn money?");
        questions.put("productive_employment", "In the household where the patient lives, is the head of the family having a job that is regular and gets a salary?");
        questions.put("financial_services", "In the household where the patient lives, is there person, above 16 years, who owns a phone that can use mobile money  or is a member of a SACCO?");
        mpiContainer.removeAllViews();
        // This replaces earlier answers, so a rebuild drops whatever was chosen before. An edited
        // patient's stored answers, in the array form submit() writes, are checked again below.
        mdpiResponses = new HashMap<>();
        JSONObject stored = new JSONObject();
        try {
            // Stored answers are read as an array of one-key objects, for example
            // [{"electricity":true},{"overcrowding":false}]. A patient with no stored answers
            // parses as an empty array.
            JSONArray answers = new JSONArray(patient == null || patient.mpi == null ? "[]" : patient.mpi);
            for (int i = 0; i < answers.length(); i++) {
                // Only the first key of each object is read. An object with no keys throws, which
                // ends the loop, and the catch below keeps whatever was read before it.
                String key = answers.getJSONObject(i).keys().next();
                stored.put(key, answers.getJSONObject(i).getBoolean(key));
            }
        } catch (Exception e) {
            // A parse failure is logged and the form goes on, so every question then starts
            // unanswered.
            Utils.logE("Error reading stored MPI answers -> " + e.getMessage());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, 16);
        for (Map.Entry<String, String> entry : questions.entrySet()) {
            View view = getLayoutInflater().inflate(R.layout.mpdi_item, null);
            view.setTag(entry.getKey());
            TextView txtPrompt = view.findViewById(R.id.txt_prompt);
            // For "years_of_schooling" the replace gives "years of schooling". That is
            // capitalised, set in bold, and the full question follows on the next line.
            String text = "<strong>" + Utils.capitalizeString(entry.getKey().replace("_", " ")) + "</strong><br/>" + entry.getValue();
            txtPrompt.setText(Html.fromHtml(text));
            RadioButton rd_yes = view.findViewWithTag("yes");
            // The yes button records its own checked state and the no button records the inverse.
            // Checking either one therefore leaves the key holding the answer it stands for.
            rd_yes.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mdpiResponses.put(entry.getKey(), isChecked);
            });
            RadioButton rd_no = view.findViewWithTag("no");
            rd_no.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mdpiResponses.put(entry.getKey(), !isChecked);
            });
            mpiContainer.addView(view, params);
            // Default answer before any stored value is applied. It is set after the listeners are
            // attached, so it does not overwrite them.
            mdpiResponses.put(entry.getKey(), false);
            // setChecked fires the listeners above, and that is how a stored answer lands in
            // mdpiResponses without a separate put.
            if (stored.has(entry.getKey())) {
                (stored.optBoolean(entry.getKey()) ? rd_yes : rd_no).setChecked(true);
            }
        }
    }

    /**
     * Runs a paged query for the current search and either starts a new list or appends to it.
     */
    private void populatePatients(int page) {
        List<Patient> patients = new ArrayList<>();
        // With an empty search no query runs, and an empty list is shown or appended.
        if (!TextUtils.isEmpty(search)) {
            // Builds "offset,limit" from the 1-based page. With N as
            // Constants.LIST_ITEMS_PER_PAGE, page 1 gives "0,N" and page 3 gives "2N,N".
            String pagination = ((page - 1) * Constants.LIST_ITEMS_PER_PAGE) + "," + Constants.LIST_ITEMS_PER_PAGE;
            String q = "NAME LIKE ? OR REF_NO LIKE ?";
            // The same pattern goes to both placeholders, so the text can match anywhere in either
            // the name or the reference number. Results are sorted by name.
            String pattern = "%" + search + "%";
            Utils.log(q);
            patients = Patient.find(Patient.class, q, new String[]{pattern, pattern}, null, "NAME ASC", pagination);
        }

        // Page 1 always builds a fresh adapter, which drops the earlier results. The scroll
        // listener and click handler are set again along with it.
        if (page == 1) {
            adapter = new PatientAdapter(this, R.layout.patient_item, patients);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new InfiniteScrollListener(Constants.LIST_ITEMS_PER_PAGE, this, 1));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Patient patient = (Patient) parent.getItemAtPosition(position);
                // On item click
                Intent intent = new Intent(this, PatientDetailsActivity.class);
                intent.putExtra("patient_id", patient.getId());
                startActivity(intent);
            });
        } else {
            // Later pages are added to the adapter already on screen, which keeps the scroll
            // position.
            adapter.addAll(patients);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the form, checks fields in order and stops at the first problem with a toast. On
     * success it saves the patient and starts sync.
     */
    private void submit() {
        // In add mode the first press only reveals the form. Nothing is checked or saved until the
        // next press.
        if (suggestionMode) {
            hideSuggestions();
            return;
        }
        String name = aq.id(R.id.txt_name).text().trim();
        String phone = aq.id(R.id.txt_phone).text().trim();
        String altPhone = aq.id(R.id.txt_alt_phone).text().trim();

        JSONArray mpi = new JSONArray();

        // Turns each answer into its own one-key object, the same array form that populateMDPI()
        // reads back.
        for (Map.Entry<String, Boolean> entry : mdpiResponses.entrySet()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(entry.getKey(), entry.getValue());
                mpi.put(jsonObject);
            } catch (Exception ignored) {
            }
        }

        String status = "";

        // Reads the checked id only from the status group. R.id.rd_lost also appears in the
        // glucose meter group, and each switch looks only at its own group. Having nothing checked
        // saves "active".
        switch (statusRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rd_rolledout:
                status = "rolledout";
                break;
            case R.id.rd_lost:
                status = "lost";
                break;
            case R.id.rd_dead:
                status = "dead";
                break;
            default:
                status = "active";
                break;
        }

        if (TextUtils.isEmpty(name)) {
            aq.toast("Please enter patient name");
            return;
        }

        if (TextUtils.isEmpty(phone)) {
            aq.toast("Please enter contact phone number");
            return;
        }

        // The four date checks apply only to a new patient. An edit with an unpicked date keeps
        // the value already stored on the record.
        if ((patient == null && TextUtils.isEmpty(dob))) {
            aq.toast("Please enter Date of Birth");
            return;
        }

        if (patient == null && TextUtils.isEmpty(registrationdate)) {
            aq.toast("Please enter Date of Registration");
            return;
        }

        if (patient == null && TextUtils.isEmpty(diagnosticdate)) {
            aq.toast("Please enter Date of Diagnosis");
            return;
        }

        if (patient == null && TextUtils.isEmpty(followupdate)) {
            aq.toast("Please enter Next Follow up Date");
            return;
        }

        if (genderRadioGroup.getCheckedRadioButtonId() == -1) {
            aq.toast("Please select a gender");
            return;
        }
        // Any checked button other than rd_female saves as "male".
        String gender = genderRadioGroup.getCheckedRadioButtonId() == R.id.rd_female ? "female" : "male";

        // Index 0 counts as no selection, so a real choice sits one place lower in tribes. With
        // position 3 picked, item 2 is used. The region spinner works the same way.
        if (tribeSpinner.getSelectedIndex() == 0) {
            aq.toast("Please select a tribe");
            return;
        }
        Tribe tribe = tribes.get(tribeSpinner.getSelectedIndex() - 1);

        if (regionSpinner.getSelectedIndex() == 0) {
            aq.toast("Please select a region");
            return;
        }
        Region region = regions.get(regionSpinner.getSelectedIndex() - 1);

        if (smokingHistoryGroup.getCheckedRadioButtonId() == -1) {
            aq.toast("Please select a smoking history");
            return;
        }
        // Reads the id from the checked button's tag and casts it to long, so the tag must hold a
        // Long. Any other type throws ClassCastException.
        Smoking smokingHistory = Smoking.findById(Smoking.class, (long) findViewById(smokingHistoryGroup.getCheckedRadioButtonId()).getTag());

        if (educationLevelGroup.getCheckedRadioButtonId() == -1) {
            aq.toast("Please select an education level");
            return;
        }
        Education education = Education.findById(Education.class, (long) findViewById(educationLevelGroup.getCheckedRadioButtonId()).getTag());

        String weightStr = aq.id(R.id.txt_weight).text().trim();
        String heightStr = aq.id(R.id.txt_height).text().trim();

        if (TextUtils.isEmpty(weightStr)) {
            aq.toast("Please enter weight");
            return;
        }

        if (TextUtils.isEmpty(heightStr)) {
            aq.toast("Please enter height");
            return;
        }

        float weight = 0;
        float height = 0;
        // A value that fails to parse is logged and blocks saving.
        try {
            weight = Float.parseFloat(weightStr);
            height = Float.parseFloat(heightStr);
        } catch (Exception exception) {
            Utils.logE("Error parsing weight/height -> " + exception.getMessage());
            aq.toast("Please enter weight and height as numbers");
            return;
        }

        // Blood pressure is optional. If either value is missing or does not parse, the error is
        // only logged, and a value that was never parsed stays 0.
        String systolicStr = aq.id(R.id.txt_systolic).text().trim();
        String diastolicStr = aq.id(R.id.txt_diastolic).text().trim();

        float systolic = 0;
        float diastolic = 0;
        try {
            systolic = Float.parseFloat(systolicStr);
            diastolic = Float.parseFloat(diastolicStr);
        } catch (Exception exception) {
            Utils.logE("Error parsing systolic/diastolic -> " + exception.getMessage());
        }

        String accomPerson;
        // Any other checked button, or none at all, saves "none".
        switch (companyRadiogroup.getCheckedRadioButtonId()) {
            case R.id.rd_mother:
                accomPerson = "mother";
                break;
            case R.id.rd_father:
                accomPerson = "father";
                break;
            case R.id.rd_sibling:
                accomPerson = "sibling";
                break;
            default:
                accomPerson = "none";
                break;
        }

        // With no glucose meter button checked, this field is saved as an empty string.
        String glucoseMeter = "";

        switch (glucoseMeterRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rd_received:
                glucoseMeter = "received";
                break;
            case R.id.rd_not_received:
                glucoseMeter = "not_received";
                break;
            case R.id.rd_lost:
                glucoseMeter = "lost";
                break;
            case R.id.rd_faulty:
                glucoseMeter = "faulty";
                break;
        }

        if (patient == null) {
            patient = new Patient();
            // Local ids count down from Integer.MAX_VALUE to stay clear of server ids
            int idStart = Integer.MAX_VALUE;
            Patient temPatient = Patient.findById(Patient.class, idStart);
            while (temPatient != null) {
                idStart -= 1;
                temPatient = Patient.findById(Patient.class, idStart);
            }

            patient.setId((long) idStart);
            patient.clinicId = profile.clinicId;
            patient.clinicName = profile.clinic;
            patient.registrationDate = registrationdate;
            // Creation time is kept in seconds. populatePatientDetails and showDatePicker turn it
            // back into a date with SECONDS.toMillis.
            patient.created = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            patient.updated = 0;
            patient.isNew = true;
        }

        patient.status = status;

        // Date fields are written only when a value was picked here, so on an edit an untouched
        // date keeps its stored value.
        if (!TextUtils.isEmpty(dob)) {
            patient.dob = dob;
        }

        if (!TextUtils.isEmpty(registrationdate)) {
            patient.registrationDate = registrationdate;
        }

        if (!TextUtils.isEmpty(diagnosticdate)) {
            patient.dateOfDetection = diagnosticdate;
        }

        if (!TextUtils.isEmpty(followupdate)) {
            patient.nextFollowUp = followupdate;
        }

        Utils.log("MPI");
        Utils.log(mpi.toString());
        patient.name = name;
        patient.gender = gender;
        patient.mpi = mpi.toString();
        patient.ethnicityId = tribe.getId().intValue();
        patient.ethnicity = tribe.name;
        patient.regionId = region.getId().intValue();
        patient.regionOfResidence = region.name;
        patient.glucoseMeter = glucoseMeter;
        patient.smokingHistory = smokingHistory.name;
        patient.smokingId = smokingHistory.getId().intValue();
        patient.educationId = education.getId().intValue();
        patient.educationLevel = education.name;
        patient.weight = weight;
        patient.height = height;
        patient.systolic = systolic;
        patient.diastolic = diastolic;
        patient.accompanyingPerson = accomPerson;
        patient.phone = phone;
        patient.altPhone = altPhone;
        // The village is replaced only when one was chosen and found in this session. Otherwise an
        // edit keeps the old village and address.
        if (village != null) {
            patient.villageId = villageId; // this.villageId
            patient.address = village.getAddress();
        }
        // A new random UUID is assigned on every save, edits included.
        patient.uuid = UUID.randomUUID().toString();
        patient.syncStatus = "syncing";
        patient.save(true);
        aq.toast("Patient has been saved");
        Utils.log("UUID -> " + patient.uuid);
        // Schedules the sync job to run at once instead of waiting for a periodic run.
        new JobRequest.Builder(SyncPatientsJob.TAG).startNow().build().schedule();
        Intent intent = new Intent(this, PatientDetailsActivity.class);
        intent.putExtra("patient_id", patient.getId());
        // Passes REDIRECT_TO_LANDING on to the details screen.
        intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
        startActivity(intent);
    }

    /**
     * Copies the stored record into the form widgets in edit mode; in add mode it does nothing.
     */
    private void populatePatientDetails() {
        if (patient == null) {
            //add new
            return;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(TimeUnit.SECONDS.toMillis(patient.created)));
        aq.id(R.id.txt_name).text(patient.name);
        aq.id(R.id.txt_dob).text(Utils.formatSQLDate(patient.dob));
        // The registration field shows the record's creation time, not its registrationDate
        // string.
        aq.id(R.id.txt_date_of_registration).text(Utils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), "d MMM, yyyy"));
        aq.id(R.id.txt_detection).text(Utils.formatSQLDate(patient.dateOfDetection));
        aq.id(R.id.txt_next_follow_up).text(Utils.formatSQLDate(patient.nextFollowUp));
        // Unset numbers are 0 and so show as "0.0". Submitting without changing them saves those
        // zeros back.
        aq.id(R.id.txt_weight).text(Float.toString(patient.weight));
        aq.id(R.id.txt_height).text(Float.toString(patient.height));
        aq.id(R.id.txt_systolic).text(Float.toString(patient.systolic));
        aq.id(R.id.txt_diastolic).text(Float.toString(patient.diastolic));
        aq.id(R.id.txt_phone).text(patient.phone);
        aq.id(R.id.txt_alt_phone).text(patient.altPhone);

        if (!TextUtils.isEmpty(patient.gender)) {
            switch (patient.gender) {
                case "male":
                    aq.id(R.id.rd_male).as(RadioButton.class).setChecked(true);
                    break;
                case "female":
                    aq.id(R.id.rd_female).as(RadioButton.class).setChecked(true);
                    break;
            }
        }

        if (!TextUtils.isEmpty(patient.status)) {
            switch (patient.status) {
                case "rolledout":
                    aq.id(R.id.rd_rolledout).as(RadioButton.class).setChecked(true);
                    break;
                case "lost":
                    ((RadioButton) statusRadioGroup.findViewById(R.id.rd_lost)).setChecked(true);
                    break;
                case "dead":
                    aq.id(R.id.rd_dead).as(RadioButton.class).setChecked(true);
                    break;
                case "active":
                    aq.id(R.id.rd_active).as(RadioButton.class).setChecked(true);
                    break;
            }
        }

        if (!TextUtils.isEmpty(patient.accompanyingPerson)) {
            // The stored value is lower-cased before matching. A value not listed leaves the group
            // unchecked.
            switch (patient.accompanyingPerson.toLowerCase()) {
                case "mother":
                    aq.id(R.id.rd_mother).as(RadioButton.class).setChecked(true);
                    break;
                case "father":
                    aq.id(R.id.rd_father).as(RadioButton.class).setChecked(true);
                    break;
                case "sibling":
                    aq.id(R.id.rd_sibling).as(RadioButton.class).setChecked(true);
                    break;
                case "other":
                    aq.id(R.id.rd_other).as(RadioButton.class).setChecked(true);
                    break;
                case "none":
                    aq.id(R.id.rd_none).as(RadioButton.class).setChecked(true);
                    break;
            }
        }

        if (!TextUtils.isEmpty(patient.glucoseMeter)) {
            switch (patient.glucoseMeter.toLowerCase()) {
                case "received":
                    aq.id(R.id.rd_received).as(RadioButton.class).setChecked(true);
                    break;
                case "lost":
                    ((RadioButton) glucoseMeterRadioGroup.findViewById(R.id.rd_lost)).setChecked(true);
                    break;
                case "not_received":
                    aq.id(R.id.rd_not_received).as(RadioButton.class).setChecked(true);
                    break;
                case "faulty":
                    aq.id(R.id.rd_faulty).as(RadioButton.class).setChecked(true);
                    break;
            }
        }
    }

    /**
     * Opens the picker on finger-up only and consumes that event. Other touches still reach the
     * field.
     */
    private void setUpDateInput(EditText inputField, int index, DateType dateType) {
        inputField.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showDatePicker(inputField, index, dateType);
                return true;
            }
            return false;
        });
    }

    private void showDatePicker(EditText inputField, int index, DateType dateType) {
        // In edit mode the picker opens at the stored date, and slot 1 uses the creation time. It
        // always uses the stored value, not one picked earlier on this screen. In add mode it gets
        // null.
        Date date = null;
        if (patient != null) {
            if (index == 0) {
                date = Utils.parseDate(patient.dob);
            } else if (index == 1) {
                date = new Date(TimeUnit.SECONDS.toMillis(patient.created));
            } else if (index == 2) {
                date = Utils.parseDate(patient.dateOfDetection);
            } else if (index == 3) {
                date = Utils.parseDate(patient.nextFollowUp);
            }
        }
        Utils.showDatePicker(this, dateType, date, (view, year1, monthOfYear, dayOfMonth) -> {
            // The picked date is kept as "yyyy-MM-dd" for saving but shown as "d MMM, yyyy". For
            // example, 5 March 2020 is kept as "2020-03-05" and shown as "5 Mar, 2020".
            String date1 = Utils.formatDate(year1, monthOfYear, dayOfMonth, "yyyy-MM-dd");
            switch (index) {
                case 0:
                    dob = date1;
                    break;
                case 1:
                    registrationdate = date1;
                    break;
                case 2:
                    diagnosticdate = date1;
                    break;
                case 3:
                    followupdate = date1;
                    break;
            }
            inputField.setText(Utils.formatDate(year1, monthOfYear, dayOfMonth, "d MMM, yyyy"));
        });
    }

    /**
     * The toolbar Up button goes through the same exit confirmation as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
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
     * Asks before leaving because form input is not saved. Choosing NO closes the dialog and keeps
     * the screen.
     */
    private void backPressed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Do you want to exit?");
        dialog.setMessage("Patient is not saved. All data will be lost if you exit. Do you want to exit?");
        dialog.setNegativeButton("NO", null);
        dialog.setPositiveButton("EXIT", (dialog1, which) -> {
            // When the screen was opened with REDIRECT_TO_LANDING, it clears the task and starts
            // DashboardActivity so the user lands there and not on the previous screen.
            if (getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false)) {
                Intent intent = new Intent(NewPatientActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
        });
        dialog.create().show();
    }

    @Override
    public void loadMore(int pageNumber) {
        Utils.log("loadMore() -> " + pageNumber);
        populatePatients(pageNumber);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only for an accepted village search. villageId is stored even if no Village matches
        // it. submit() uses it only when village is non-null.
        if (requestCode == SEARCH_VILLAGE_INTENT && resultCode == Activity.RESULT_OK) {
            villageId = data.getLongExtra("village_id", 0L);
            village = Village.findById(Village.class, villageId);
            if (village != null) {
                aq.id(R.id.txt_village).text(village.getAddress());
            }
        }
    }
}
