/*
 * Tests the dynamic submission form that NewSubmissionActivity builds from a cached form
 * definition. Every field is wrapped in a view tagged with its key, holding the label, the input
 * and an optional "other" box, and the helpers reach inputs through those positions. The tests
 * cover the order of validation messages, consent answers that show or hide later sections, a
 * section that depends on the patient's date of birth, the saved JSON content with a GPS fix, and
 * a form missing from the cache. Most tests log in and run refresh_data_items before opening a
 * form, and the consent test first places its own form on the stub server.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.gson.JsonParser;
import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.NewSubmissionActivity;
import com.valroto.cdic.activities.SubmissionDetailActivity;
import com.valroto.cdic.models.Submission;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The dynamic form of a new submission, its messages, consent and age sections and location fix. */
public class NewSubmissionTest extends CDiCTestCase {

    /**
     * Puts the form found by FormListTest.formById and the patient id into the intent, which is
     * how the screen gets both.
     */
    static NewSubmissionActivity open(int formId, long patientId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSubmissionActivity.class);
        intent.putExtra("form", FormListTest.formById(formId));
        intent.putExtra("patient_id", patientId);
        return start(NewSubmissionActivity.class, intent);
    }

    /** The wrapper of a keyed field: its label, its input, then any "other" box. */
    static ViewGroup wrapper(Activity a, String key) {
        return a.findViewById(R.id.ln_fields_container).findViewWithTag(key);
    }

    static View input(Activity a, String key) {
        // Child 1 of a wrapper is the input. Child 0 is the label.
        return wrapper(a, key).getChildAt(1);
    }

    static void type(Activity a, String key, String text) {
        ((EditText) input(a, key)).setText(text);
    }

    static void choose(Activity a, String key, int option) {
        ((RadioGroup) input(a, key)).getChildAt(option).performClick();
    }

    static EditText other(Activity a, String key) {
        // Child 2 only exists for fields that offer an "other" box, and the cast assumes it is an
        // EditText.
        return (EditText) wrapper(a, key).getChildAt(2);
    }

    static int sectionVisibility(Activity a, String key) {
        // A field's parent is its section, so this reports whether the whole section is hidden.
        return ((View) wrapper(a, key).getParent()).getVisibility();
    }

    /** Taps a date field and sets the picked date in the picker it opens. */
    static void pickDate(Activity a, String key, int year, int month, int day) {
        // month is zero-based as in Calendar. For example, 2030, 0, 15 is saved as "15 Jan, 2030".
        pickDate(input(a, key), year, month, day);
    }

    static void submit(Activity a) {
        a.findViewById(R.id.btn_submit).performClick();
        // The save runs work that is only done once the looper is idled, so idle before reading
        // the toast or table.
        idle();
    }

    @Test
    public void submitsTheWholeFormWithLocation() throws Exception {
        login("nurse", "nurse123");
        runJob("refresh_data_items");
        // Grants fine location, enables GPS and sets a last-known fix. The saved submission must
        // carry that fix's latitude and longitude.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(0.3136);
        fix.setLongitude(32.5811);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        NewSubmissionActivity a = open(1, 3); // Aisha Nakato, born 2013: the 5-17 section applies
        ViewGroup attachments = (ViewGroup) wrapper(a, "photo").getParent();
        ImageView chart = (ImageView) ((ViewGroup) attachments.getChildAt(1)).getChildAt(1);
        waitFor(() -> chart.getDrawable() != null); // the image field loads its url after 2 s
        // The blood-glucose section stays hidden until consent is given.
        assertEquals(View.GONE, sectionVisibility(a, "blood_glucose"));
        type(a, "name", "Aisha Nakato");
        // Gender is already checked before any tap, so the form starts out filled from the
        // patient's record.
        assertTrue(((RadioButton) ((RadioGroup) input(a, "gender")).getChildAt(1)).isChecked());
        type(a, "email", "aisha@example.org");
        choose(a, "consent", 0);
        assertEquals(View.VISIBLE, sectionVisibility(a, "blood_glucose"));
        assertEquals(View.VISIBLE, sectionVisibility(a, "meals"));
        type(a, "blood_glucose", "7.2");
        ((CheckBox) ((LinearLayout) input(a, "symptoms")).getChildAt(1)).performClick();
        // Option 3 is "Other". It reveals the text box, and the typed text is saved as "Other
        // (Shisha)".
        choose(a, "tobacco", 3);
        assertEquals(View.VISIBLE, other(a, "tobacco").getVisibility());
        other(a, "tobacco").setText("Shisha");
        pickDate(a, "next_visit", 2030, 0, 15);
        choose(a, "in_school", 0);
        ((EditText) ((TableRow) ((TableLayout) input(a, "meals")).getChildAt(0)).getChildAt(1)).setText("2");
        submit(a);

        assertEquals("Form has been saved", lastToast());
        Submission s = Submission.first(Submission.class);
        assertEquals("new", s.status);
        assertEquals(1, s.formId);
        assertEquals(3, s.patientId);
        assertEquals("Aisha Nakato", s.title);
        assertEquals(0.3136, s.lat, 1e-6);
        assertEquals(32.5811, s.lng, 1e-6);
        JSONObject c = new JSONObject(s.content);
        assertEquals("20 May, 2013", c.getString("dob"));
        assertEquals("Female", c.getString("gender"));
        assertEquals("2", c.getString("education_id"));
        assertEquals("1", c.getString("clinic_id"));
        assertEquals("Yes, I consent", c.getString("consent"));
        // Weight is never typed here but is saved as "999", so it comes from the form's preset or
        // fetched data.
        assertEquals("999", c.getString("weight"));
        assertEquals("[\"Excessive thirst\"]", c.getString("symptoms"));
        assertEquals("Other (Shisha)", c.getString("tobacco"));
        assertEquals("15 Jan, 2030", c.getString("next_visit"));
        assertEquals("[\"Breakfast|2\",\"Lunch|\",\"Supper|\"]", c.getString("meals"));
        // An image field with nothing attached is saved as an empty string.
        assertEquals("", c.getString("photo"));
        // After saving, the screen opens the detail view of the new submission by its id.
        Intent detail = nextStarted(a);
        assertEquals(SubmissionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals((long) s.getId(), detail.getLongExtra("submission_id", 0));
    }

    @Test
    public void requiredAndEmailMessagesInFieldOrderAndConsentSkipsItsSections() throws Exception {
        login("nurse", "nurse123");
        runJob("refresh_data_items");
        NewSubmissionActivity a = open(1, 1);
        submit(a);
        // The first empty required field is named, and its wrapper gets a background to mark it.
        assertEquals("Full name is required", lastToast());
        assertNotNull(wrapper(a, "name").getBackground());

        type(a, "name", "Sarah Namuli");
        type(a, "email", "sarah@example");
        submit(a);
        // The email check runs once name is filled. Moving past name clears that field's marking
        // background.
        assertEquals("Please enter valid email for field Email address", lastToast());
        assertNull(wrapper(a, "name").getBackground());

        type(a, "email", "sarah@example.org");
        submit(a);
        assertEquals("Does the participant consent to screening? is required", lastToast());

        // Option 2 of consent reveals the other box, and choosing option 0 hides it again.
        choose(a, "consent", 2);
        assertEquals(View.VISIBLE, other(a, "consent").getVisibility());
        choose(a, "consent", 0);
        assertEquals(View.GONE, other(a, "consent").getVisibility());
        submit(a);
        assertEquals("Random blood glucose (mmol/L) is required", lastToast());

        type(a, "blood_glucose", "6.1");
        // Choosing "Other" without typing anything still counts as an empty answer.
        choose(a, "tobacco", 3);
        submit(a);
        assertEquals("Tobacco use is required", lastToast());
        assertEquals(0, Submission.count(Submission.class));

        // Without consent the consent sections are hidden and their required fields skipped.
        choose(a, "consent", 1);
        assertEquals(View.GONE, sectionVisibility(a, "tobacco"));
        submit(a);
        assertEquals("Form has been saved", lastToast());
        assertEquals("No", new JSONObject(Submission.first(Submission.class).content).getString("consent"));
    }

    @Test
    public void ageSectionFollowsTheDateOfBirth() throws Exception {
        login("nurse", "nurse123");
        runJob("refresh_data_items");
        // Sarah's birth year puts her outside the age range of the meals section, so it stays
        // hidden while the blood-glucose section shows.
        NewSubmissionActivity a = open(1, 1); // Sarah Namuli, born 1985
        choose(a, "consent", 0);
        assertEquals(View.VISIBLE, sectionVisibility(a, "blood_glucose"));
        assertEquals(View.GONE, sectionVisibility(a, "meals"));
        assertEquals("14 Mar, 1985", ((EditText) input(a, "dob")).getText().toString());

        // Picking a 2013 birth date (month 4, i.e. May) makes the meals section appear without a
        // reload.
        pickDate(a, "dob", 2013, 4, 20);
        assertEquals("20 May, 2013", ((EditText) input(a, "dob")).getText().toString());
        assertEquals(View.VISIBLE, sectionVisibility(a, "meals"));
    }

    @Test
    public void consentWithoutOtherBoxShowsAndHidesItsSections() throws Exception {
        // Defines a form with a consent field that has no "other" option, followed by a section
        // with one required past date. It must be on the stub server before login and the refresh
        // job so the form is cached.
        server.put("forms", new JsonParser().parse("{\"id\":3,\"title\":\"Follow-up consent\",\"sections\":["
                + "{\"title\":\"Consent\",\"fields\":[{\"type\":\"consent\",\"key\":\"agree\",\"label\":\"Agree?\","
                + "\"options\":[\"Yes\",\"No\"],\"required\":true}]},"
                + "{\"title\":\"Follow-up\",\"fields\":[{\"type\":\"date\",\"key\":\"seen\",\"label\":\"Seen on\","
                + "\"valid\":\"past\",\"required\":true}]}]}").getAsJsonObject());
        login("nurse", "nurse123");
        runJob("refresh_data_items");
        NewSubmissionActivity a = open(3, 2);

        choose(a, "agree", 0);
        assertEquals(View.VISIBLE, sectionVisibility(a, "seen"));
        choose(a, "agree", 1);
        assertEquals(View.GONE, sectionVisibility(a, "seen"));

        // Re-consents so the date section's required field is checked again.
        choose(a, "agree", 0);
        submit(a);
        assertEquals("Seen on is required", lastToast());
        // Month 1 is February, and 2024 is a leap year, so the 29th is valid and saved as "29 Feb,
        // 2024".
        pickDate(a, "seen", 2024, 1, 29);
        submit(a);
        assertEquals("Form has been saved", lastToast());
        assertEquals("29 Feb, 2024", new JSONObject(Submission.first(Submission.class).content).getString("seen"));
    }

    @Test
    public void aSubmissionWhoseFormIsNotCachedSaysSoAndCloses() throws Exception {
        login("nurse", "nurse123");
        // The cache holds only form 2, and the intent below carries no form, so the screen finds
        // no form to show.
        Prefs.putString("survey_forms", "[{\"id\":2,\"title\":\"Foot Examination\",\"sections\":[]}]");
        NewSubmissionActivity a = start(NewSubmissionActivity.class);
        assertEquals("Form not found", lastToast());
        assertTrue(a.isFinishing());
    }
}
