/*
 * Drives the A1c, clinical examination and diagnosis entry screens for patient 1 under
 * Robolectric. It checks the validation toasts, the saved local record, the sync job started on
 * save, and the server row after that job runs. Each test logs in and stores patient 1 first, then
 * submits through the submit helper, which clicks the button, waits for idle and reads the last
 * toast. A1c and examination records stay local and move from syncing to synced, while the
 * diagnosis queue row is removed by its job. One test opens each screen with an unknown id and
 * expects it to close with a message.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valroto.cdic.activities.ExaminationDetailActivity;
import com.valroto.cdic.activities.NewA1cActivity;
import com.valroto.cdic.activities.NewDiagnosisActivity;
import com.valroto.cdic.activities.NewExaminationActivity;
import com.valroto.cdic.activities.PatientDetailsActivity;
import com.valroto.cdic.models.A1C;
import com.valroto.cdic.models.ClinicalExamination;
import com.valroto.cdic.models.Diagnosis;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.PatientDiagnosis;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/** New A1c, new examination, examination details, new diagnosis; sync_a1c, sync_examination, sync_diagnosis. */
public class ClinicalRecordsTest extends CDiCTestCase {

    /**
     * Intent carrying patient_id 1, the patient stored before each test; it is passed to each
     * entry screen, and assertOpensPatient1 expects the same id back.
     */
    private static final Intent PATIENT_1 = new Intent().putExtra("patient_id", 1L);

    /**
     * Runs before each test: logs in as the nurse so screens and sync jobs have an account, then
     * stores patient 1 so screens opened with PATIENT_1 find their patient instead of closing.
     */
    @Before
    public void logIn() throws Exception {
        login("nurse", "nurse123");
        savePatient(1);
    }

    /**
     * Writes text straight into the EditText with the given id; the cast fails if that view is not
     * an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks submit, waits for idle so the click's work and its toast have finished, then returns
     * the newest toast text; validation failures and successful saves are both read this way.
     */
    private static String submit(Activity activity) {
        activity.findViewById(R.id.btn_submit).performClick();
        idle();
        return lastToast();
    }

    /**
     * After a successful save, each entry screen is expected to start patient details for the same
     * patient, so both the target class and the patient_id extra of 1 are checked.
     */
    private static void assertOpensPatient1(Activity activity) {
        Intent next = nextStarted(activity);
        assertEquals(PatientDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1L, next.getLongExtra("patient_id", 0));
    }

    @Test
    public void newA1cIsSavedAndSynced() throws Exception {
        NewA1cActivity a1c = start(NewA1cActivity.class, PATIENT_1);
        // An empty value is refused before anything is saved; a comma decimal is then rejected as
        // incorrect, so only the dot form passes.
        assertEquals("Please enter A1c value", submit(a1c));
        type(a1c, R.id.txt_value, "7,9");
        assertEquals("Incorrect value entered", submit(a1c));
        type(a1c, R.id.txt_value, "7.9");
        // Month 0 is January, matching the zero-based month of the GregorianCalendar used below
        // for created; that is why the stored date reads Jan.
        pickDate(a1c.findViewById(R.id.txt_date), 2025, 0, 14);
        assertEquals("A1c has been saved", submit(a1c));
        assertOpensPatient1(a1c);
        A1C saved = A1C.first(A1C.class);
        assertEquals("syncing", saved.syncStatus);
        assertEquals("14 Jan, 2025", saved.date);
        assertTrue(startedNow("sync_a1c"));
        // created must equal the picked day at local midnight in Unix seconds, taken from the
        // GregorianCalendar millis and truncated to whole seconds by toSeconds.
        assertEquals(TimeUnit.MILLISECONDS.toSeconds(new GregorianCalendar(2025, 0, 14).getTimeInMillis()), saved.created);

        // After the job there is still one local A1c with the same uuid, now marked synced, so the
        // sync updates the saved row in place rather than inserting a copy; the server row is
        // looked up by the local id.
        runJob("sync_a1c");
        A1C synced = A1C.first(A1C.class);
        assertEquals(1, A1C.count(A1C.class));
        assertEquals("synced", synced.syncStatus);
        assertEquals(saved.uuid, synced.uuid);
        JsonObject row = server.row("a1cs", synced.getId());
        assertEquals(7.9, row.get("value").getAsDouble(), 1e-6);
        assertEquals(1, row.get("patient_id").getAsLong());
        // The server's a1cs table ends with four rows, the new reading among them.
        assertEquals(4, server.rows("a1cs").size());
        // the patient's summary shows the newest reading, 14 Jan 2025, over that of 12 May 2024
        assertTrue(savePatient(1).healthSummary.contains("HbA1c 7.9%"));
    }

