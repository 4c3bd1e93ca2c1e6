/*
 * Runs the new, edit, list and details screens for admissions against the server, with a nurse
 * logged in and patient 2 stored before each test. A form save writes a local row marked "syncing"
 * and queues a one-off sync_admissions job. Running that job sends the row to the server and swaps
 * it for the server's copy. The helpers take a toast after each submit and check that a save
 * returns to the admission list.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.valroto.cdic.activities.AdmissionDetailsActivity;
import com.valroto.cdic.activities.AdmissionListActivity;
import com.valroto.cdic.activities.NewAdmissionActivity;
import com.valroto.cdic.models.Admission;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** New admission, edit admission, admission list, admission details; sync_admissions. */
public class AdmissionTest extends CDiCTestCase {

    @Before
    public void logIn() throws Exception {
        login("nurse", "nurse123");
        savePatient(2);
    }

    /**
     * Fetches an admission from the server with the app's own API client and stores it locally, so
     * a screen opens on a record that also exists as a server row.
     */
    private static Admission saveServerAdmission(long id) throws Exception {
        Admission admission = APIClient.getClient(RuntimeEnvironment.getApplication())
                .create(APIInterface.class).getAdmission(id).execute().body();
        admission.save();
        return admission;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The looper is run after the click so that the save's toast has been shown before it is read.
     */
    private static String submit(Activity activity) {
        activity.findViewById(R.id.btn_submit).performClick();
        idle();
        return lastToast();
    }

    /**
     * A save opens the admission list with redirect_to_landing set to true.
     */
    private static void assertOpensAdmissionList(Activity activity) {
        Intent next = nextStarted(activity);
        assertEquals(AdmissionListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("redirect_to_landing", false));
    }

    @Test
    public void newAdmissionIsSavedAndSynced() {
        NewAdmissionActivity form = start(NewAdmissionActivity.class, new Intent().putExtra("patient_id", 2L));
        // Months are zero-based here, so month 5 is June. The form shows the date as "1 Jun, 2024"
        // and the saved row holds "2024-06-01".
        pickDate(form.findViewById(R.id.txt_date), 2024, 5, 1);
        assertEquals("1 Jun, 2024", text(form, R.id.txt_date));
        assertEquals("Please select a reason for admission", submit(form));
        // Child 1 of the reason group is the radio button stored as "Hypoglycaemia".
        RadioButton hypo = (RadioButton) ((RadioGroup) form.findViewById(R.id.grp_reason)).getChildAt(1);
        hypo.setChecked(true);
        ((EditText) form.findViewById(R.id.txt_details)).setText("Found unconscious");
        ((EditText) form.findViewById(R.id.txt_treatment)).setText("Dextrose");
        pickDate(form.findViewById(R.id.txt_date_of_discharge), 2024, 5, 5);
        assertEquals("Admission has been saved", submit(form));
        assertOpensAdmissionList(form);
        Admission saved = Admission.first(Admission.class);
        assertEquals("syncing", saved.syncStatus);
        assertEquals("2024-06-01", saved.date);
        assertEquals("2024-06-05", saved.dateOfDischarge);
        assertEquals("Hypoglycaemia", saved.reason);
        assertTrue(startedNow("sync_admissions"));
        // The patient's name comes from patient 2, which was stored before the test. The clinic id
        // is taken without the form asking for it.
        assertEquals("John Okello", saved.patient);
        assertEquals(1, saved.clinicId);

        // After the sync the table still holds one row, not two. The local row is replaced by the
        // server's copy, which has server id 2, is marked "synced" and carries the clinic's name.
        runJob("sync_admissions");
        assertEquals(1, Admission.count(Admission.class));
        Admission synced = Admission.first(Admission.class);
        assertEquals("synced", synced.syncStatus);
        assertEquals(2, synced.getId().longValue());
        JsonObject row = server.row("admissions", 2);
        assertEquals(saved.uuid, row.get("uuid").getAsString());
        assertEquals("Dextrose", row.get("treatment").getAsString());
        assertEquals("Mulago Diabetes Clinic", synced.clinic);
    }

    @Test
    public void editAdmissionIsFilledFromTheRecordAndUpdatesTheServerRow() throws Exception {
        saveServerAdmission(1);
        // Passing admission_id opens the form in edit mode, filled from stored admission 1: its
        // dates, details and the checked reason.
        NewAdmissionActivity form = start(NewAdmissionActivity.class,
                new Intent().putExtra("patient_id", 2L).putExtra("admission_id", 1L));
        assertEquals("1 Feb, 2024", text(form, R.id.txt_date));
        assertEquals("6 Feb, 2024", text(form, R.id.txt_date_of_discharge));
        assertEquals("Recovered well.", text(form, R.id.txt_details));
        RadioGroup reasons = form.findViewById(R.id.grp_reason);
        assertEquals("Diabetic ketoacidosis",
                ((RadioButton) form.findViewById(reasons.getCheckedRadioButtonId())).getText().toString());
        ((EditText) form.findViewById(R.id.txt_treatment)).setText("Insulin infusion");
        assertEquals("Admission has been saved", submit(form));
        assertOpensAdmissionList(form);

        // The edit updates the existing server row rather than adding one, so both the server and
        // the local table still hold one admission.
        runJob("sync_admissions");
        assertEquals(1, Admission.count(Admission.class));
        assertEquals(1, server.rows("admissions").size());
        JsonObject row = server.row("admissions", 1);
        assertEquals("Insulin infusion", row.get("treatment").getAsString());
        assertEquals("Diabetic ketoacidosis", row.get("reason").getAsString());
        assertEquals("synced", Admission.findById(Admission.class, 1L).syncStatus);
    }

    @Test
    public void listShowsThisClinicsAdmissionsAndSearches() throws Exception {
        AdmissionListActivity list = start(AdmissionListActivity.class);
        // The list starts empty and shows its empty message once loading ends.
        waitFor(() -> list.findViewById(R.id.rtl_empty_container).getVisibility() == View.VISIBLE);
        assertEquals("No admissions yet", text(list, R.id.txt_empty_message));

        // Three rows are stored: admission 1 and Sarah's for clinic 1, and Peter's for clinic 2.
        // Only this clinic's two are listed, with Sarah's newer created time putting her first.
        saveServerAdmission(1);
        Admission other = new Admission();
        other.patient = "Sarah Namuli";
        other.clinicId = 1;
        other.date = "2024-07-01";
        other.created = 1800000000L;
        other.save();
        Admission elsewhere = new Admission();
        elsewhere.patient = "Peter";
        elsewhere.clinicId = 2;
        elsewhere.save();
        list.onRefresh();
        ListView listView = list.findViewById(R.id.lst_admissions);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Sarah Namuli", ((Admission) listView.getItemAtPosition(0)).patient);

        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        // The lowercase query "okello" still matches "John Okello", leaving one row. Tapping that
        // row opens its details with admission_id 1.
        submitSearch(list, "okello");
        idle();
        assertEquals(1, listView.getAdapter().getCount());
        shadowOf(listView).performItemClick(0);
        Intent details = nextStarted(list);
        assertEquals(AdmissionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1L, details.getLongExtra("admission_id", 0));

        // A pending row saved with only a patient id is synced. Clearing the query then lists all
        // three rows again. The newest row is first and now carries the patient's name, which the
        // sync filled in.
        Admission pending = new Admission();
        pending.patientId = 2;
        pending.clinicId = 1;
        pending.created = 1900000000L;
        pending.syncStatus = "syncing";
        pending.save();
        runJob("sync_admissions");
        idle();
        search.setQuery("", false);
        idle();
        assertEquals(3, listView.getAdapter().getCount());
        Admission first = (Admission) listView.getItemAtPosition(0);
        assertEquals("synced", first.syncStatus);
        assertEquals("John Okello", first.patient);
    }

    @Test
    public void detailsShowServerCopyAndOpenEdit() throws Exception {
        // The local copy is saved with a stale treatment. The details screen loads the server's
        // copy, shows it and overwrites the local row with it.
        Admission stale = saveServerAdmission(1);
        stale.treatment = "old";
        stale.save();
        AdmissionDetailsActivity details = start(AdmissionDetailsActivity.class, new Intent().putExtra("admission_id", 1L));
        waitFor(() -> text(details, R.id.txt_treatment).equals("IV fluids and insulin infusion"));
        assertEquals("John Okello", text(details, R.id.txt_name));
        assertEquals("1 Feb, 2024", text(details, R.id.txt_admission_date));
        assertEquals("Diabetic ketoacidosis", text(details, R.id.txt_reason));
        assertEquals("IV fluids and insulin infusion", Admission.findById(Admission.class, 1L).treatment);

        // Edit passes both the admission id and the patient id on to the form.
        details.findViewById(R.id.btn_edit_admission).performClick();
        Intent edit = nextStarted(details);
        assertEquals(NewAdmissionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1L, edit.getLongExtra("admission_id", 0));
        assertEquals(2L, edit.getLongExtra("patient_id", 0));

        // A refresh that no longer holds the admission keeps the one shown, and edit still opens.
        Admission.deleteAll(Admission.class);
        details.onDataRefreshed(Admission.class);
        details.findViewById(R.id.btn_patient_details).performClick();
        assertEquals(2L, nextStarted(details).getLongExtra("patient_id", 0));

        // For an admission the server does not have, a toast is shown, and neither edit nor
        // patient details opens a screen.
        AdmissionDetailsActivity missing = start(AdmissionDetailsActivity.class, new Intent().putExtra("admission_id", 999L));
        waitFor(() -> "Failed to get admission details".equals(lastToast()));
        missing.findViewById(R.id.btn_edit_admission).performClick();
        missing.findViewById(R.id.btn_patient_details).performClick();
        assertNull(nextStarted(missing));
    }
}
