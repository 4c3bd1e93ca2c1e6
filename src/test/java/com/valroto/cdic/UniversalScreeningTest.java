/*
 * Covers the universal screening flow as the screener account: filling in and submitting the form,
 * its validation messages and the contact fields driven by glucose, the list screen that loads and
 * searches screenings from the server, the detail screen, and the sync_universal_screenings
 * upload. The static helpers take the activity as an argument because some tests drive two screens
 * at once, such as a list and the detail it opens. list waits until the adapter holds an exact
 * count, because loading happens in the background. After the job runs, stored rows are compared
 * with the server's universal_screenings table.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.UniversalScreeningActivity;
import com.valroto.cdic.activities.UniversalScreeningDetailActivity;
import com.valroto.cdic.activities.UniversalScreeningListActivity;
import com.valroto.cdic.models.UniversalScreening;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/** New screening, screening list screen, screening details, sync_universal_screenings. */
public class UniversalScreeningTest extends CDiCTestCase {

    private static void check(android.app.Activity a, int id) {
        ((RadioButton) a.findViewById(id)).setChecked(true);
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * There is no idle step here, because the tests expect the toast to be shown as soon as the
     * click returns.
     */
    private String submit(UniversalScreeningActivity form) {
        form.findViewById(R.id.btn_submit).performClick();
        return lastToast();
    }

    /**
     * Waits until an adapter is attached and reports exactly count rows, so a list that is still
     * loading a later page cannot pass early. Returns the ListView for clicks and further waits.
     */
    private ListView list(UniversalScreeningListActivity activity, int count) {
        ListView listView = activity.findViewById(R.id.lst_universal_screenings);
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == count);
        return listView;
    }

    /**
     * Saves a screening with a high glucose reading and contact details, then checks the stored
     * answers, the current user and clinic ids, the move to the list screen and the remembered
     * district. Finally it runs the job and matches the last uploaded row with the saved one.
     */
    @Test
    public void newScreeningIsSavedAndSynced() throws Exception {
        login("screener", "screener123");
        UniversalScreeningActivity form = start(UniversalScreeningActivity.class);
        check(form, R.id.rd_age_40_59);
        check(form, R.id.rd_district_wakiso);
        check(form, R.id.rd_malaria_yes);
        check(form, R.id.rd_ate_yes);
        type(form, R.id.txt_blood_glucose, "12.4");
        // A reading of 12.4 after eating is above the 11.1 that the validation test shows still
        // hides these fields, so they appear.
        assertEquals(View.VISIBLE, form.findViewById(R.id.ln_contact_fields).getVisibility());
        type(form, R.id.txt_name, "Peter Okello");
        type(form, R.id.txt_phone, "+256700000123");

        assertEquals("Universal screening has been saved", submit(form));
        // The first local screening is expected at id Integer.MAX_VALUE, marked syncing until the
        // job runs.
        UniversalScreening saved = UniversalScreening.findById(UniversalScreening.class, (long) Integer.MAX_VALUE);
        assertEquals("syncing", saved.syncStatus);
        assertEquals("40-59", saved.ageGroup);
        assertEquals("Yes", saved.malariaRdt);
        assertEquals(3L, saved.userId);
        assertEquals(1L, saved.clinicId);
        Intent intent = nextStarted(form);
        assertEquals(UniversalScreeningListActivity.class.getName(), intent.getComponent().getClassName());
        // The chosen district is kept in prefs under last_universal_screening_district and is
        // preselected on the next new form.
        assertEquals("Wakiso", Prefs.getString("last_universal_screening_district", null));
        assertTrue(((RadioButton) start(UniversalScreeningActivity.class).findViewById(R.id.rd_district_wakiso)).isChecked());

        runJob("sync_universal_screenings");

        List<JsonObject> rows = server.rows("universal_screenings");
        // The last server row is taken as this upload. Its server id is then looked up locally,
        // and the count check confirms that only one local screening remains after the sync.
        JsonObject uploaded = rows.get(rows.size() - 1);
        assertEquals(saved.uuid, uploaded.get("uuid").getAsString());
        assertEquals("Peter Okello", uploaded.get("name").getAsString());
        assertEquals(12.4, uploaded.get("blood_glucose").getAsDouble(), 0.001);
        UniversalScreening synced = UniversalScreening.findById(UniversalScreening.class, uploaded.get("id").getAsLong());
        assertEquals("synced", synced.syncStatus);
        assertEquals(saved.uuid, synced.uuid);
        assertEquals(1, UniversalScreening.count(UniversalScreening.class));
    }

