/*
 * Drives the new-patient screen through Robolectric, covering the duplicate-name search with paged
 * suggestions, the form that search leads to, the order of validation toasts, saving, syncing, and
 * editing a record fetched from the stub server. Before each test, setUp logs in as a nurse and
 * seeds tribe, region, smoking and education rows with fixed ids, and later spinner indexes and
 * asserted names depend on those rows. The helpers at the top wrap the view pokes the tests
 * repeat. submit returns the toast raised by the save click, so a test can collect messages and
 * compare them in order. Saving a new patient and running the sync_patients job are checked both
 * in the local table and in the stub server's rows.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.valroto.cdic.activities.NewPatientActivity;
import com.valroto.cdic.activities.PatientDetailsActivity;
import com.valroto.cdic.activities.VillageSearchActivity;
import com.valroto.cdic.models.Education;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Region;
import com.valroto.cdic.models.Smoking;
import com.valroto.cdic.models.Tribe;
import com.valroto.cdic.models.Village;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** New patient (duplicate search, form, messages, save) and editing a patient. */
public class NewPatientTest extends CDiCTestCase {

    /**
     * Runs before every test. The first test later expects tribe index 2 to give "Acholi" and
     * region index 1 to give "Central", so these rows and their ids must stay as they are.
     */
    @Before
    public void setUp() throws Exception {
        login("nurse", "nurse123");
        lookup(new Tribe(), 1, "Baganda");
        lookup(new Tribe(), 2, "Acholi");
        lookup(new Region(), 1, "Central");
        lookup(new Region(), 2, "Northern");
        lookup(new Smoking(), 1, "Never smoked");
        lookup(new Education(), 2, "Primary");
    }

    /**
     * Takes the common record base type, so it sets the public "name" field by reflection.
     * getField throws if a lookup class has no public field of that name, which is why the method
     * declares Exception. The id is set before save so the row is stored under that fixed id.
     */
    private static void lookup(com.orm.SugarRecord item, long id, String name) throws Exception {
        item.getClass().getField("name").set(item, name);
        item.setId(id);
        item.save();
    }

    /**
     * Replacing the text fires the field's text listeners. The suggestion counts asserted right
     * after a call show that the name search reacts synchronously.
     */
    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Sends one bare ACTION_UP at (0,0), with down time and event time both set to now. The
     * village field is expected to start its search screen on touch, and the test checks that
     * next.
     */
    private static void touch(Activity a, int id) {
        long now = SystemClock.uptimeMillis();
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Passes Calendar.MONTH through unchanged, which is zero-based. For example, date(1990, 5, 17)
     * reaches the base-class pickDate as 1990, 4, 17, and the field then reads "17 May, 1990".
     */
    private static void pickDate(Activity a, int id, Calendar date) {
        pickDate(a.findViewById(id), date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Opens the spinner by clicking it, then taps an item in the most recent alert dialog. So
     * index counts the dialog's rows, not the seeded ids.
     */
    private static void pickSpinner(Activity a, int id, int index) {
        a.findViewById(id).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /**
     * Takes a one-based month and subtracts one for Calendar. For example, date(2010, 1, 2) is 2
     * January 2010, and the time of day stays that of now.
     */
    private static Calendar date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day);
        return c;
    }

    /**
     * Returns lastToast right after the click, so each call yields the message raised by that save
     * attempt.
     */
    private static String submit(Activity a) {
        a.findViewById(R.id.btn_submit).performClick();
        return lastToast();
    }

    @Test
    public void searchesDuplicatesThenSavesNewPatientAndSyncs() {
        // Seeds the only patient whose name matches "sarah", for the single-suggestion check
        // below.
        PatientListTest.patient("Sarah Namuli", "CDIC-0001", 1);
        Village village = new Village();
        village.village = "Kazo";
        village.district = "Kampala";
        village.save();

        // Creates thirty matching names, five more than the 25 rows of a first page, so a second
        // page exists to load.
        for (int i = 0; i < 30; i++) PatientListTest.patient(String.format("Wanjiru %02d", i), "REF-" + i, 1);
        NewPatientActivity a = start(NewPatientActivity.class);
        ListView suggestions = a.findViewById(R.id.lst_patients);
        // Each new search rebuilds page 1, and scrolling it loads its page 2.
        for (String name : new String[]{"wanjiru", "wanjir"}) {
            set(a, R.id.txt_name, name);
            // Each new query starts again at page 1, so the count is 25 even after the previous
            // query's second page was loaded.
            assertEquals(25, suggestions.getAdapter().getCount());
            // Reports first visible 10, 15 visible and 25 total. Since 10 + 15 = 25 the list is at
            // its end, and the next page of 5 is appended, giving 30.
            shadowOf(suggestions).getOnScrollListener().onScroll(suggestions, 10, 15, 25);
            assertEquals(30, suggestions.getAdapter().getCount());
        }
        set(a, R.id.txt_name, "sarah");
        assertEquals(1, suggestions.getAdapter().getCount());
        // Tapping a suggestion opens that patient's details instead of the form.
        suggestions.performItemClick(null, 0, 0);
        assertEquals(PatientDetailsActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // In search mode the first submit does not save. It swaps the suggestion list for the form
        // fields.
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.scr_fields_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ln_suggestion_container).getVisibility());

        set(a, R.id.txt_name, "Grace Atim");
        set(a, R.id.txt_phone, "0772000009");
        pickDate(a, R.id.txt_dob, date(1990, 5, 17));
        assertEquals("17 May, 1990", ((EditText) a.findViewById(R.id.txt_dob)).getText().toString());
        pickDate(a, R.id.txt_detection, date(2010, 1, 2));
        Calendar followUp = Calendar.getInstance();
        followUp.add(Calendar.DAY_OF_MONTH, 30);
        // Sets the follow-up date thirty days ahead of today, so it is in the future.
        pickDate(a, R.id.txt_next_follow_up, followUp);
        a.findViewById(R.id.rd_female).performClick();
        // Index 2 is the row saved below as "Acholi".
        pickSpinner(a, R.id.spn_tribes, 2);
        pickSpinner(a, R.id.spn_regions, 1);
        ((ViewGroup) a.findViewById(R.id.grp_smoking_history)).getChildAt(0).performClick();
        ((ViewGroup) a.findViewById(R.id.grp_education_level)).getChildAt(0).performClick();
        set(a, R.id.txt_weight, "61.5");
        set(a, R.id.txt_height, "158");
        a.findViewById(R.id.rd_mother).performClick();
        a.findViewById(R.id.rd_received).performClick();

        // The village field opens VillageSearchActivity for a result instead of accepting typed
        // text.
        touch(a, R.id.txt_village);
        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VillageSearchActivity.class.getName(), search.getComponent().getClassName());
        // Returns the seeded village's id the way the search screen would. The field must then
        // show that village's address.
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("village_id", village.getId()));
        assertEquals(village.getAddress(), ((EditText) a.findViewById(R.id.txt_village)).getText().toString());