    @Test
    public void newExaminationIsSyncedAndShownInDetails() {
        NewExaminationActivity exam = start(NewExaminationActivity.class, PATIENT_1);
        // One click on the urine protein toggle marks it present, as both the saved urineProtein
        // and the present drawable in the details show.
        exam.findViewById(R.id.urine_protein).performClick();
        type(exam, R.id.txt_creatinine, "1.2");
        type(exam, R.id.txt_haemoglobin, "13.5");
        // A non-numeric TSH is not refused: the save still succeeds and tsh is stored as 0.
        type(exam, R.id.txt_tsh, "x");
        type(exam, R.id.txt_thyroid_antibiotics, "None");
        // Month 8 is September under zero-based months, giving the stored Sep date.
        pickDate(exam.findViewById(R.id.txt_date), 2024, 8, 14);
        assertEquals("Clinic examination has been saved", submit(exam));
        assertOpensPatient1(exam);
        ClinicalExamination saved = ClinicalExamination.first(ClinicalExamination.class);
        assertEquals("syncing", saved.syncStatus);
        assertTrue(saved.urineProtein);
        assertEquals("14 Sep, 2024", saved.date);
        assertTrue(startedNow("sync_examination"));
        assertEquals(0f, saved.tsh, 0);

        // As with A1c, the job keeps one local row and marks it synced; the server row carries the
        // same uuid, the boolean flag, the number and the unchanged date string.
        runJob("sync_examination");
        assertEquals(1, ClinicalExamination.count(ClinicalExamination.class));
        ClinicalExamination synced = ClinicalExamination.first(ClinicalExamination.class);
        assertEquals("synced", synced.syncStatus);
        JsonObject row = server.row("clinical_examinations", synced.getId());
        assertEquals(saved.uuid, row.get("uuid").getAsString());
        assertTrue(row.get("urine_protein").getAsBoolean());
        assertEquals(1.2, row.get("creatinine").getAsDouble(), 1e-6);
        assertEquals("14 Sep, 2024", row.get("date").getAsString());

        // The details screen takes the examination's local id in the id extra and shows the
        // patient's name and the stored haemoglobin text.
        ExaminationDetailActivity details = start(ExaminationDetailActivity.class,
                new Intent().putExtra("id", synced.getId()));
        assertEquals("Sarah Namuli", ((TextView) details.findViewById(R.id.txt_patient)).getText().toString());
        assertEquals("13.5", ((TextView) details.findViewById(R.id.txt_haemoglobin)).getText().toString());
        ImageView urine = details.findViewById(R.id.img_urine_protein);
        // getCreatedFromResId reports which drawable resource the ImageView was given, here the
        // one for protein present.
        assertEquals(R.drawable.ic_urine_protein_present, shadowOf(urine.getDrawable()).getCreatedFromResId());

        // A refresh that no longer holds the record keeps the one shown.
        ClinicalExamination.deleteAll(ClinicalExamination.class);
        // onDataRefreshed is called directly with the examination class, as a finished refresh
        // would call it, after every examination row was deleted.
        details.onDataRefreshed(ClinicalExamination.class);
        assertEquals("13.5", ((TextView) details.findViewById(R.id.txt_haemoglobin)).getText().toString());
    }

    @Test
    public void missingRecordsCloseTheirScreensWithAMessage() {
        // Patient 99 is never stored, so each entry screen should toast that the patient is
        // missing and finish itself.
        Intent nobody = new Intent().putExtra("patient_id", 99L);
        for (Class<? extends Activity> screen : java.util.Arrays.asList(
                NewA1cActivity.class, NewExaminationActivity.class, NewDiagnosisActivity.class)) {
            Activity activity = start(screen, nobody);
            assertEquals("Failed to find patient", lastToast());
            assertTrue(activity.isFinishing());
        }
        // Examination 5 does not exist locally, so the details screen closes the same way with its
        // own message.
        Activity details = start(ExaminationDetailActivity.class, new Intent().putExtra("id", 5L));
        assertEquals("Failed to find clinical examination", lastToast());
        assertTrue(details.isFinishing());
    }

    @Test
    public void diagnosisCheckListIsSavedAndSynced() throws Exception {
        // Fetches the diagnosis list from the stub server through the app's own API client and
        // saves each entry locally, since the checklist rows are built from stored diagnoses.
        for (Diagnosis d : APIClient.getClient(RuntimeEnvironment.getApplication()).create(APIInterface.class)
                .getDataItems().execute().body().diagnoses) {
            d.save();
        }
        NewDiagnosisActivity diagnosis = start(NewDiagnosisActivity.class, PATIENT_1);
        LinearLayout rows = diagnosis.findViewById(R.id.ln_diagnoses);
        assertEquals(4, rows.getChildCount());
        ImageView check3 = rows.getChildAt(2).findViewById(R.id.img_check);
        ImageView check1 = rows.getChildAt(0).findViewById(R.id.img_check);
        // Before any click the third row is checked and the first is not; clicking a row toggles
        // its check image, as the first row's change shows.
        assertEquals(R.drawable.button_check, shadowOf(check3.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.button_check_inactive, shadowOf(check1.getDrawable()).getCreatedFromResId());
        rows.getChildAt(0).performClick();
        rows.getChildAt(2).performClick();
        assertEquals(R.drawable.button_check, shadowOf(check1.getDrawable()).getCreatedFromResId());

        assertEquals("Diagnoses have been saved", submit(diagnosis));
        assertOpensPatient1(diagnosis);
        PatientDiagnosis saved = PatientDiagnosis.first(PatientDiagnosis.class);
        // The saved diagnoses are the ids of the checked rows joined by commas, and the same
        // string is copied to the patient's diagnosesIds before the sync runs.
        assertEquals("1,2", saved.diagnoses);
        assertTrue(startedNow("sync_diagnosis"));
        assertEquals("syncing", saved.syncStatus);
        assertEquals("1,2", Patient.findById(Patient.class, 1L).diagnosesIds);

        // Unlike A1c and examinations, the diagnosis job removes its queued PatientDiagnosis row
        // once the server's patient row holds the ids.
        runJob("sync_diagnosis");
        assertEquals("1,2", server.row("patients", 1).get("diagnoses_ids").getAsString());
        assertEquals(0, PatientDiagnosis.count(PatientDiagnosis.class));
    }
}