    /**
     * Messages appear in this order: age group, district, malaria RDT, ate in last 8 hours, blood
     * glucose, then name and phone when the contact fields are shown. The fields show after eating
     * from 11.2 upward (11.1 hides them) and when fasting from 7.1 upward (7.0 hides them).
     */
    @Test
    public void validationMessagesAndContactFieldsByGlucoseLevel() throws Exception {
        login("screener", "screener123");
        UniversalScreeningActivity form = start(UniversalScreeningActivity.class);
        View contact = form.findViewById(R.id.ln_contact_fields);
        assertEquals("Please select age group", submit(form));
        check(form, R.id.rd_age_18_39);
        assertEquals("Please select district", submit(form));
        check(form, R.id.rd_district_gulu);
        assertEquals("Please select Malaria RDT result", submit(form));
        check(form, R.id.rd_malaria_no);
        assertEquals("Please select whether patient ate in last 8 hours", submit(form));
        check(form, R.id.rd_ate_yes);
        assertEquals("Please enter blood glucose", submit(form));

        type(form, R.id.txt_blood_glucose, "11.1");
        assertEquals(View.GONE, contact.getVisibility());
        type(form, R.id.txt_blood_glucose, "11.2");
        assertEquals(View.VISIBLE, contact.getVisibility());
        assertEquals("Please enter name", submit(form));
        type(form, R.id.txt_name, "Grace");
        assertEquals("Please enter phone number", submit(form));
        assertEquals(0, UniversalScreening.count(UniversalScreening.class));

        // 7.0 is typed while ate-yes is still checked; switching to ate-no checks the fields
        // again, and 7.0 when fasting still hides them.
        type(form, R.id.txt_blood_glucose, "7.0");
        check(form, R.id.rd_ate_no);
        assertEquals(View.GONE, contact.getVisibility());
        type(form, R.id.txt_blood_glucose, "7.1");
        assertEquals(View.VISIBLE, contact.getVisibility());

        // Contact details typed while the fields are hidden are not stored.
        type(form, R.id.txt_blood_glucose, "5.5");
        assertEquals(View.GONE, contact.getVisibility());
        // Grace was typed while the fields were shown at 11.2. At 5.5 when fasting they are
        // hidden, so the saved name is null while the malaria and district answers are kept.
        assertEquals("Universal screening has been saved", submit(form));
        UniversalScreening saved = UniversalScreening.first(UniversalScreening.class);
        assertNull(saved.name);
        assertEquals("No", saved.malariaRdt);
        assertEquals("Gulu", saved.district);
    }

    /**
     * The thirty rows added here plus the two the server already serves (the details test lists 2
     * with none added) give 32 rows.
     */
    @Test
    public void listScreenPagesSearchesAndOpensDetails() throws Exception {
        login("screener", "screener123");
        for (int i = 1; i <= 30; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("name", "Screened " + i);
            row.addProperty("blood_glucose", 5.0);
            row.addProperty("user_id", 3);
            row.addProperty("clinic_id", 1);
            row.addProperty("uuid", UUID.randomUUID().toString());
            row.addProperty("created", 1713500000L + i);
            row.addProperty("sync_status", "synced");
            server.put("universal_screenings", row);
        }
        UniversalScreeningListActivity activity = start(UniversalScreeningListActivity.class);
        ListView listView = list(activity, 32);

        assertTrue(activity.getTitle().toString().startsWith("Universal Screenings - v"));
        // The 32 rows take exactly two get_universal_screenings requests, and all 32 are also
        // stored locally.
        assertEquals(2, server.requests().stream().filter(r -> r.path.endsWith("get_universal_screenings")).count());
        assertEquals(32, UniversalScreening.count(UniversalScreening.class));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Submitting AUMA narrows the list to one row, and clicking it opens details with
        // screening_id 1. A phone query set without submitting then puts screening 2 first.
        submitSearch(activity, "AUMA");
        waitFor(() -> listView.getAdapter().getCount() == 1);
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        Intent intent = nextStarted(activity);
        assertEquals(UniversalScreeningDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("screening_id", 0));
        search.setQuery("+256781000002", false);
        waitFor(() -> ((UniversalScreening) listView.getAdapter().getItem(0)).getId() == 2L);
    }

    /**
     * With the server stopped and nothing stored, the error container appears and the progress
     * view is hidden.
     */
    @Test
    public void listScreenShowsErrorWhenOfflineWithNothingStored() throws Exception {
        login("screener", "screener123");
        server.stop();
        UniversalScreeningListActivity activity = start(UniversalScreeningListActivity.class);
        View error = activity.findViewById(R.id.rlt_error_container);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.prog).getVisibility());
    }

    /**
     * Opens the first of the two served screenings. The title starts with the glucose reading and
     * the RDT result. A missing name shows a dash while the contact row stays visible.
     */
    @Test
    public void detailsShowTheStoredScreening() throws Exception {
        login("screener", "screener123");
        UniversalScreeningListActivity activity = start(UniversalScreeningListActivity.class);
        ListView listView = list(activity, 2);
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        UniversalScreeningDetailActivity detail = start(UniversalScreeningDetailActivity.class, nextStarted(activity));

        assertTrue(detail.getTitle().toString().startsWith("BG 11.5 | RDT positive"));
        assertEquals("45-54", text(detail, R.id.txt_age_group));
        assertEquals("Kampala", text(detail, R.id.txt_district));
        assertEquals("positive", text(detail, R.id.txt_malaria_rdt));
        assertEquals("No", text(detail, R.id.txt_ate_last_8_hours));
        assertEquals("11.5", text(detail, R.id.txt_blood_glucose));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.row_contact).getVisibility());
        assertEquals("—", text(detail, R.id.txt_name));
        assertEquals("+256781000002", text(detail, R.id.txt_phone));
        assertEquals("Synced", text(detail, R.id.txt_sync_status));

        // An id with no stored screening shows a toast and finishes the screen.
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), UniversalScreeningDetailActivity.class);
        UniversalScreeningDetailActivity none = start(UniversalScreeningDetailActivity.class, missing.putExtra("screening_id", 99L));
        assertEquals("Failed to find screening", lastToast());
        assertTrue(none.isFinishing());
    }
}
