/*
 * Exercises the submission detail screen, editing drafts and server-backed submissions through
 * NewSubmissionActivity, and the sync_submissions job against the stub server. Form-filling
 * helpers come from NewSubmissionTest. Each flow logs in and runs refresh_data_items before
 * opening any form. Screens are reached by clicking and then starting the intent the previous
 * activity fired, so extras passed between screens are checked as a user would hit them. Status
 * moves from "draft" to "new" on submit and to "synced" after upload.
 */
package com.valroto.cdic;

import static com.valroto.cdic.NewSubmissionTest.choose;
import static com.valroto.cdic.NewSubmissionTest.input;
import static com.valroto.cdic.NewSubmissionTest.open;
import static com.valroto.cdic.NewSubmissionTest.other;
import static com.valroto.cdic.NewSubmissionTest.sectionVisibility;
import static com.valroto.cdic.NewSubmissionTest.submit;
import static com.valroto.cdic.NewSubmissionTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.evernote.android.job.Job;
import com.google.gson.JsonObject;
import com.valroto.cdic.activities.FormDetailActivity;
import com.valroto.cdic.activities.NewSubmissionActivity;
import com.valroto.cdic.activities.SubmissionDetailActivity;
import com.valroto.cdic.models.Submission;
import com.valroto.cdic.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Submission detail, editing a submission, sync_submissions. */
public class SubmissionTest extends CDiCTestCase {

