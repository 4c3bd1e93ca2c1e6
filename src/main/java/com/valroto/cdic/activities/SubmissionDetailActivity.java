/*
 * Shows one saved survey submission: the submission, its patient and its form definition are
 * loaded in onCreate, and then populateSubmissionDetails and populatePatientDetails fill the
 * screen. Each response becomes a label/value row. Labels come from the matching form field where
 * one exists, and patient-field ids are swapped for the linked record's name. Leaving the screen
 * goes through backPressed, which returns to the dashboard when the intent asks for it. If no
 * survey forms are stored in preferences, onCreate stops before any content, patient details or
 * edit button are set up.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Clinic;
import com.valroto.cdic.models.Education;
import com.valroto.cdic.models.Form;
import com.valroto.cdic.models.FormField;
import com.valroto.cdic.models.Housing;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Section;
import com.valroto.cdic.models.Submission;
import com.valroto.cdic.models.Tribe;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pixplicity.easyprefs.library.Prefs;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are filled once in onCreate. form and patient may stay null, so the populate methods
 * check them before use.
 */
public class SubmissionDetailActivity extends CDiCBaseActivity {
    LinearLayout responseContainer;

    public long submissionId;
    Form form;
    Patient patient;
    AQuery aq;
    Submission submission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A missing extra yields id 0, and the submission is looked up with that id.
        submissionId = getIntent().getLongExtra("submission_id", 0);
        responseContainer = findViewById(R.id.ln_responses);
        submission = Submission.findById(Submission.class, submissionId);

        // The form definitions are cached as a JSON list in preferences. Returning here leaves the
        // layout empty, because nothing below has run yet.
        String json = Prefs.getString(Constants.SURVEY_FORMS, null);
        if (TextUtils.isEmpty(json)) {
            return;
        }

        Type type = new TypeToken<List<Form>>() {}.getType();

        List<Form> forms = new Gson().fromJson(json, type);
        // The loop does not stop at the first match, so if several forms share an id, the last one
        // sets form and the title.
        for (Form f : forms) {
            if (f.id == submission.formId) {
                form = f;
                setTitle(form.title);
            }
        }

        // patient may be null here; populatePatientDetails returns early in that case.
        patient = Patient.findById(Patient.class, submission.patientId);
        aq = new AQuery(this);

        // Opens the editor with the same submission and patient ids, so the edit reuses this
        // stored record.
        aq.id(R.id.btn_edit).click(v -> {
            Intent editIntent = new Intent(SubmissionDetailActivity.this, NewSubmissionActivity.class);
            editIntent.putExtra("submission_id", submissionId);
            editIntent.putExtra("patient_id", submission.patientId);
            startActivity(editIntent);
        });

        populateSubmissionDetails();
        populatePatientDetails();
    }

    /**
     * Copies the patient's profile into the header views. Nothing changes when no patient record
     * was found.
     */
    private void populatePatientDetails() {
        if (patient == null) {
            return;
        }

        aq.id(R.id.txt_name).text(patient.name);
        aq.id(R.id.txt_status).text(patient.status).as(TextView.class).setBackground(patient.getStatusBackground());
        aq.id(R.id.txt_clinic).text(patient.clinicName);
        aq.id(R.id.txt_meta).text(patient.age + " years / " + patient.gender);
        aq.id(R.id.txt_phone).text(patient.phone);
        aq.id(R.id.txt_alt_phone).text(patient.altPhone);
    }

    private void populateSubmissionDetails() {
        // Clearing first means a repeated call replaces the rows instead of appending a second
        // set.
        responseContainer.removeAllViews();

        try {
            // A HashMap does not keep the source order, so rows may appear in any order. Two
            // entries that resolve to the same label keep only the last answer.
            Map<String, String> responses = new HashMap<>();
            LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            // Every row shares these params, which give a 40 px bottom gap.
            answerParams.setMargins(0, 0, 0, 40);
            LayoutInflater inflater = getLayoutInflater();

            // New submissions store content as a JSON object keyed by field key. Others store a
            // JSON array of objects holding label and value.
            if (submission.isNew()) {
                JSONObject json = new JSONObject(submission.content);
                Iterator<String> i = json.keys();

                while (i.hasNext()) {
                    String key = i.next();
                    // A key with a null or missing value shows as an empty answer.
                    String answer = json.optString(key, "");
                    String label = key;

                    if (form != null) {
                        // Every section and field is scanned without breaking, so a later field
                        // with the same key overrides the label of an earlier one.
                        for (Section section : form.sections) {
                            for (FormField field : section.fields) {
                                if (!TextUtils.isEmpty(field.key) && field.key.equalsIgnoreCase(key)) {
                                    label = field.label;

                                    // Patient fields store a record id. It is swapped for that
                                    // record's name, and the id stays as the answer when no record
                                    // is found or the answer is not an id.
                                    if (field.isPatientField && answer.matches("\\d{1,9}")) {
                                        // The earlier match ignores case but these cases compare
                                        // exactly. A field whose key differs only in case gets its
                                        // label, but its id is not swapped. The 1–9 digit check
                                        // keeps parseInt within int range; for example, a
                                        // housing_id answer of "12" becomes the name of Housing
                                        // 12.
                                        switch (field.key) {
                                            case "housing_id":
                                                Housing h = Housing.findById(Housing.class, Integer.parseInt(answer));
                                                if (h != null) {
                                                    answer = h.name;
                                                }
                                                break;

                                            case "education_id":
                                                Education e = Education.findById(Education.class, Integer.parseInt(answer));
                                                if (e != null) {
                                                    answer = e.name;
                                                }
                                                break;

                                            case "ethnicity_id":
                                                Tribe t = Tribe.findById(Tribe.class, Integer.parseInt(answer));
                                                if (t != null) {
                                                    answer = t.name;
                                                }
                                                break;

                                            case "clinic_id":
                                                Clinic c = Clinic.findById(Clinic.class, Integer.parseInt(answer));
                                                if (c != null) {
                                                    answer = c.name;
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    responses.put(label, answer);
                }
            } else {
                // Array entries without a label all share the empty-string key, so only the last
                // of them is shown.
                JSONArray arr = new JSONArray(submission.content);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    String key = o.optString("label", "");
                    String value = o.optString("value", "");
                    responses.put(key, value);
                }
            }

            for (Map.Entry<String, String> entry : responses.entrySet()) {
                View view = inflater.inflate(R.layout.submission_response_item, null);
                AQuery a = new AQuery(view);

                // Labels can carry HTML markup, and this strips it down to plain text.
                String label = Html.fromHtml(entry.getKey()).toString();
                a.id(R.id.txt_label).text(label);
                a.id(R.id.txt_value).text(entry.getValue());
                responseContainer.addView(view, answerParams);
            }
        } catch (JSONException e) {
            Utils.log("Error processing submission details -> " + e.getMessage());
        }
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
     * When the caller set REDIRECT_TO_LANDING, the dashboard is started as a fresh task and the
     * back stack is cleared. This screen finishes either way.
     */
    private void backPressed() {
        if (getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false)) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        finish();
    }
}
