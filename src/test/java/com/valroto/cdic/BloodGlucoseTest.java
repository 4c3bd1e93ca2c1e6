/*
 * Checks the blood glucose list, which loads a patient's readings from get_blood_glucoses page by
 * page and stores each page locally. It also covers offline and empty cases: a missing patient id,
 * stored readings shown while offline, and an error view when there is neither network nor stored
 * data. Rows are read by asking the adapter for a view, so each check goes through the row
 * layout's formatting.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.valroto.cdic.activities.BloodGlucoseListActivity;
import com.valroto.cdic.models.BloodGlucose;

import org.junit.Before;
import org.junit.Test;

/** Blood glucose list: get_blood_glucoses, paged, stored; offline and empty cases. */
public class BloodGlucoseTest extends CDiCTestCase {

    @Before
    public void logIn() throws Exception {
        login("nurse", "nurse123");
    }

    private static BloodGlucoseListActivity open(long patientId) {
        return start(BloodGlucoseListActivity.class, new Intent().putExtra("patient_id", patientId));
    }

    /**
     * Builds the row from the adapter without a recycled view and reads one of its text fields as
     * shown on screen.
     */
    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void readingsArePagedFromTheServerAndStored() {
        // Adds 55 readings for patient 1, with values from 5.0 to 10.4 and created times rising
        // with i. Together with patient 1's other readings on the server, the list totals 58.
        for (int i = 0; i < 55; i++) {
            JsonObject reading = new JsonObject();
            reading.addProperty("patient_id", 1);
            reading.addProperty("value", 5 + i / 10.0);
            reading.addProperty("type", "normal");
            reading.addProperty("created", 1720000000L + i);
            server.put("blood_glucoses", reading);
        }
        BloodGlucoseListActivity screen = open(1);
        ListView list = screen.findViewById(R.id.lst_blood_glucoses);
        waitFor(() -> list.getAdapter() != null);
        // The first page holds 25 rows with the newest first. Reading i = 54 has the largest
        // created time, and its value 5 + 54/10.0 shows as "10.4 mmol/L".
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("10.4 mmol/L", rowText(list, 0, R.id.txt_value));
        assertEquals("Normal", rowText(list, 0, R.id.txt_type));
        assertEquals(25, BloodGlucose.count(BloodGlucose.class));
        assertEquals("synced", BloodGlucose.findById(BloodGlucose.class, 58L).syncStatus);

        // Scroll events while page 2 is on its way ask for no other page, so page 3 follows it.
        for (int i = 0; i < 3; i++) shadowOf(list).getOnScrollListener().onScroll(list, 10, 15, 25);
        // Each pass selects the last row so the next page is asked for. The loop allows at most 10
        // passes to reach all 58 rows, which is pages of 25, 25 and 8.
        for (int i = 0; i < 10 && list.getAdapter().getCount() < 58; i++) {
            list.setSelection(list.getAdapter().getCount() - 1);
            waitFor(() -> true);
        }
        assertEquals(58, list.getAdapter().getCount());
        // Page 2 must have been asked for with this patient's id in the query.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("get_blood_glucoses")
                && r.query.contains("patient_id=1") && r.query.contains("page=2")));

        // Offline, a pull to refresh keeps the three pages shown and pages on after them locally.
        server.stop();
        // With the server stopped, the refresh is started by hand and waited on until the spinner
        // stops. A scroll that reaches the end of the 58 rows then leaves the count unchanged.
        SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh_layout);
        refresh.setRefreshing(true);
        screen.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        shadowOf(list).getOnScrollListener().onScroll(list, 40, 15, 58);
        assertEquals(58, list.getAdapter().getCount());
    }

    @Test
    public void emptyMissingAndOfflineCases() throws Exception {
        // Patient 2 has no readings, so the empty message shows.
        BloodGlucoseListActivity none = open(2);
        waitFor(() -> none.findViewById(R.id.rtl_empty_container).getVisibility() == View.VISIBLE);
        assertEquals("No blood glucose readings yet",
                ((TextView) none.findViewById(R.id.txt_empty_message)).getText().toString());

        // Patient id 0 closes the screen at once with a "Patient not found" toast.
        assertTrue(open(0).isFinishing());
        assertEquals("Patient not found", lastToast());

        // A stored reading for patient 3 is listed while the server is down. Its value 7.25 is
        // shown with two decimals.
        BloodGlucose cached = new BloodGlucose();
        cached.patientId = 3;
        cached.value = 7.25f;
        cached.created = 1700000000L;
        cached.save();
        server.stop();
        BloodGlucoseListActivity offline = open(3);
        ListView list = offline.findViewById(R.id.lst_blood_glucoses);
        Thread.sleep(500); // the refused connection fails on OkHttp's thread
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("7.25 mmol/L", rowText(list, 0, R.id.txt_value));

        // Patient 4 has neither network nor stored readings, so the error view shows in place of
        // the list.
        BloodGlucoseListActivity nothing = open(4);
        waitFor(() -> nothing.findViewById(R.id.rlt_error_container).getVisibility() == View.VISIBLE);
    }
}
