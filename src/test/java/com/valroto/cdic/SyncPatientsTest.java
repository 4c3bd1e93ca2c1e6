/*
 * Runs the sync_patients job against the stub server after logging in before each test. pending()
 * stores local patients waiting for upload. The tests check that uploaded patients are replaced by
 * the server's copies, that a failed upload counts attempts on a batch of five, and that with no
 * token the job asks to be rescheduled.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.models.Patient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** The sync_patients job uploads pending patients and keeps the server's copies. */
public class SyncPatientsTest extends CDiCTestCase {

    @Before
    public void logIn() throws Exception {
        login("nurse", "nurse123");
    }

    /**
     * Saves a patient with an explicit id, marked new and "syncing" with the given attempt count,
     * and returns it so its uuid can be read back.
     */
    private static Patient pending(long id, String name, int attempts) {
        Patient p = new Patient();
        p.setId(id);
        p.name = name;
        p.clinicId = 1;
        p.isNew = true;
        p.attempts = attempts;
        p.syncStatus = "syncing";
        p.save();
        return p;
    }

    @Test
    public void uploadsNewAndEditedPatientsAndStoresServerCopies() throws Exception {
        // Grace is a new patient under a temporary id. John is fetched from the server, edited and
        // saved locally under his server id 2.
        String newUuid = pending(Integer.MAX_VALUE, "Grace Atim", 0).uuid;
        Patient john = APIClient.getClient(RuntimeEnvironment.getApplication()).create(APIInterface.class)
                .getPatient(2).execute().body();
        john.weight = 80;
        john.uuid = UUID.randomUUID().toString();
        john.syncStatus = "syncing";
        john.save();

        assertEquals(Job.Result.SUCCESS, runJob("sync_patients"));

        // The temporary row is gone. Grace is found by her uuid under server id 5, with the clinic
        // name filled in from the server copy.
        assertNull(Patient.findById(Patient.class, (long) Integer.MAX_VALUE));
        Patient grace = Patient.findByField(Patient.class, "UUID", newUuid);
        assertEquals(5L, (long) grace.getId());
        assertEquals("synced", grace.syncStatus);
        assertFalse(grace.isNew());
        assertEquals("Mulago Diabetes Clinic", grace.clinicName);
        JsonObject row = server.row("patients", 5);
        assertEquals("Grace Atim", row.get("name").getAsString());
        assertEquals(newUuid, row.get("uuid").getAsString());

        Patient johnNow = Patient.findById(Patient.class, 2L);
        assertEquals("synced", johnNow.syncStatus);
        assertEquals(80, server.row("patients", 2).get("weight").getAsDouble(), 0);
        // The server now holds 5 patients, and only the 2 synced patients are stored locally.
        assertEquals(5, server.rows("patients").size());
        assertEquals(2, Patient.count(Patient.class));
        // A successful run records data_last_synced.
        assertTrue(Prefs.getLong("data_last_synced", 0) > 0);
    }

    @Test
    public void failedUploadCountsAttemptsOfFiveFewestFirstAndLoggedOutWaits() {
        // Five patients start at 0 attempts and "Stuck" at 3. After the failure each of the five
        // has 1 and Stuck still has 3, so one run takes five patients, fewest attempts first.
        for (int i = 0; i < 5; i++) pending(Integer.MAX_VALUE - i, "Patient " + i, 0);
        Patient stuck = pending(Integer.MAX_VALUE - 5, "Stuck", 3);
        server.stop();

        assertEquals(Job.Result.FAILURE, runJob("sync_patients"));
        for (Patient p : Patient.listAll(Patient.class)) {
            assertEquals("syncing", p.syncStatus);
            assertEquals(p.getId().equals(stuck.getId()) ? 3 : 1, p.attempts);
        }

        // With the token removed, the job returns RESCHEDULE and leaves attempts at 1 instead of
        // counting another failure.
        Prefs.remove(AccountManager.TOKEN);
        new JobRequest.Builder("sync_patients").startNow().build().schedule();
        assertEquals(Job.Result.RESCHEDULE, runJob("sync_patients"));
        assertEquals(1, Patient.findById(Patient.class, (long) Integer.MAX_VALUE).attempts);
    }
}
