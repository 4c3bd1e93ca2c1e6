/*
 * Covers the visit list and visit details screens as the nurse. The visit helper stores a Visit
 * with a chosen id, clinic, patient name, reference number and created time, so each test controls
 * the order of the rows and which clinic they belong to. The list test pages through this clinic's
 * visits, filters them by name and by reference, checks row reuse in VisitAdapter and opens
 * details. The details tests compare the local copy with the copy served by get_visit, the dial
 * actions, and how the patient button behaves when a fetch fails.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.valroto.cdic.activities.PatientDetailsActivity;
import com.valroto.cdic.activities.VisitDetailsActivity;
import com.valroto.cdic.activities.VisitListActivity;
import com.valroto.cdic.adapters.VisitAdapter;
import com.valroto.cdic.models.Visit;

import org.junit.Before;
import org.junit.Test;

/** Visit list (paged, search) and visit details (get_visit, dial). */
public class VisitScreensTest extends CDiCTestCase {

    @Before
    public void logIn() throws Exception {
        login("nurse", "nurse123");
    }

    /**
     * visitDate is fixed. created decides the order, and the list test expects the newest visit
     * first.
     */
    private static Visit visit(long id, int clinicId, String name, String refNo, long created) {
        Visit v = new Visit();
        v.setId(id);
        v.clinicId = clinicId;
        v.patient = name;
        v.patientRefNo = refNo;
        v.visitDate = "2024-06-01";
        v.created = created;
        v.save();
        return v;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listPagesThisClinicsVisitsAndSearches() {
        // Thirty visits in clinic 1 and one in clinic 2. The first page shows 25, newest first, so
        // Patient 30 is at the top, and the clinic 2 row is never listed.
        for (int i = 1; i <= 30; i++) visit(i, 1, "Patient " + i, "REF-" + i, 1000 + i);
        visit(31, 2, "Other Clinic", "REF-31", 5000);
        VisitListActivity list = start(VisitListActivity.class);
        ListView listView = list.findViewById(R.id.lst_visits);
        waitFor(() -> listView.getAdapter() != null);
        assertEquals(25, listView.getAdapter().getCount());
        assertEquals("Patient 30", ((Visit) listView.getItemAtPosition(0)).patient);

        // Scrolling to row 24, the last of page 1, loads the other 5 rows, for 30 in all.
        listView.setSelection(24); // one scroll to the end brings page 2
        shadowOf(listView).populateItems();
        idle();
        assertEquals(30, listView.getAdapter().getCount());

        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("patient", false); // a search rebuilds page 1; scrolling it loads page 2
        assertEquals(25, listView.getAdapter().getCount());
        listView.setSelection(24);
        shadowOf(listView).populateItems();
        idle();
        assertEquals(30, listView.getAdapter().getCount());
        // Submitting REF-7 matches one row, because no reference here runs to REF-70.
        submitSearch(list, "REF-7");
        assertEquals(1, listView.getAdapter().getCount());
        // "patient 2" matches Patient 2 and Patient 20 to 29, which makes 11 rows. "Other" matches
        // only the clinic 2 visit, which is left out, so the empty message shows.
        search.setQuery("patient 2", false);
        assertEquals(11, listView.getAdapter().getCount());
        search.setQuery("Other", false);
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals("No visits yet", text(list.getWindow().getDecorView(), R.id.txt_empty_message));

        // A row reused from a syncing visit for one that is not hides the sync icon.
        Visit syncing = visit(40, 1, "Syncing", "REF-40", 1);
        syncing.syncStatus = "syncing";
        VisitAdapter rows = new VisitAdapter(list, R.layout.visit_item, java.util.Arrays.asList(syncing, visit(41, 1, "Synced", "REF-41", 1)));
        // The row built for position 0 is handed back as convertView when building position 1.
        View row = rows.getView(1, rows.getView(0, null, listView), listView);
        assertEquals(View.GONE, row.findViewById(R.id.img_sync).getVisibility());

        // REF-12 leaves visit 12 as the only row, so clicking position 0 opens details with
        // visit_id 12.
        search.setQuery("REF-12", false);
        shadowOf(listView).performItemClick(0);
        Intent details = nextStarted(list);
        assertEquals(VisitDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(12L, details.getLongExtra("visit_id", 0));
    }

    @Test
    public void detailsShowLocalCopyThenServerCopyAndDial() {
        Visit stale = visit(1, 1, "Sarah Namuli", "CDIC-0001", 1);
        stale.weight = 10;
        stale.save();
        VisitDetailsActivity details = start(VisitDetailsActivity.class, new Intent().putExtra("visit_id", 1L));
        View root = details.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.txt_weight).equals("66.0 kg"));
        assertEquals("Sarah Namuli", text(root, R.id.txt_name));
        assertEquals("Mulago Diabetes Clinic", text(root, R.id.txt_clinic));
        assertEquals("Routine Review", text(root, R.id.txt_reason));
        assertEquals("22", text(root, R.id.txt_total_dosage));
        assertEquals(66f, Visit.findById(Visit.class, 1L).weight, 0);

        root.findViewById(R.id.ln_phone).performClick();
        Intent dial = nextStarted(details);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+256772000001", dial.getData().toString());
        // A click on the alternate phone row is expected to start nothing for this visit.
        root.findViewById(R.id.ln_alt_phone).performClick();
        assertNull(nextStarted(details));
        root.findViewById(R.id.btn_patient_details).performClick();
        Intent patient = nextStarted(details);
        assertEquals(PatientDetailsActivity.class.getName(), patient.getComponent().getClassName());
        assertEquals(1L, patient.getLongExtra("patient_id", 0));
    }

    @Test
    public void failedFetchWarnsOnlyWhenNothingIsShown() {
        VisitDetailsActivity missing = start(VisitDetailsActivity.class, new Intent().putExtra("visit_id", 999L));
        waitFor(() -> lastToast() != null);
        assertEquals("Failed to get visit details", lastToast());
        missing.findViewById(R.id.btn_patient_details).performClick();
        assertNull(nextStarted(missing));

        // Clears earlier toasts so the null check below sees only toasts from the second screen.
        org.robolectric.shadows.ShadowToast.reset();
        visit(998, 1, "Cached", "X", 1);
        VisitDetailsActivity cached = start(VisitDetailsActivity.class, new Intent().putExtra("visit_id", 998L));
        waitFor(() -> server.requests().stream().filter(r -> r.path.endsWith("get_visit/998")).count() > 0);
        idle();
        assertNull(lastToast());
        assertEquals("Cached", text(cached.getWindow().getDecorView(), R.id.txt_name));

        // A refresh that no longer holds the visit keeps the one shown.
        Visit.deleteAll(Visit.class);
        // onDataRefreshed is called after the table has been emptied; the screen keeps its visit,
        // so the patient button still opens patient details.
        cached.onDataRefreshed(Visit.class);
        cached.findViewById(R.id.btn_patient_details).performClick();
        assertEquals(PatientDetailsActivity.class.getName(), nextStarted(cached).getComponent().getClassName());
    }
}