        ((ViewGroup) a.findViewById(R.id.ln_mpi)).findViewWithTag("electricity").findViewWithTag("yes").performClick();
        ((ViewGroup) a.findViewById(R.id.ln_mpi)).findViewWithTag("overcrowding").findViewWithTag("no").performClick();

        // On success the toast is the only message, and the record is stored under the id
        // Integer.MAX_VALUE while it waits for upload.
        assertEquals("Patient has been saved", submit(a));
        Patient saved = Patient.findById(Patient.class, (long) Integer.MAX_VALUE);
        assertEquals("Grace Atim", saved.name);
        assertEquals("syncing", saved.syncStatus);
        assertTrue(saved.isNew());
        assertEquals("1990-05-17", saved.dob);
        assertEquals("female", saved.gender);
        assertEquals("Acholi", saved.ethnicity);
        assertEquals("Central", saved.regionOfResidence);
        assertEquals(61.5f, saved.weight, 0);
        assertEquals("mother", saved.accompanyingPerson);
        assertEquals("received", saved.glucoseMeter);
        assertEquals("active", saved.status);
        assertEquals((long) village.getId(), saved.villageId);
        // Each answered poverty question is stored as its own one-key JSON object, with yes saved
        // as true and no as false.
        assertTrue(saved.mpi.contains("{\"electricity\":true}"));
        assertTrue(saved.mpi.contains("{\"overcrowding\":false}"));

        // After saving, the screen opens the details of the new row and sets redirect_to_landing.
        Intent details = nextStarted(a);
        assertEquals(PatientDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(Integer.MAX_VALUE, details.getLongExtra("patient_id", 0));
        assertTrue(details.getBooleanExtra("redirect_to_landing", false));

        // The job uploads the row. The test then finds it again by UUID rather than by the waiting
        // id, and the server keeps the name.
        runJob("sync_patients");
        Patient synced = Patient.findByField(Patient.class, "UUID", saved.uuid);
        assertEquals("synced", synced.syncStatus);
        assertEquals("Grace Atim", server.row("patients", synced.getId()).get("name").getAsString());
        // Computes full years between the birth date and today, which is the age the details
        // screen appends to the date.
        int years = java.time.Period.between(java.time.LocalDate.of(1990, 5, 17), java.time.LocalDate.now()).getYears();
        PatientDetailsActivity shown = start(PatientDetailsActivity.class, new Intent().putExtra("patient_id", synced.getId()));
        // Lets queued main-looper work finish before the date label is read.
        idle();
        assertEquals("17 May, 1990 (" + years + " years)",
                ((android.widget.TextView) shown.findViewById(R.id.txt_dob)).getText().toString());
    }