    /** The detail screen's rows, label -> value. */
    private static Map<String, String> answers(Activity detail) {
        // Each child row of ln_responses is read as a label/value pair. A repeated label would
        // overwrite the earlier entry, so the map holds one entry per distinct label.
        LinearLayout rows = detail.findViewById(R.id.ln_responses);
        Map<String, String> out = new HashMap<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.put(((TextView) rows.getChildAt(i).findViewById(R.id.txt_label)).getText().toString(),
                    ((TextView) rows.getChildAt(i).findViewById(R.id.txt_value)).getText().toString());
        }
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens submission 1 of the server from form 2's detail, as a user does. */
    private SubmissionDetailActivity openServerSubmission() throws Exception {
        // Login and a data refresh must run before the form is opened. Form 2 is taken from
        // FormListTest's lookup by id.
        login("nurse", "nurse123");
        runJob("refresh_data_items");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormDetailActivity.class);
        intent.putExtra("form", FormListTest.formById(2));
        FormDetailActivity form = start(FormDetailActivity.class, intent);
        LinearLayout rows = form.findViewById(R.id.ln_submissions);
        // The form detail fills its submissions list asynchronously. The test waits for exactly
        // one row, the server's submission, before clicking it.
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        // The click only fires an intent, so the detail activity is started from that intent here.
        return start(SubmissionDetailActivity.class, nextStarted(form));
    }

    @Test
    public void detailShowsTheAnswersAndPatientAndOffersEdit() throws Exception {
        SubmissionDetailActivity detail = openServerSubmission();
        Map<String, String> expected = new HashMap<>();
        expected.put("Foot examined", "Both");
        expected.put("Ulcer present?", "No");
        expected.put("Monofilament score (0-10)", "9");
        expected.put("Examined by", "Esther Nurse");
        // The map must match exactly, so an extra or missing row fails, not only a wrong value.
        assertEquals(expected, answers(detail));
        assertEquals("Sarah Namuli", text(detail, R.id.txt_name));
        assertEquals("+256772000001", text(detail, R.id.txt_phone));

        // Edit must pass both the submission and its patient as id 1. A missing extra would read
        // as the default 0 and fail.
        detail.findViewById(R.id.btn_edit).performClick();
        Intent edit = nextStarted(detail);
        assertEquals(NewSubmissionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1L, edit.getLongExtra("submission_id", 0));
        assertEquals(1L, edit.getLongExtra("patient_id", 0));
    }

    @Test
    public void detailOfALocalSubmissionUsesFieldLabelsAndRecordNames() throws Exception {
        login("nurse", "nurse123");
        runJob("refresh_data_items");
        NewSubmissionActivity form = open(1, 1);
        type(form, "name", "Sarah Namuli");
        form.findViewById(R.id.btn_save_draft).performClick();
        // This draft is the only Submission saved so far, so first() returns it.
        Submission draft = Submission.first(Submission.class);
        assertEquals("draft", draft.status);

        Intent detail = nextStarted(form);
        Map<String, String> shown = answers(start(SubmissionDetailActivity.class, detail));
        // Rows are keyed by the fields' labels, not their keys. Education level and Gender show
        // record names, and the unanswered consent question shows an empty string.
        assertEquals("Sarah Namuli", shown.get("Full name"));
        assertEquals("Secondary", shown.get("Education level"));
        assertEquals("Female", shown.get("Gender"));
        assertEquals("", shown.get("Does the participant consent to screening?"));

        // A record field left blank is shown blank.
        draft.content = new JSONObject(draft.content).put("education_id", "").toString();
        draft.save();
        assertEquals("", answers(start(SubmissionDetailActivity.class, detail)).get("Education level"));
    }

    @Test
    public void editingADraftKeepsItsAnswersAndSubmitsIt() throws Exception {
        login("nurse", "nurse123");
        runJob("refresh_data_items");
        NewSubmissionActivity form = open(1, 3);
        type(form, "name", "Aisha N.");
        choose(form, "consent", 0);
        ((CheckBox) ((LinearLayout) input(form, "symptoms")).getChildAt(2)).performClick();
        // Choosing option index 3 for tobacco shows its other-text field, which is then filled
        // with "Shisha".
        choose(form, "tobacco", 3);
        other(form, "tobacco").setText("Shisha");
        ((Spinner) input(form, "education_id")).setSelection(3);
        form.findViewById(R.id.btn_save_draft).performClick();
        // The draft's id is kept so the test can show that submit updates this row instead of
        // adding one.
        long id = Submission.first(Submission.class).getId();
        SubmissionDetailActivity detail = start(SubmissionDetailActivity.class, nextStarted(form));
        detail.findViewById(R.id.btn_edit).performClick();

        NewSubmissionActivity edit = start(NewSubmissionActivity.class, nextStarted(detail));
        assertEquals("Aisha N.", ((EditText) input(edit, "name")).getText().toString());
        assertTrue(((RadioButton) ((RadioGroup) input(edit, "consent")).getChildAt(0)).isChecked());
        // Reopening must restore derived UI state too: the blood_glucose section is visible, and
        // the tobacco other-text field is shown with its text.
        assertEquals(View.VISIBLE, sectionVisibility(edit, "blood_glucose"));
        assertTrue(((CheckBox) ((LinearLayout) input(edit, "symptoms")).getChildAt(2)).isChecked());
        assertTrue(((RadioButton) ((RadioGroup) input(edit, "tobacco")).getChildAt(3)).isChecked());
        assertEquals(View.VISIBLE, other(edit, "tobacco").getVisibility());
        assertEquals("Shisha", other(edit, "tobacco").getText().toString());
        assertEquals(3, ((Spinner) input(edit, "education_id")).getSelectedItemPosition());
        type(edit, "blood_glucose", "8.4");
        submit(edit);

        assertEquals("Form has been saved", lastToast());
        // A count of 1 means the submitted edit replaced the draft, and its status went from
        // "draft" to "new".
        assertEquals(1, Submission.count(Submission.class));
        Submission s = Submission.findById(Submission.class, id);
        assertEquals("new", s.status);
        JSONObject c = new JSONObject(s.content);
        assertEquals("8.4", c.getString("blood_glucose"));
        // The other option is stored as the option label with the typed text in brackets: "Other
        // (Shisha)".
        assertEquals("Other (Shisha)", c.getString("tobacco"));
        assertEquals("4", c.getString("education_id"));
    }

    @Test
    public void editingASyncedSubmissionUploadsItOverTheServerRow() throws Exception {
        SubmissionDetailActivity detail = openServerSubmission();
        detail.findViewById(R.id.btn_edit).performClick();
        NewSubmissionActivity edit = start(NewSubmissionActivity.class, nextStarted(detail));
        // Spinner position 2 and ulcer choice index 1 match the server answers "Both" and "No"
        // shown on the detail screen.
        assertEquals(2, ((Spinner) input(edit, "foot")).getSelectedItemPosition());
        assertTrue(((RadioButton) ((RadioGroup) input(edit, "ulcer")).getChildAt(1)).isChecked());
        assertEquals("9", ((EditText) input(edit, "monofilament_score")).getText().toString());
        type(edit, "examiner", "Grace Nurse");
        submit(edit);
        // The edited copy keeps local id 1 and is marked "new" so the job will upload it.
        assertEquals("new", Submission.findById(Submission.class, 1L).status);

        runJob("sync_submissions");
        // The server still holds a single submissions row afterwards, so the upload overwrote row
        // 1 instead of inserting.
        assertEquals(1, server.rows("submissions").size());
        assertTrue(server.row("submissions", 1).get("content").getAsString().contains("Grace Nurse"));
        Submission synced = Submission.findById(Submission.class, 1L);
        assertEquals("synced", synced.status);
        // The local row is refreshed from the server copy and now holds the new examiner.
        assertEquals("Grace Nurse", synced.getValueByKey("examiner"));
    }

    @Test
    public void syncUploadsNewSubmissionsOnlyAndStoresTheServerCopies() throws Exception {
        login("nurse", "nurse123");
        runJob("refresh_data_items");
        NewSubmissionActivity draft = open(2, 2);
        // This draft stays local. The sync below must skip it.
        draft.findViewById(R.id.btn_save_draft).performClick();
        NewSubmissionActivity done = open(2, 2);
        ((Spinner) input(done, "foot")).setSelection(1);
        choose(done, "ulcer", 0);
        type(done, "monofilament_score", "4");
        type(done, "examiner", "Esther Nurse");
        submit(done);
        // Earlier requests are cleared so only the job's calls are counted.
        server.clearRequests();

        runJob("sync_submissions");
        // Only requests whose path ends in sync_submissions count as uploads. Exactly one is
        // expected.
        List<StubServer.Received> uploads = server.requests().stream()
                .filter(r -> r.path.endsWith("sync_submissions")).collect(Collectors.toList());
        assertEquals(1, uploads.size());
        // The content travels as a JSON string inside the JSON body, so its quotes arrive escaped:
        // \"monofilament_score\":\"4\".
        assertTrue(uploads.get(0).body.contains("\\\"monofilament_score\\\":\\\"4\\\""));
        // The server gives the new row id 2 and sets its title to the patient's name.
        JsonObject row = server.row("submissions", 2);
        assertEquals(2, row.get("patient_id").getAsLong());
        assertEquals("John Okello", row.get("title").getAsString());

        // The local copy is stored under the server's id 2 with the server's uuid. Spinner
        // position 1 reads back as "Right".
        Submission stored = Submission.findById(Submission.class, 2L);
        assertEquals("synced", stored.status);
        assertEquals(row.get("uuid").getAsString(), stored.uuid);
        assertEquals("Right", stored.getValueByKey("foot"));
        // Two local rows remain: the synced submission and the untouched draft.
        assertEquals(2, Submission.count(Submission.class));
        assertEquals(1, Submission.find(Submission.class, "STATUS = ?", "draft").size());
    }

    @Test
    public void syncFailureKeepsTheSubmissionNewAndCountsTheAttempt() throws Exception {
        login("nurse", "nurse123");
        Submission s = new Submission();
        // An explicit id lets the row be found again after the failed job.
        s.setId(2147482700L);
        s.formId = 2;
        s.status = "new";
        s.content = "{\"examiner\":\"x\"}";
        s.uuid = "test-uuid";
        s.save();
        // With the stub server stopped, the upload fails. The job returns FAILURE, the submission
        // stays "new", and attempts reaches 1.
        server.stop();

        assertEquals(Job.Result.FAILURE, runJob("sync_submissions"));
        Submission kept = Submission.findById(Submission.class, 2147482700L);
        assertEquals("new", kept.status);
        assertEquals(1, kept.attempts);
    }
}
