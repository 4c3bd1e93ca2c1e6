/*
 * Tests of the refresh_data_items job against the test server: a first run that stores every
 * record type, later runs that fetch only changes and are throttled by data_last_fetched, the full
 * patient download on the first scheduled run, screeners fetching nothing, and a failure reaching
 * the current screen. runJob from CDiCTestCase runs the job; stored counts are compared with
 * server.rows, and the sent requests are read from server.requests(). The dashboard helper grants
 * permissions and starts DashboardActivity, so the job runs while that screen is the current one.
 * Prefs values data_last_synced and data_last_fetched carry the sync state between runs.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.DashboardActivity;
import com.valroto.cdic.models.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The refresh_data_items job downloads and stores every kind of record; a failure reaches the current screen. */
public class RefreshDataTest extends CDiCTestCase {

    private static DashboardActivity dashboard() {
        // Storage, package-install and notification permissions are granted before the dashboard
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.POST_NOTIFICATIONS);
        return start(DashboardActivity.class);
    }

    private List<String> queries(String path) {
        // Returns, in request order, the query strings of the recorded requests whose path ends
        // with the given suffix.
        return server.requests().stream().filter(r -> r.path.endsWith(path)).map(r -> r.query).collect(Collectors.toList());
    }

    @Test
    public void refreshStoresEverythingAndUpdatesTheDashboard() throws Exception {
        login("nurse", "nurse123");
        DashboardActivity dashboard = dashboard();
        // 0 means the data has never been synced.
        assertEquals(0, Prefs.getLong("data_last_synced", 0));

        assertEquals(Job.Result.SUCCESS, runJob("refresh_data_items"));
        idle();

        // Each row pairs a model class with its server table; for each type the store must hold as
        // many rows as the server does.
        Object[][] stored = {{Diagnosis.class, "diagnoses"}, {Education.class, "educations"}, {Region.class, "regions"},
                {Housing.class, "housings"}, {Smoking.class, "smokings"}, {Tribe.class, "tribes"}, {Product.class, "products"},
                {Patient.class, "patients"}, {Visit.class, "visits"}, {Village.class, "villages"},
                {Admission.class, "admissions"}, {A1C.class, "a1cs"}, {UniversalScreening.class, "universal_screenings"},
                {ClinicalExamination.class, "clinical_examinations"}};
        for (Object[] s : stored) {
            // The table name is the assertion message, so a failure names the record type.
            assertEquals((String) s[1], server.rows((String) s[1]).size(), SugarRecord.count((Class<?>) s[0]));
        }
        // Stocks are compared with a fixed 3, not the server's row count, because only this
        // clinic's stocks are kept.
        assertEquals(3, Stock.count(Stock.class)); // this clinic's
        assertEquals("Sarah Namuli", Patient.findById(Patient.class, 1L).name);
        // Patients are not filtered the same way: clinic 2's patient is stored too.
        assertEquals(1, Patient.count(Patient.class, "CLINIC_ID = ?", new String[]{"2"}));
        assertTrue(Prefs.getString("survey_forms", "").contains("Foot Examination"));
        assertTrue(Prefs.getLong("data_last_synced", 0) > 0);

        // the dashboard, current screen, shows what arrived
        assertEquals(3, ((ListView) dashboard.findViewById(R.id.lst_visits)).getAdapter().getCount());
        assertEquals(3, ((LinearLayout) dashboard.findViewById(R.id.ln_stock)).getChildCount());
    }

    /** A periodic job is not run again within 2 s of its last run. */
    private static Job.Result rerun() throws InterruptedException {
        // 2100 ms clears the 2 s gap with 100 ms to spare.
        Thread.sleep(2100);
        return runJob("refresh_data_items");
    }

    @Test
    public void laterRunsFetchOnlyChangesInPagesAndWaitFiveMinutes() throws Exception {
        login("nurse", "nurse123");
        // The first run downloads everything and sets the cursors that later runs start from.
        runJob("refresh_data_items");
        // ownCursor is the largest updated value among clinic 1's patients, and the next patients
        // count request must send it with mode=own.
        long ownCursor = server.rows("patients").stream().filter(p -> p.get("clinic_id").getAsInt() == 1)
                .mapToLong(p -> p.get("updated").getAsLong()).max().getAsLong();
        // Patients 1 and 4 are renamed on the server; only patient 1's new name may reach the
        // store.
        for (long id : new long[]{1, 4}) {
            JsonObject patient = server.row("patients", id);
            patient.addProperty("name", "Renamed " + id);
            server.put("patients", patient);
        }
        // patient 4 was edited offline and is not yet uploaded: the server's copy must not replace it
        Patient edited = Patient.findById(Patient.class, 4L);
        edited.weight = 99.5f;
        edited.syncStatus = "syncing";
        edited.save();
        Object[][] changed = {{Visit.class, "visits", 4L}, {Admission.class, "admissions", 1L}, {A1C.class, "a1cs", 2L},
                {UniversalScreening.class, "universal_screenings", 2L}, {ClinicalExamination.class, "clinical_examinations", 1L},
                {Stock.class, "stocks", 1L}};
        // Each listed row is written back to the server unchanged; after the next run its local
        // updated value must equal the server's.
        for (Object[] c : changed) server.put((String) c[1], server.row((String) c[1], (long) c[2]));
        // 150 new villages need 2 pages at per_page=100.
        for (int i = 0; i < 150; i++) {
            JsonObject village = new JsonObject();
            village.addProperty("name", "Village " + i);
            server.put("villages", village);
        }
        // The requests checked from here on come only from the runs below.
        server.clearRequests();

        assertEquals(Job.Result.SUCCESS, rerun());
        // The rerun falls within five minutes of the last fetch, so it returns SUCCESS without a
        // single request.
        assertEquals(0, server.requests().size());

        // Moving data_last_fetched five minutes into the past lets the next run fetch.
        Prefs.putLong("data_last_fetched", System.currentTimeMillis() - 5 * 60 * 1000);
        assertEquals(Job.Result.SUCCESS, rerun());
        assertEquals("Renamed 1", Patient.findById(Patient.class, 1L).name);
        Patient kept = Patient.findById(Patient.class, 4L);
        assertEquals(99.5f, kept.weight, 0);
        assertEquals("syncing", kept.syncStatus);
        assertTrue(queries("get-data-count").contains("type=patients&updated=" + ownCursor + "&mode=own"));
        for (Object[] c : changed) {
            assertEquals((String) c[1], server.row((String) c[1], (long) c[2]).get("updated").getAsLong(),
                    ((BaseModel) SugarRecord.findById((Class<?>) c[0], (Long) c[2])).updated);
            // The Stock count is one below the server's row count, because one server stock
            // belongs to another clinic and is never stored.
            assertEquals((String) c[1], server.rows((String) c[1]).size() - (c[0] == Stock.class ? 1 : 0),
                    SugarRecord.count((Class<?>) c[0]));
        }
        // 4 villages were stored before and 150 are new, giving 154; both pages start from
        // min_id=4.
        assertEquals(154, Village.count(Village.class));
        assertEquals(List.of("min_id=4&page=1&per_page=100", "min_id=4&page=2&per_page=100"), queries("get-villages"));
    }

    @Test
    public void firstScheduledRunDownloadsEveryPatientAgainOnce() throws Exception {
        login("nurse", "nurse123");
        Patient stale = new Patient();
        stale.setId(1L);
        stale.name = "Stale copy";
        stale.clinicId = 1;
        // A local copy of patient 1 with a high updated value, which the first scheduled run must
        // still replace with the server's row.
        stale.updated = 4102444800L;
        stale.save();
        // Any pending refresh_data_items requests are cancelled, so the job that runScheduledJobs
        // schedules is the one run below.
        JobManager.instance().cancelAllForTag("refresh_data_items");

        AccountManager.runScheduledJobs(RuntimeEnvironment.getApplication());
        assertEquals(Job.Result.SUCCESS, runJob("refresh_data_items"));
        // updated=0 requests the whole patient list, whatever the local cursor is.
        assertTrue(queries("get-data-count").contains("type=patients&updated=0&mode=own"));
        assertEquals("Sarah Namuli", Patient.findById(Patient.class, 1L).name);

        server.clearRequests();
        // The throttle is reset and the scheduling repeated; the second scheduled run must not ask
        // for updated=0 again.
        Prefs.putLong("data_last_fetched", 0);
        AccountManager.runScheduledJobs(RuntimeEnvironment.getApplication());
        assertEquals(Job.Result.SUCCESS, runJob("refresh_data_items"));
        assertFalse(queries("get-data-count").contains("type=patients&updated=0&mode=own"));
    }

    @Test
    public void screenersFetchNothing() throws Exception {
        login("screener", "screener123");
        server.clearRequests();
        assertEquals(Job.Result.SUCCESS, runJob("refresh_data_items"));
        // For a screener login the job returns SUCCESS without calling the server.
        assertEquals(0, server.requests().size());
    }

    @Test
    public void failureReachesTheCurrentScreen() throws Exception {
        login("nurse", "nurse123");
        dashboard();
        // The server stops only after the dashboard is open, so the failure occurs while that
        // screen is current.
        server.stop();

        assertEquals(Job.Result.FAILURE, runJob("refresh_data_items"));

        // The failure reaches the screen's onDataRefreshError, which is seen here through the CDiC
        // log tag.
        assertTrue(ShadowLog.getLogsForTag("CDiC").stream()
                .anyMatch(l -> l.msg.equals("onDataRefreshError() -> Failed to fetch data items.")));
        // A failed run leaves data_last_synced at 0.
        assertEquals(0, Prefs.getLong("data_last_synced", 0));
    }
}