    @Test
    public void eachMissingFieldIsNamedInTurn() {
        NewPatientActivity a = start(NewPatientActivity.class);
        // Leaves search mode so the form is shown. This click saves nothing and adds no message.
        a.findViewById(R.id.btn_submit).performClick();
        List<String> messages = new ArrayList<>();
        messages.add(submit(a));
        set(a, R.id.txt_name, "Grace Atim");
        messages.add(submit(a));
        set(a, R.id.txt_phone, "0772000009");
        messages.add(submit(a));
        pickDate(a, R.id.txt_dob, date(1990, 5, 17));
        messages.add(submit(a));
        pickDate(a, R.id.txt_detection, date(2010, 1, 2));
        messages.add(submit(a));
        pickDate(a, R.id.txt_next_follow_up, Calendar.getInstance());
        messages.add(submit(a));
        a.findViewById(R.id.rd_male).performClick();
        messages.add(submit(a));
        pickSpinner(a, R.id.spn_tribes, 1);
        messages.add(submit(a));
        pickSpinner(a, R.id.spn_regions, 1);
        messages.add(submit(a));
        ((ViewGroup) a.findViewById(R.id.grp_smoking_history)).getChildAt(0).performClick();
        messages.add(submit(a));
        ((ViewGroup) a.findViewById(R.id.grp_education_level)).getChildAt(0).performClick();
        messages.add(submit(a));
        set(a, R.id.txt_weight, "70");
        messages.add(submit(a));
        assertEquals(java.util.Arrays.asList("Please enter patient name", "Please enter contact phone number",
                "Please enter Date of Birth", "Please enter Date of Diagnosis", "Please enter Next Follow up Date",
                "Please select a gender", "Please select a tribe", "Please select a region",
                "Please select a smoking history", "Please select an education level", "Please enter weight",
                "Please enter height"), messages);
        // None of the failed attempts stored a patient.
        assertEquals(0, Patient.count(Patient.class));
    }

    @Test
    public void editFillsFormFromRecordAndSavesAndSyncs() throws Exception {
        // Fetches patient 3 from the stub server through the app's API client, running the call
        // synchronously and keeping its body, then stores it locally so the edit screen can load
        // it.
        Patient aisha = APIClient.getClient(RuntimeEnvironment.getApplication()).create(APIInterface.class)
                .getPatient(3).execute().body();
        aisha.mpi = "[{\"electricity\":true},{\"overcrowding\":false}]";
        aisha.save();
        String oldUuid = aisha.uuid;
        // A patient_id extra puts the screen in edit mode, with the form shown at once and filled
        // from the stored record.
        NewPatientActivity a = start(NewPatientActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NewPatientActivity.class).putExtra("patient_id", 3L));
        assertTrue(a.getTitle().toString().startsWith("Edit Patient"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.scr_fields_container).getVisibility());
        assertEquals("Aisha Nakato", ((EditText) a.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("73.5", ((EditText) a.findViewById(R.id.txt_weight)).getText().toString());
        assertTrue(((RadioButton) a.findViewById(R.id.rd_female)).isChecked());
        RadioGroup status = a.findViewById(R.id.grp_status);
        assertEquals(R.id.rd_lost, status.getCheckedRadioButtonId());
        // The record has no glucose-meter answer, so no button in that group is checked.
        assertEquals(-1, ((RadioGroup) a.findViewById(R.id.grp_glucose_meter)).getCheckedRadioButtonId());
        assertEquals("Baganda", ((org.angmarch.views.NiceSpinner) a.findViewById(R.id.spn_tribes)).getText().toString());
        assertTrue(((RadioButton) ((ViewGroup) a.findViewById(R.id.grp_smoking_history)).getChildAt(0)).isChecked());
        assertTrue(((RadioButton) ((ViewGroup) a.findViewById(R.id.grp_education_level)).getChildAt(0)).isChecked());

        set(a, R.id.txt_weight, "75");
        pickDate(a, R.id.txt_date_of_registration, date(2016, 2, 1));
        // Saving an edit marks the row syncing and gives it a new UUID. Fields that were not
        // touched, such as status and date of birth, keep their values.
        assertEquals("Patient has been saved", submit(a));
        Patient saved = Patient.findById(Patient.class, 3L);
        assertEquals("syncing", saved.syncStatus);
        assertNotEquals(oldUuid, saved.uuid);
        assertEquals(75f, saved.weight, 0);
        assertEquals("lost", saved.status);
        assertEquals("2013-05-20", saved.dob);
        assertEquals("2016-02-01", saved.registrationDate);
        assertTrue(saved.mpi.contains("{\"electricity\":true}"));

        // After the job the server row holds the edited weight and status, and the local row is
        // marked synced.
        runJob("sync_patients");
        JsonObject row = server.row("patients", 3);
        assertEquals(75, row.get("weight").getAsDouble(), 0);
        assertEquals("lost", row.get("status").getAsString());
        assertEquals("synced", Patient.findById(Patient.class, 3L).syncStatus);
    }
}
