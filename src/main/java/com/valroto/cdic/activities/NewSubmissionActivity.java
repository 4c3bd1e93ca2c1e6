/*
 * Builds a data-entry screen from a survey form definition, collects the answers as a JSON object
 * and stores them as a draft or a new submission. onCreate resolves the patient, any submission
 * being edited and the form (from the intent, or from the cached form list by the submission's
 * form id). populateFields then turns the sections and fields into views and records which
 * sections depend on consent and on age. The consent field's listener and dobChanged show or hide
 * those sections. processForm validates in field order, saves, queues a sync for final submissions
 * and opens the detail screen; a location fix requested on resume is stamped on the record when it
 * is first created.
 */
package com.valroto.cdic.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.jobs.SyncSubmissionsJob;
import com.valroto.cdic.models.Form;
import com.valroto.cdic.models.FormField;
import com.valroto.cdic.models.Option;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Section;
import com.valroto.cdic.models.SpinnerItem;
import com.valroto.cdic.models.Submission;
import com.evernote.android.job.JobRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.pixplicity.easyprefs.library.Prefs;

import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSubmissionActivity extends CDiCBaseActivity {

    LinearLayout fieldsContainer;
    /**
     * Field key to the wrapper holding its label and input; processForm uses it to highlight and
     * scroll to a failing field, so a field without a key can't be highlighted.
     */
    HashMap<String, LinearLayout> wrappers;
    AQuery aq;
    Form form;
    Patient patient;
    Submission submission;
    long submissionId, patientId;
    /**
     * Last fix delivered by getLocation; it is copied onto the submission only when processForm
     * creates a new record, so a fix arriving after that is not stored.
     */
    Location location;
    PaintDrawable wrapperErrorBg;
    ScrollView scrollView;
    /**
     * Image fields gathered while building, so the delayed task can load their images once all
     * views exist.
     */
    ArrayList<FormField> imageFields;
    /**
     * Set at the end of onCreate, in milliseconds; processForm saves it as seconds in the
     * submission's startTime.
     */
    long startTime = 0;
    boolean consented = true;
    String dateOfBirth = "";
    /**
     * consentSections are whole sections after the consent field's section, shown only while
     * consented; ageRestrictedSections carry a "min-max" tag that dobChanged compares with the
     * computed age.
     */
    ArrayList<LinearLayout> consentSections, ageRestrictedSections;
    /**
     * Keys of fields placed after the consent field; their required and email checks are waived
     * while consent is withheld.
     */
    ArrayList<String> fieldsRequiringConsent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_submission);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(this);
        fieldsContainer = (LinearLayout) findViewById(R.id.ln_fields_container);
        scrollView = (ScrollView) findViewById(R.id.scrollview);

        // 0 means no extra was given; the submission is looked up with that id even when it is 0,
        // and the patient id falls back to the one stored on the submission.
        patientId = getIntent().getLongExtra("patient_id", 0);
        submissionId = getIntent().getLongExtra("submission_id", 0);

        submission = Submission.findById(Submission.class, submissionId);

        if (patientId == 0 && submission != null) {
            patientId = submission.patientId;
        }

        // With no form in the intent, the cached form list is searched by the submission's form
        // id; without a submission nothing matches, form stays null and the screen closes below.
        form = (Form) getIntent().getSerializableExtra("form");
        patient = Patient.findById(Patient.class, patientId);

        if (form == null) {
            String formsJson = Prefs.getString(Constants.SURVEY_FORMS, null);

            // No cached forms means there is nothing to render, so the screen closes before any
            // view is built.
            if (TextUtils.isEmpty(formsJson)) {
                finish();
                return;
            }

            List<Form> forms = new Gson().fromJson(formsJson, new TypeToken<List<Form>>() {
            }.getType());

            if (forms.size() == 0) {
                finish();
                return;
            }

            if (submission != null) {
                for (Form form : forms) {
                    if (form.id == submission.formId) {
                        this.form = form;
                        break;
                    }
                }
            }
        }

        if (form == null) {
            aq.toast("Form not found");
            finish();
            return;
        }

        // Both buttons share processForm; the flag only switches off validation and the sync
        // request.
        aq.id(R.id.btn_submit).click(v -> processForm(false));
        aq.id(R.id.btn_save_draft).click(v -> processForm(true));

        // The birth date drives the age-restricted sections; a stored patient's value wins over
        // the one saved in the submission's content under "dob".
        if (patient != null) {
            dateOfBirth = patient.dob;
        } else if (submission != null) {
            dateOfBirth = submission.getValueByKey("dob");
        }

        populateFields();
        populatePatientDetails();

        // Taken after the views are built, so building time is not counted in the recorded start.
        startTime = System.currentTimeMillis();
    }

    /**
     * Fills the header card only when a patient record exists; otherwise the layout's own defaults
     * stay in place.
     */
    private void populatePatientDetails() {
        if (patient == null) {
            return;
        }

        aq.id(R.id.txt_name).text(patient.name);
        aq.id(R.id.txt_status).text(patient.status).as(TextView.class).setBackground(patient.getStatusBackground());
        aq.id(R.id.txt_clinic).text(patient.clinicName);
        aq.id(R.id.txt_meta).text(patient.age + " years / " + patient.gender);
    }

    /**
     * Rebuilds all field views from form.sections and resets every tracking list and map first, so
     * no entries survive from an earlier build.
     */
    private void populateFields() {
        aq.id(R.id.txt_title).text(form.title);
        fieldsContainer.removeAllViews();
        wrappers = new HashMap<String, LinearLayout>();
        consentSections = new ArrayList<LinearLayout>();
        fieldsRequiringConsent = new ArrayList<String>();
        ageRestrictedSections = new ArrayList<LinearLayout>();
        imageFields = new ArrayList<FormField>();
        // A single drawable instance is shared by all section backgrounds.
        PaintDrawable section_bg = new PaintDrawable(Color.WHITE);
        section_bg.setCornerRadius(8);

        wrapperErrorBg = new PaintDrawable(Color.parseColor("#e9c7c7"));
        wrapperErrorBg.setCornerRadius(8);

        // Turns true once a consent field has been built; every later field and every later
        // section is then tied to consent.
        boolean containsConsent = false;

        for (Section s : form.sections) {
            LinearLayout sectionWrap = new LinearLayout(this);
            sectionWrap.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.activity_vertical_margin));
            sectionWrap.setLayoutParams(lp);
            sectionWrap.setPadding((int) getResources().getDimension(R.dimen.activity_vertical_margin), (int) getResources().getDimension(R.dimen.activity_vertical_margin), (int) getResources().getDimension(R.dimen.activity_vertical_margin), (int) getResources().getDimension(R.dimen.activity_vertical_margin));
            sectionWrap.setBackground(section_bg);

            TextView sectionTitle = new TextView(this);
            //noinspection deprecation
            sectionTitle.setText(Html.fromHtml(s.title));
            sectionTitle.setTextSize(18);
            sectionTitle.setTextColor(getResources().getColor(R.color.colorAccent));
            sectionTitle.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            stp.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.activity_vertical_margin));
            sectionTitle.setLayoutParams(stp);
            sectionWrap.addView(sectionTitle);

            for (FormField field : s.fields) {
                // Checked before the current field is examined, so the consent field itself is
                // never listed, but later fields in its own section are.
                if (containsConsent && !TextUtils.isEmpty(field.key)) {
                    fieldsRequiringConsent.add(field.key);
                }

                // A null view means the field has nothing to show; it then gets no wrapper, no
                // entry in wrappers, and field.view stays unset.
                View iv = field.getView(this, patient, submission);

                if (iv == null) {
                    continue;
                }

                LinearLayout wrapper = new LinearLayout(this);
                wrapper.setOrientation(LinearLayout.VERTICAL);

                // Only keyed fields are registered, so error highlighting applies to keyed fields
                // alone.
                if (!TextUtils.isEmpty(field.key)) {
                    wrapper.setTag(field.key);
                    wrappers.put(field.key, wrapper);
                }

                // Headers and info blocks get no separate label; a required field gets " *"
                // appended before the label's HTML is parsed.
                if (!field.type.equalsIgnoreCase("header") &&
                        !field.type.equalsIgnoreCase("info") &&
                        !TextUtils.isEmpty(field.label)) {
                    String label = field.label;

                    if (field.required) {
                        label += " *";
                    }

                    TextView t = new TextView(this);
                    //noinspection deprecation
                    t.setText(Html.fromHtml(label));
                    t.setTextSize(15);
                    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tlp.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.activity_vertical_margin));
                    t.setLayoutParams(tlp);
                    wrapper.addView(t);
                }

                // This one LayoutParams object is used for the input, the optional other-text box
                // and the wrapper itself, so changing its margins affects all three.
                LinearLayout.LayoutParams lp_if = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp_if.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.activity_vertical_margin));
                wrapper.addView(iv, lp_if);

                // The free-text box for an "other" choice is placed directly under the input.
                if (field.getOtherTextField() != null) {
                    lp_if.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.activity_vertical_margin));
                    wrapper.addView(field.getOtherTextField(), lp_if);
                }

                // The consent section is tagged so the check after the field loop does not collect
                // it into consentSections.
                if (field.type.equalsIgnoreCase("consent")) {
                    containsConsent = true;
                    sectionWrap.setTag("consent_section");

                    RadioGroup group = (RadioGroup) iv;
                    // A form with a consent field starts out unconsented, unless the submission
                    // being edited already holds consent (its first button checked). The field
                    // initialised to true only holds for forms without one, where nothing is hidden.
                    consented = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())) == 0;
                    // Answer index 0 means consent; for example, with options Yes, No and Other
                    // and hasOther set, picking Other gives index 2, equal to length - 1, so the
                    // text box shows and consented turns false, hiding every consent section.
                    group.setOnCheckedChangeListener((radioGroup, i) -> {
                        RadioButton rb = (RadioButton) group.findViewById(group.getCheckedRadioButtonId());

                        int index = group.indexOfChild(rb);
                        consented = index == 0;

                        if (field.hasOther && index == field.options.length - 1) {
                            field.getOtherTextField().setVisibility(View.VISIBLE);
                        } else if (field.hasOther) {
                            field.getOtherTextField().setVisibility(View.GONE);
                        }

                        for (LinearLayout ll : consentSections) {
                            ll.setVisibility(consented ? View.VISIBLE : View.GONE);
                        }

                        // Making all consent sections visible also reveals age-restricted ones
                        // outside the range; running dobChanged again hides those.
                        if (consented && !TextUtils.isEmpty(dateOfBirth)) {
                            dobChanged(dateOfBirth);
                        }
                    });
                }

                // processForm reads answers through field.view, so it must point at the input
                // itself, not at the wrapper.
                field.view = iv;

                if (field.type.equalsIgnoreCase("image")) {
                    imageFields.add(field);
                }

                sectionWrap.addView(wrapper, lp_if);
            }

            // Sections after the one holding the consent field start hidden unless the edited
            // submission already has consent.
            if (containsConsent && sectionWrap.getTag() == null) {
                sectionWrap.setVisibility(consented ? View.VISIBLE : View.GONE);
                consentSections.add(sectionWrap);
            }

            // A section is age-restricted only with minAge of 0 or more and maxAge below 999; its
            // range replaces any tag, for example 18 and 65 give "18-65".
            if (s.minAge >= 0 && s.maxAge < 999) {
                sectionWrap.setTag(s.minAge + "-" + s.maxAge);
                ageRestrictedSections.add(sectionWrap);
            }

            fieldsContainer.addView(sectionWrap);
        }

        // Runs on the main thread about two seconds after building; until then image fields are
        // empty and age-restricted sections show regardless of age.
        new Handler().postDelayed(() -> {
            for (FormField field : imageFields) {
                field.loadImage(NewSubmissionActivity.this);
            }

            if (!TextUtils.isEmpty(dateOfBirth)) {
                dobChanged(dateOfBirth);
            }
        }, 2000);
    }

    /**
     * Gives a wrapper the error background and padding, then scrolls so its bottom lands 180
     * pixels below the top of the visible area; posting waits for pending layout so the offsets
     * are current. processForm clears both once the field passes.
     */
    private void focusError(View v) {
        v.setBackground(wrapperErrorBg);
        v.setPadding((int) getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) getResources().getDimension(R.dimen.activity_vertical_margin));

        scrollView.post(() -> {
            Rect rc = new Rect();
            v.getDrawingRect(rc);
            scrollView.offsetDescendantRectToMyCoords(v, rc);
            scrollView.scrollTo(0, (rc.bottom - 180));
        });
    }

    /**
     * Stores the birth date before the consent check, so the consent listener can reapply it
     * later, then shows only the age-restricted sections whose range holds the age. For example, a
     * tag of "18-65" is shown for ages 18 through 65 inclusive and hidden for 17 or 66. Any
     * exception stops the update and is only logged.
     */
    public void dobChanged(String dob) {
        dateOfBirth = dob;

        if (!consented) {
            return;
        }

        try {
            java.util.Date dobD = Utils.parseDate(dob);

            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(dobD);
            // Calendar months are zero-based, Joda months start at 1
            LocalDate birthdate = new LocalDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
            LocalDate now1 = LocalDate.now(); //Today's date

            // PeriodType.years counts completed years only, so the age goes up on the birthday
            // itself and not before.
            Period period = new Period(birthdate, now1, PeriodType.years());

            int age = period.getYears();

            Utils.log("Age -> " + age);

            for (LinearLayout sectionContainer : ageRestrictedSections) {
                String[] temp = sectionContainer.getTag().toString().split("-");
                int minAge = Integer.parseInt(temp[0]);
                int maxAge = Integer.parseInt(temp[1]);

                if (age >= minAge && age <= maxAge) {
                    sectionContainer.setVisibility(View.VISIBLE);
                } else {
                    sectionContainer.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Utils.logE("Failed to process age restricted sections -> " + e.getMessage());
        }
    }

    /**
     * Walks form.getFields in order, reading each answer from field.view, and stops at the first
     * failed check with a toast and a highlighted wrapper, so nothing is saved in that case.
     * Drafts skip every check. Only JSONException is caught; any other exception escapes.
     */
    private void processForm(boolean isDraft) {
        try {
            JSONObject obj = new JSONObject();
            JSONArray arr;

            for (FormField field : form.getFields()) {
                arr = new JSONArray();
                String value = "";
                View wrap = wrappers.get(field.key);
                // Checks are waived for these fields while consent is withheld, yet their values
                // are still stored.
                boolean isInConsentSession = !TextUtils.isEmpty(field.key) && fieldsRequiringConsent.contains(field.key);

                // Types not listed here, such as header, info or image, keep an empty value.
                switch (field.type) {
                    case "email":
                    case "tel":
                    case "text":
                    case "date":
                    case "textarea":
                    case "number":
                        value = ((EditText) field.view).getText().toString();

                        // An empty optional number field is stored as "999" rather than as an
                        // empty string.
                        if (TextUtils.isEmpty(value) && !field.required && field.type.equalsIgnoreCase("number")) {
                            value = "999";
                        }
                        break;

                    case "consent":
                    case "radio":
                        RadioGroup group = (RadioGroup) field.view;
                        // With nothing checked, rb is null, indexOfChild returns -1 and the value
                        // stays empty, which fails the required check below.
                        RadioButton rb = group.findViewById(group.getCheckedRadioButtonId());
                        int index = group.indexOfChild(rb);

                        if (rb != null) {
                            // Choosing the last option of a hasOther field counts only when its
                            // text box is filled, giving for example "Other (note)"; an empty box
                            // leaves the value empty.
                            if (field.hasOther && index == field.options.length - 1) {
                                value = "";
                                if (!TextUtils.isEmpty(field.getOtherTextField().getText().toString())) {
                                    value = rb.getText() + " (" + field.getOtherTextField().getText() + ")";
                                }
                            } else {
                                value = rb.getText().toString();
                            }
                        }
                        break;

                    case "checkbox":
                        LinearLayout root = (LinearLayout) field.view;

                        for (int i = 0; i < root.getChildCount(); i++) {
                            CheckBox v = (CheckBox) root.getChildAt(i);
                            if (v != null && v.isChecked()) {
                                arr.put(v.getText().toString());
                            }
                        }

                        // Stored as JSON array text such as ["A","B"], or "[]" when nothing is
                        // ticked.
                        value = arr.toString();
                        break;

                    case "table":
                        for (EditText tv : field.getTableInputs()) {
                            // Each cell becomes "tag|text", so the tag set on the EditText names
                            // the cell in the stored value.
                            arr.put(tv.getTag() + "|" + tv.getText());
                        }

                        value = arr.toString();
                        break;
                    case "select":
                        Spinner spin = (Spinner) field.view;
                        // Stores the selected option's numeric id, not its label.
                        SpinnerItem item = (SpinnerItem) spin.getItemAtPosition(spin.getSelectedItemPosition());
                        Option option = (Option) item.getItem();
                        value = Integer.toString(option.id);
                        break;
                }

                if (!isDraft &&
                        !field.type.equalsIgnoreCase("header") &&
                        !field.type.equalsIgnoreCase("info") &&
                        !field.type.equalsIgnoreCase("image") &&
                        field.required && TextUtils.isEmpty(value)) {

                    if (!isInConsentSession || consented) {
                        aq.toast(field.label + " is required");
                        if (wrap != null) {
                            focusError(wrap);
                        }
                        return;
                    }
                }

                if (!isDraft && field.type.equalsIgnoreCase("email") && !TextUtils.isEmpty(value) && !Utils.isValidEmail(value)) {
                    if (!isInConsentSession || consented) {
                        aq.toast("Please enter valid email for field " + field.label);
                        if (wrap != null) {
                            focusError(wrap);
                        }
                        return;
                    }
                }

                // Unkeyed fields still go through the checks above but are never stored.
                if (TextUtils.isEmpty(field.key)) {
                    continue;
                }

                // Clears highlighting left from an earlier failed attempt once this field passes.
                if (wrap != null) {
                    wrap.setBackground(null);
                    wrap.setPadding(0, 0, 0, 0);
                }

                obj.put(field.key, value);
            }

            // A new record is built only once; editing an existing submission keeps its form,
            // patient, times and location and replaces only status, content, uuid and updated.
            if (submission == null) {
                submission = new Submission();
                submission.formId = form.id;
                submission.patientId = patientId;
                if (patient != null){
                    submission.title = patient.name;
                }
                submission.startTime = TimeUnit.MILLISECONDS.toSeconds(startTime);
                submission.created = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                if (location != null) {
                    submission.lat = location.getLatitude();
                    submission.lng = location.getLongitude();
                }

                // Pick a random id at the top of the int range that is not taken yet
                int id = 2147482647;
                Random rand = new Random();
                // nextInt(1000) adds 0 to 999, so ids run from 2147482647 to 2147483646 and stay
                // below Integer.MAX_VALUE.
                id += rand.nextInt(1000);

                // Redraws until no stored submission has that id.
                while (Submission.findById(Submission.class, id) != null) {
                    id = 2147482647;
                    id += rand.nextInt(1000);
                }

                submission.setId((long) id);
            }

            submission.status = isDraft ? "draft" : "new";
            submission.content = obj.toString();
            // A fresh uuid and an updated value of 0 are set on every save, including when an
            // edited record is saved again.
            submission.uuid = UUID.randomUUID().toString();
            submission.updated = 0;
            submission.save();

            aq.toast("Form has been saved");

            // Only final submissions queue an immediate sync job; drafts stay local.
            if (!isDraft) {
                new JobRequest.Builder(SyncSubmissionsJob.TAG).startNow().build().schedule();
            }

            // Opens the saved record's details with the landing-redirect flag; this screen itself
            // is not finished here.
            Intent intent = new Intent(this, SubmissionDetailActivity.class);
            intent.putExtra("submission_id", submission.getId());
            intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
            startActivity(intent);
        } catch (JSONException je) {
            Utils.logE("Failed to process form -> " + je.getMessage());
        }
    }

    /**
     * Goes straight to getLocation when fine location is already granted, otherwise asks through
     * Dexter; a denial is only logged and location stays unset.
     */
    private void getLocationPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocation();
            return;
        }

        Dexter.withContext(getApplicationContext())
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        getLocation();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Utils.logE("onPermissionDenied()");
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    }
                })
                .check();
    }

    /**
     * Requests a single fix through Google Play services with the NAVIGATION parameters, prompting
     * the user about location settings when needed; the callback only stores the fix in location.
     */
    private void getLocation() {
        Utils.log("getLocation()");
        LocationGooglePlayServicesProvider provider = new LocationGooglePlayServicesProvider();
        provider.setLocationSettingsAlwaysShow(true);
        provider.setCheckLocationSettings(true);

        SmartLocation.with(this).location(provider).config(LocationParams.NAVIGATION).oneFix().start(location -> {
            Utils.log("onLocationUpdated() -> " + location.getLatitude() + " : " + location.getLongitude());
            NewSubmissionActivity.this.location = location;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Location is sought only when there is no submission or isNew reports true; onResume runs
        // after every return to the screen, so the request can repeat.
        if (submission == null || submission.isNew()) {
            getLocationPermissions();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
