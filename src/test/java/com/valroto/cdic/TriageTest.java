/*
 * Drives the triage screen for patient 1 through its form fields, its submit button and the
 * question dialog shown after saving, then checks the stored Visit rows, the sync_visits job and
 * the server's visits table. Every test starts from openTriage, so the helpers type, check and
 * submit all act on the shared triage field. submit clicks the button, lets queued work run and
 * returns the latest toast, so validation messages can be read one at a time. The sync tests run
 * the job by its tag and compare each local sync status with the rows held by the server.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.gson.JsonObject;
import com.valroto.cdic.activities.ClinicalNotesActivity;
import com.valroto.cdic.activities.DashboardActivity;
import com.valroto.cdic.activities.TriageActivity;
import com.valroto.cdic.activities.VillageSearchActivity;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Village;
import com.valroto.cdic.models.Visit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Triage: messages, the saved visit, the Clinical notes question; sync_visits. */
public class TriageTest extends CDiCTestCase {

    /**
     * Set in openTriage before any test runs; every helper reads its views through it.
     */
    private TriageActivity triage;

    /**
     * The patient is stored before the screen starts because the first test expects the phone
     * field to be filled from patient 1 as soon as the screen opens.
     */
    @Before
    public void openTriage() throws Exception {
        login("nurse", "nurse123");
        savePatient(1);
        triage = start(TriageActivity.class, new Intent().putExtra("patient_id", 1L));
    }

    private void type(int id, String text) {
        ((EditText) triage.findViewById(id)).setText(text);
    }

    private void check(int id) {
        ((RadioButton) triage.findViewById(id)).setChecked(true);
    }

    /**
     * Clicks submit, lets posted work finish with idle, then returns lastToast, which tests
     * compare with either the saved message or the first validation message.
     */
    private String submit() {
        triage.findViewById(R.id.btn_submit).performClick();
        idle();
        return lastToast();
    }

