/*
 * Fills in the clinical notes screen for patient 1, whose weight the dose arithmetic depends on.
 * The screen keeps a running total of the dose fields and a per-kilogram figure, checks each
 * required answer in a set order, and saves a clinician-stage visit marked "syncing".
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valroto.cdic.activities.ClinicalNotesActivity;
import com.valroto.cdic.activities.DashboardActivity;
import com.valroto.cdic.models.Visit;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Clinical notes: messages, dose totals, the saved visit. */
public class ClinicalNotesTest extends CDiCTestCase {

    private ClinicalNotesActivity notes;

    @Before
    public void openNotes() throws Exception {
        login("nurse", "nurse123");
        savePatient(1); // weight 64.5
        notes = start(ClinicalNotesActivity.class, new Intent().putExtra("patient_id", 1L));
    }

    private void type(int id, String text) {
        ((EditText) notes.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) notes.findViewById(id)).getText().toString();
    }

    /**
     * The looper runs after the click so that the toast, either a validation message or the save
     * message, has been shown before it is read.
     */
    private String submit() {
        notes.findViewById(R.id.btn_submit).performClick();
        idle();
        return lastToast();
    }

    @Test
    public void dosesAreTotalledAndTheVisitIsSaved() {
        int year = new GregorianCalendar().get(Calendar.YEAR) + 1;
        // 12 + 10 gives a total of 22, and 22 / 64.5 = 0.34108… shows as "0.341". After lunch's
        // 10.25 is added, the total is 32.25 and 32.25 / 64.5 shows as "0.5", so trailing zeros
        // are dropped.
        type(R.id.txt_breakfast, "12");
        type(R.id.txt_super, "10");
        assertEquals("22", text(R.id.txt_total_dosage));
        assertEquals("0.341", text(R.id.txt_dosage_per_kg));
        type(R.id.txt_lunch, "10.25");
        assertEquals("32.25", text(R.id.txt_total_dosage));
        assertEquals("0.5", text(R.id.txt_dosage_per_kg));
        ((CheckBox) notes.findViewById(R.id.chk_short)).setChecked(true);
        ((CheckBox) notes.findViewById(R.id.chk_rapid)).setChecked(true);
        type(R.id.txt_clinical_notes, "Doing well");
        pickDate(notes.findViewById(R.id.txt_next_follow_up), year, 0, 15);
        assertEquals("15 Jan, " + year, text(R.id.txt_next_follow_up));

        // The checked insulins are stored as a comma-joined list in checkbox order. The follow-up
        // date is stored as year-month-day. A sync_visits job is queued to run now.
        assertEquals("Visit has been saved", submit());
        Visit visit = Visit.first(Visit.class);
        assertEquals("clinician", visit.stage);
        assertEquals("syncing", visit.syncStatus);
        assertTrue(startedNow("sync_visits"));
        assertEquals(year + "-01-15", visit.followUpDate);
        assertEquals("short_acting,rapid_acting", visit.insulins);
        assertEquals("Doing well", visit.clinicalNotes);
        assertEquals(10.25f, visit.lunch, 0);
        assertEquals(32.25f, visit.totalDailyDosage, 0);
        assertEquals(32.25f / 64.5f, visit.dosagePerKg, 1e-6);
        // Saving opens the dashboard with FLAG_ACTIVITY_CLEAR_TASK set.
        Intent dashboard = nextStarted(notes);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertNotEquals(0, dashboard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void eachMissingAnswerShowsItsMessage() {
        // Next year is used so the follow-up date always lies in the future.
        int year = new GregorianCalendar().get(Calendar.YEAR) + 1;
        // The checks run in this order: follow-up date, then dose, then insulin type. Each submit
        // reports the first answer still missing.
        assertEquals("Please select the next follow up date", submit());
        pickDate(notes.findViewById(R.id.txt_next_follow_up), year, 5, 1);
        assertEquals("Please enter insulin dosage", submit());
        type(R.id.txt_breakfast, "8");
        assertEquals("Please select at least one insulin given", submit());
        ((CheckBox) notes.findViewById(R.id.chk_short)).setChecked(true);
        // A lone "." in a dose field counts as no dose entered, so nothing is saved.
        type(R.id.txt_lunch, ".");
        assertEquals("Please enter insulin dosage", submit());
        assertEquals(0, Visit.count(Visit.class));
    }
}
