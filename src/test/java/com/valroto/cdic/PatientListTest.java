/*
 * Robolectric tests for PatientListActivity, run after a nurse login, that seed patients through
 * the static patient helper and then check the list adapter's count, a row's data or the intent a
 * row tap starts. The first test drives one activity through paging, pull to refresh, search, row
 * reuse and the empty state in that order, so each step relies on what earlier steps left in the
 * store and on screen. The second test starts a fresh activity for each picker_mode from 1 to 6
 * and matches the started activity against the targets array by index.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.evernote.android.job.JobManager;
import com.valroto.cdic.activities.ClinicalNotesActivity;
import com.valroto.cdic.activities.NewA1cActivity;
import com.valroto.cdic.activities.NewAdmissionActivity;
import com.valroto.cdic.activities.NewExaminationActivity;
import com.valroto.cdic.activities.NewSubmissionActivity;
import com.valroto.cdic.activities.PatientDetailsActivity;
import com.valroto.cdic.activities.PatientListActivity;
import com.valroto.cdic.activities.TriageActivity;
import com.valroto.cdic.adapters.PatientAdapter;
import com.valroto.cdic.models.Form;
import com.valroto.cdic.models.Patient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The clinic's patients, paged, searched, refreshed; a tap opens details or the picked form. */
public class PatientListTest extends CDiCTestCase {

    @Before
    public void logIn() throws Exception {
        login("nurse", "nurse123");
    }

    /**
     * Saves and returns an "active" patient with the given name, ref no and clinic;
     * PatientScreensTest also calls it, which is why it is package-private and static.
     */
    static Patient patient(String name, String refNo, int clinicId) {
        Patient p = new Patient();
        p.name = name;
        p.refNo = refNo;
        p.clinicId = clinicId;
        p.status = "active";
        p.save();
        return p;
    }

    private static ListView list(PatientListActivity activity) {
        return activity.findViewById(R.id.lst_patients);
    }

    private static SearchView searchView(PatientListActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search box has no view id of its own: it is the action view of the toolbar menu's
        // action_search item.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    @Test
    public void listsClinicPatientsByPageSearchesRefreshesAndOpensDetails() {
        // The %02d padding makes alphabetical order match numeric order ("Patient 09" before
        // "Patient 10"), which the position checks below rely on.
        for (int i = 0; i < 30; i++) patient(String.format("Patient %02d", i), "CDIC-1" + i, 1);
        patient("Zed Other", "GRDC-9", 2);
        PatientListActivity activity = start(PatientListActivity.class);
        ListView listView = list(activity);
        // Only 25 of clinic 1's 30 patients are on the first page, and starting the screen has
        // also queued a sync_patients job.
        assertEquals(25, listView.getAdapter().getCount());
        assertFalse(JobManager.instance().getAllJobRequestsForTag("sync_patients").isEmpty());

        // Scrolling near the end loads page 2: the clinic's last five, not the other clinic's.
        shadowOf(listView).getOnScrollListener().onScroll(listView, 10, 15, 25);
        // The scroll arguments put the last visible row at 10 + 15 = 25, the adapter's total, so
        // the next page is appended and the count becomes 25 + 5 = 30.
        assertEquals(30, listView.getAdapter().getCount());
        assertEquals("Patient 29", ((Patient) listView.getItemAtPosition(29)).name);

        // Pull to refresh re-reads page 1 from the store.
        patient("Aaron New", "CDIC-200", 1);
        activity.onRefresh();
        assertEquals(25, listView.getAdapter().getCount());
        // "Aaron New" sorts before every "Patient NN", so it can only be row 0 if page 1 was read
        // again from the store.
        assertEquals("Aaron New", ((Patient) listView.getItemAtPosition(0)).name);
        // Scrolling the refreshed list loads its page 2 again.
        shadowOf(listView).getOnScrollListener().onScroll(listView, 10, 15, 25);
        // Clinic 1 now has 31 patients, so page 2 adds 6 rows to the 25.
        assertEquals(31, listView.getAdapter().getCount());

        // Search by ref no and by name.
        searchView(activity).setQuery("GRDC-9", false);
        // Typing alone filters, since setQuery is called without submitting; the ref-no search
        // finds the clinic 2 patient that the paged list never showed.
        assertEquals(1, listView.getAdapter().getCount());
        // The lower-case query still finds "Patient 07", so name matching ignores case.
        submitSearch(activity, "patient 07");
        assertEquals(1, listView.getAdapter().getCount());
        Patient found = (Patient) listView.getItemAtPosition(0);
        assertEquals("Patient 07", found.name);

        listView.performItemClick(null, 0, 0);
        Intent details = nextStarted(activity);
        assertEquals(PatientDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The detail screen gets the tapped patient's database id as the long extra patient_id.
        assertEquals((long) found.getId(), details.getLongExtra("patient_id", 0));

        // A row reused from a syncing patient for one that is not loses the accent colour.
        Patient syncing = patient("Syncing", "CDIC-301", 1);
        // syncStatus is changed after save and not saved again, so only this in-memory object
        // handed to the adapter is marked syncing.
        syncing.syncStatus = "syncing";
        PatientAdapter rows = new PatientAdapter(activity, R.layout.patient_item, java.util.Arrays.asList(syncing, found));
        // Position 1's row is built by reusing the view made for position 0, so the adapter must
        // reset the colour the syncing row set.
        View row = rows.getView(1, rows.getView(0, null, listView), listView);
        assertEquals(activity.getColor(R.color.text_color_dark), ((TextView) row.findViewById(R.id.txt_name)).getCurrentTextColor());

        // A search that matches nothing shows the empty message.
        searchView(activity).setQuery("nobody", false);
        // "nobody" matches no name or ref no, so the empty container replaces the refresh layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rtl_empty_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.refresh_layout).getVisibility());
    }

    @Test
    public void pickerModesOpenTheirFormForThePatient() {
        // The only saved patient, so row 0 is this patient in each of the six modes.
        Patient p = patient("Sarah Namuli", "CDIC-0001", 1);
        Form form = new Form();
        form.title = "Survey";
        // targets[mode - 1] is the screen each picker_mode must open, e.g. mode 1 opens
        // TriageActivity and mode 6 opens ClinicalNotesActivity.
        Class<?>[] targets = {TriageActivity.class, NewA1cActivity.class, NewExaminationActivity.class,
                NewSubmissionActivity.class, NewAdmissionActivity.class, ClinicalNotesActivity.class};
        for (int mode = 1; mode <= 6; mode++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientListActivity.class)
                    .putExtra("picker_mode", mode).putExtra("form", form);
            PatientListActivity activity = start(PatientListActivity.class, intent);
            // In picker mode the title starts with "Select Patient" and the new-patient button is
            // hidden.
            assertTrue(activity.getTitle().toString().startsWith("Select Patient"));
            assertEquals(View.GONE, activity.findViewById(R.id.btn_new_patient).getVisibility());

            list(activity).performItemClick(null, 0, 0);
            Intent next = nextStarted(activity);
            assertEquals(targets[mode - 1].getName(), next.getComponent().getClassName());
            assertEquals((long) p.getId(), next.getLongExtra("patient_id", 0));
            // Only mode 4, NewSubmissionActivity, receives the form passed in to the picker.
            assertEquals(mode == 4, next.hasExtra("form"));
        }
    }
}