    /**
     * Fills every answer for a scheduled visit and checks the saved fields, that sync_visits
     * starts at once, that Yes on the question dialog opens clinical notes for the same patient,
     * and that running the job marks the row synced under the same uuid.
     */
    @Test
    public void savedTriageIsSyncedAndYesOpensClinicalNotes() {
        assertEquals("+256772000001", ((EditText) triage.findViewById(R.id.txt_phone)).getText().toString());
        type(R.id.txt_injections, "2");
        check(R.id.rd_schedule);
        check(R.id.rd_pen);
        check(R.id.rd_mother);
        check(R.id.rd_lost);
        type(R.id.txt_weight, "60.5");
        type(R.id.txt_height, "150");
        type(R.id.txt_systolic, "120");
        type(R.id.txt_diastolic, "80");
        assertEquals("Visit has been saved", submit());

        // The first saved visit is expected at id Integer.MAX_VALUE and stays syncing until the
        // job runs.
        Visit visit = Visit.first(Visit.class);
        assertEquals(Integer.MAX_VALUE, visit.getId().intValue());
        assertEquals("syncing", visit.syncStatus);
        assertEquals("triage", visit.stage);
        assertEquals("scheduled", visit.reason);
        assertEquals("pen", visit.deliveryDevice);
        assertEquals("mother", visit.accompanyingPerson);
        assertEquals("lost", visit.glucoseMeter);
        assertEquals(2, visit.injections);
        assertEquals(80f, visit.diastolic, 0);
        assertEquals(1, visit.patientId);
        // Saving starts sync_visits right away instead of leaving the upload to a later run.
        assertTrue(startedNow("sync_visits"));

        // The positive button of the dialog shown after saving leads to clinical notes and passes
        // on patient_id 1.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent notes = nextStarted(triage);
        assertEquals(ClinicalNotesActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals(1L, notes.getLongExtra("patient_id", 0));

        // After the upload there is still one local visit; it keeps its uuid, and the server row
        // found by its local id holds the same uuid.
        runJob("sync_visits");
        List<Visit> visits = Visit.listAll(Visit.class);
        assertEquals(1, visits.size());
        Visit synced = visits.get(0);
        assertEquals("synced", synced.syncStatus);
        assertEquals(visit.uuid, synced.uuid);
        JsonObject row = server.row("visits", synced.getId());
        assertEquals(visit.uuid, row.get("uuid").getAsString());
        assertEquals(5, server.rows("visits").size());
    }

    /**
     * Each press shows only the message for the first missing answer, in this order: injections,
     * phone, reason, device, weight, height. A phone made only of a space counts as missing, and
     * no visit is stored while any check fails.
     */
    @Test
    public void eachMissingAnswerShowsItsMessage() {
        assertEquals("Please enter number of injections done yesterday.", submit());
        type(R.id.txt_injections, "1");
        type(R.id.txt_phone, " ");
        assertEquals("Please enter a phone number", submit());
        type(R.id.txt_phone, "0772");
        assertEquals("Please select a reason for visit", submit());
        check(R.id.rd_illness);
        assertEquals("Please select a delivery device", submit());
        check(R.id.rd_pump);
        assertEquals("Please enter weight", submit());
        type(R.id.txt_weight, "60");
        assertEquals("Please enter height", submit());
        assertEquals(0, Visit.count(Visit.class));
    }

    /**
     * With reason refill the form saves without a device, companion or measurements. The stored
     * visit then holds syringe, none and weight 0, and No on the dialog returns to the dashboard.
     */
    @Test
    public void refillNeedsNoDeviceOrMeasuresAndNoReturnsToDashboard() {
        type(R.id.txt_injections, "3");
        check(R.id.rd_refill);
        assertEquals("Visit has been saved", submit());
        Visit visit = Visit.first(Visit.class);
        assertEquals("refill", visit.reason);
        assertEquals("syringe", visit.deliveryDevice);
        assertEquals("none", visit.accompanyingPerson);
        assertEquals(0f, visit.weight, 0);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent dashboard = nextStarted(triage);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the dashboard start a fresh task, and redirect_to_landing
        // is passed as true.
        assertNotEquals(0, dashboard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(dashboard.getBooleanExtra("redirect_to_landing", false));
    }

    /**
     * The village text is built from village, parish, subcounty, county and district joined by a
     * comma and a space. Saving writes village id 3 to both the visit and patient 1, and writes
     * that text to the patient's address.
     */
    @Test
    public void pickedVillageGoesToTheVisitAndThePatient() {
        Village laroo = new Village();
        laroo.setId(3L);
        laroo.village = "Laroo";
        laroo.parish = "Laroo";
        laroo.subcounty = "Bar-Dege";
        laroo.county = "Gulu Municipality";
        laroo.district = "Gulu";
        laroo.save();
        // A single ACTION_UP event on the village field is enough to open the village search
        // screen.
        triage.findViewById(R.id.txt_village).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        Intent search = nextStarted(triage);
        assertEquals(VillageSearchActivity.class.getName(), search.getComponent().getClassName());
        // Returns village_id 3 as if the search screen had finished with RESULT_OK.
        shadowOf(triage).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("village_id", 3L));
        String address = "Laroo, Laroo, Bar-Dege, Gulu Municipality, Gulu";
        assertEquals(address, ((EditText) triage.findViewById(R.id.txt_village)).getText().toString());

        type(R.id.txt_injections, "1");
        check(R.id.rd_refill);
        assertEquals("Visit has been saved", submit());
        assertEquals(3, Visit.first(Visit.class).villageId);
        Patient patient = Patient.findById(Patient.class, 1L);
        assertEquals(3, patient.villageId);
        assertEquals(address, patient.address);
    }

    /**
     * Six syncing visits: the one with id Integer.MAX_VALUE already has 3 attempts and the other
     * five have 0. One run uploads five of them, fewest attempts first, so that visit stays
     * syncing.
     */
    @Test
    public void syncSendsFiveFewestAttemptsFirstAndKeepsFailedRowsPending() {
        for (int i = 0; i < 6; i++) {
            Visit v = new Visit();
            v.setId((long) Integer.MAX_VALUE - i);
            v.patientId = 1;
            v.clinicId = 1;
            v.attempts = i == 0 ? 3 : 0;
            v.syncStatus = "syncing";
            v.save();
        }
        // The run still reports SUCCESS even though one row is left pending.
        assertEquals(Job.Result.SUCCESS, runJob("sync_visits"));
        assertEquals(9, server.rows("visits").size());
        assertEquals("syncing", Visit.findById(Visit.class, (long) Integer.MAX_VALUE).syncStatus);
        assertEquals(5, Visit.count(Visit.class, "SYNC_STATUS = ?", new String[]{"synced"}));

        server.stop();
        // only this request runs: the periodic one may run again once its finished job is collected
        JobManager.instance().cancelAllForTag("sync_visits");
        // A fresh one-off request so that runJob has a job to run after the cancel.
        new JobRequest.Builder("sync_visits").startNow().build().schedule();
        assertEquals(Job.Result.FAILURE, runJob("sync_visits"));
        Visit pending = Visit.findById(Visit.class, (long) Integer.MAX_VALUE);
        assertEquals("syncing", pending.syncStatus);
        // The failed run raises the pending visit's attempts from 3 to 4 and leaves it syncing.
        assertEquals(4, pending.attempts);
        AccountManager.logout(triage);
        new JobRequest.Builder("sync_visits").startNow().build().schedule();
        // With no account logged in, the job asks to be rescheduled instead of failing.
        assertEquals(Job.Result.RESCHEDULE, runJob("sync_visits"));
    }
}
