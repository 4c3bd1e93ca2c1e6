/*
 * Collects a universal screening form, checks it, saves it as a local record and starts a
 * background sync job. The contact fields are shown only when a blood glucose value parses, the
 * ate-in-last-8-hours question is answered, and the value is above the limit for that answer; the
 * radio and text listeners recompute this on each change. On submit, fields are checked in a fixed
 * order and the first missing one stops the save with a toast. A valid form gets a free local id,
 * is saved, its district is remembered to preselect next time, a sync job is scheduled and the
 * list screen is reopened.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.R;
import com.valroto.cdic.jobs.SyncUniversalScreeningJob;
import com.valroto.cdic.models.UniversalScreening;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class UniversalScreeningActivity extends CDiCBaseActivity {
    AQuery aq;
    RadioGroup ageGroup;
    RadioGroup districtGroup;
    RadioGroup ateGroup;
    View contactFields;
    /**
     * Creation time in whole seconds, captured when the form opens rather than at submit.
     */
    long created;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal_screening);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        aq = new AQuery(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.new_universal_screening));

        ageGroup = findViewById(R.id.grp_age_group);
        districtGroup = findViewById(R.id.grp_district);
        ateGroup = findViewById(R.id.grp_ate_last_8_hours);
        contactFields = findViewById(R.id.ln_contact_fields);
        // Truncating conversion: for example 12,999 ms becomes 12 s.
        created = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        // Must run after districtGroup is looked up above, since it walks that group's children.
        preselectLastDistrict();

        // Both the radio answer and each keystroke in the glucose box re-evaluate whether contact
        // fields are needed.
        ateGroup.setOnCheckedChangeListener((group, checkedId) -> updateContactVisibility());
        aq.id(R.id.txt_blood_glucose).as(EditText.class).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContactVisibility();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        aq.id(R.id.btn_submit).click(view -> submit());
        // Runs once at start so the contact fields begin hidden until both inputs are valid.
        updateContactVisibility();
    }

    /**
     * Checks the first district radio whose label equals the saved district name. When nothing was
     * saved, or no label matches, no district is selected. Non-radio children of the group are
     * skipped.
     */
    private void preselectLastDistrict() {
        String lastDistrict = Prefs.getString(Constants.LAST_UNIVERSAL_SCREENING_DISTRICT, "");
        if (TextUtils.isEmpty(lastDistrict)) {
            return;
        }

        for (int i = 0; i < districtGroup.getChildCount(); i++) {
            View child = districtGroup.getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }

            RadioButton districtRadio = (RadioButton) child;
            if (lastDistrict.equals(districtRadio.getText().toString())) {
                districtRadio.setChecked(true);
                break;
            }
        }
    }

    /**
     * Returns null for a blank or unparseable entry, so callers treat both as "not entered". For
     * example " 8.5 " trims and parses to 8.5, while "8,5" fails and gives null.
     */
    private Float parseBloodGlucose() {
        String value = aq.id(R.id.txt_blood_glucose).text().trim();
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Three states: true, false, or null when neither answer is checked.
     */
    private Boolean parseAteInLast8Hours() {
        int selectedId = ateGroup.getCheckedRadioButtonId();
        if (selectedId == R.id.rd_ate_yes) {
            return true;
        }
        if (selectedId == R.id.rd_ate_no) {
            return false;
        }
        return null;
    }

    /**
     * Returns the checked button's label, or null when the group reports -1 (nothing checked).
     */
    private String parseSelectedRadioText(RadioGroup radioGroup) {
        int selectedId = radioGroup.getCheckedRadioButtonId();
        if (selectedId == -1) {
            return null;
        }

        RadioButton selectedRadio = findViewById(selectedId);
        return selectedRadio.getText().toString();
    }

    /**
     * The limit depends on the meal answer and the comparison is strictly greater. For example 9.0
     * after eating gives 9.0 > 11.1, false, while 9.0 without eating gives 9.0 > 7.0, true;
     * exactly 7.0 without eating is false.
     */
    private boolean requiresContactDetails(float bloodGlucose, boolean ateInLast8Hours) {
        if (ateInLast8Hours) {
            return bloodGlucose > 11.1f;
        }

        return bloodGlucose > 7.0f;
    }

    /**
     * Either input missing or invalid hides the fields, so a half-filled form never shows them.
     */
    private void updateContactVisibility() {
        Float bloodGlucose = parseBloodGlucose();
        Boolean ateInLast8Hours = parseAteInLast8Hours();
        boolean requiresContactDetails = bloodGlucose != null
            && ateInLast8Hours != null
            && requiresContactDetails(bloodGlucose, ateInLast8Hours);
        contactFields.setVisibility(requiresContactDetails ? View.VISIBLE : View.GONE);
    }

    private void submit() {
        // Checks run in the order age group, district, malaria result, meal answer, glucose; only
        // the first failure is reported.
        String ageGroup = parseSelectedRadioText(this.ageGroup);
        if (TextUtils.isEmpty(ageGroup)) {
            aq.toast("Please select age group");
            return;
        }

        String district = parseSelectedRadioText(districtGroup);
        if (TextUtils.isEmpty(district)) {
            aq.toast("Please select district");
            return;
        }

        // Only a selection is required here; any checked button other than rd_malaria_yes is
        // stored as "No".
        RadioGroup malariaGroup = findViewById(R.id.grp_malaria_rdt);
        int malariaId = malariaGroup.getCheckedRadioButtonId();
        if (malariaId == -1) {
            aq.toast("Please select Malaria RDT result");
            return;
        }

        Boolean ateInLast8Hours = parseAteInLast8Hours();
        if (ateInLast8Hours == null) {
            aq.toast("Please select whether patient ate in last 8 hours");
            return;
        }

        Float bloodGlucose = parseBloodGlucose();
        if (bloodGlucose == null) {
            aq.toast("Please enter blood glucose");
            return;
        }

        // Recomputed from the checked values, so name and phone are required only when the fields
        // would be visible.
        boolean requiresContact = requiresContactDetails(bloodGlucose, ateInLast8Hours);
        String name = aq.id(R.id.txt_name).text().trim();
        String phone = aq.id(R.id.txt_phone).text().trim();
        if (requiresContact) {
            if (TextUtils.isEmpty(name)) {
                aq.toast("Please enter name");
                return;
            }
            if (TextUtils.isEmpty(phone)) {
                aq.toast("Please enter phone number");
                return;
            }
        }

        UniversalScreening screening = new UniversalScreening();
        // Local records take free ids counting down from the top of the int range
        int id = Integer.MAX_VALUE;
        // One lookup per candidate id until a free one is found: the first record gets
        // Integer.MAX_VALUE, and if that exists the next tries MAX_VALUE - 1, and so on.
        while (UniversalScreening.findById(UniversalScreening.class, id) != null) {
            id--;
        }
        screening.setId((long) id);
        screening.clinicId = profile.clinicId;
        screening.userId = profile.getId();
        screening.ageGroup = ageGroup;
        screening.district = district;
        screening.malariaRdt = malariaId == R.id.rd_malaria_yes ? "Yes" : "No";
        screening.ateInLast8Hours = ateInLast8Hours;
        screening.bloodGlucose = bloodGlucose;
        // When contact was not required, any text left in the hidden fields is dropped and stored
        // as null.
        screening.name = requiresContact ? name : null;
        screening.phone = requiresContact ? phone : null;
        screening.created = created;
        screening.updated = 0L;
        screening.uuid = UUID.randomUUID().toString();
        screening.syncStatus = "syncing";
        screening.save();
        // Stored only after a successful save, so the next new form preselects this district.
        Prefs.putString(Constants.LAST_UNIVERSAL_SCREENING_DISTRICT, district);

        // Queues the sync job by its tag to start immediately; the record has already been saved
        // above.
        new JobRequest.Builder(SyncUniversalScreeningJob.TAG)
            .startNow()
            .build()
            .schedule();

        aq.toast("Universal screening has been saved");

        // CLEAR_TOP reuses a list screen already in the back stack and closes the screens above
        // it.
        Intent intent = new Intent(this, UniversalScreeningListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up button is handled here and consumed by returning true.
        if (item.getItemId() == android.R.id.home) {
            backPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed();
    }

    /**
     * When this screen was opened with REDIRECT_TO_LANDING, the list screen is reopened (with the
     * same flag) before this one closes; otherwise it only closes.
     */
    private void backPressed() {
        if (getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false)) {
            Intent intent = new Intent(this, UniversalScreeningListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
            startActivity(intent);
        }
        finish();
    }
}
