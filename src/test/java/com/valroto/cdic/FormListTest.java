/*
 * Covers the form list screen and the form detail screen. The list loads forms from the server,
 * caches the JSON in the survey_forms preference and falls back to that cache. The detail screen
 * lists a form's submissions and starts a new one through the patient picker. Tests that need the
 * offline path stop the stub server before opening the screen. formById reads a form back out of
 * the same cache, so it works only after the list screen or the refresh_data_items job has filled
 * it.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.FormDetailActivity;
import com.valroto.cdic.activities.FormListActivity;
import com.valroto.cdic.activities.NewSubmissionActivity;
import com.valroto.cdic.activities.PatientListActivity;
import com.valroto.cdic.activities.SubmissionDetailActivity;
import com.valroto.cdic.models.Form;
import com.valroto.cdic.models.Submission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Form list (get_forms, cache, search) and form detail (submissions, new submission -> patient picker). */
public class FormListTest extends CDiCTestCase {

    @Test
    public void formListShowsServerFormsCachesThemAndSearches() throws Exception {
        login("clerk", "clerk123");
        FormListActivity list = start(FormListActivity.class);
        ListView forms = list.findViewById(R.id.lst_forms);
        // The list loads in the background, so the wait covers both an unset adapter and a partial
        // count; six forms arrive and their raw JSON is cached in survey_forms.
        waitFor(() -> forms.getAdapter() != null && forms.getAdapter().getCount() == 6);
        assertTrue(Prefs.getString("survey_forms", "").contains("Foot Examination"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.refresh_layout).getVisibility());

        // Search ignores case: FOOT leaves only the foot examination form.
        submitSearch(list, "FOOT");
        waitFor(() -> forms.getAdapter().getCount() == 1);
        assertEquals("Foot Examination", ((Form) forms.getItemAtPosition(0)).title);

        shadowOf(forms).performItemClick(0);
        Intent detail = nextStarted(list);
        assertEquals(FormDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the whole Form as a serializable extra; the foot examination
        // form has id 2.
        assertEquals(2, ((Form) detail.getSerializableExtra("form")).id);
    }

    @Test
    public void formListShowsTheCacheOfflineAndEmptyMessage() throws Exception {
        login("clerk", "clerk123");
        // With the server stopped and nothing cached, the screen shows its error container.
        server.stop();
        FormListActivity nothing = start(FormListActivity.class);
        waitFor(() -> nothing.findViewById(R.id.rlt_error_container).getVisibility() == View.VISIBLE);

        // A cached JSON array is read back and shown without the server.
        Prefs.putString("survey_forms", "[{\"id\":7,\"title\":\"Cached form\",\"sections\":[]}]");
        FormListActivity cached = start(FormListActivity.class);
        ListView forms = cached.findViewById(R.id.lst_forms);
        assertEquals("Cached form", ((Form) forms.getItemAtPosition(0)).title);
        // A failed pull to refresh keeps the list and stops the spinner.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = cached.findViewById(R.id.refresh_layout);
        refresh.setRefreshing(true);
        // Pull to refresh with the server down must stop the spinner and keep the cached list
        // visible.
        cached.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // An empty cached array shows the empty container and its message instead of the list.
        Prefs.putString("survey_forms", "[]");
        FormListActivity empty = start(FormListActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.rtl_empty_container).getVisibility());
        assertEquals("No forms yet", ((TextView) empty.findViewById(R.id.txt_empty_message)).getText().toString());
    }

    @Test
    public void formDetailListsFetchedSubmissionsAndPicksAPatientForANewOne() throws Exception {
        login("nurse", "nurse123");
        // Runs the data refresh so the form cache holds form 2 for formById.
        runJob("refresh_data_items");
        Form form = formById(2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormDetailActivity.class);
        intent.putExtra("form", form);
        FormDetailActivity detail = start(FormDetailActivity.class, intent);
        LinearLayout rows = detail.findViewById(R.id.ln_submissions);
        // The form's single submission is fetched from the server and stored locally; its row text
        // starts with the patient's name and a separator, and its status reads submitted.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals(View.GONE, detail.findViewById(R.id.txt_no_submissions).getVisibility());
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.txt_date)).getText().toString()
                .startsWith("Sarah Namuli | "));
        assertEquals("submitted", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_status)).getText().toString());
        assertEquals(1, Submission.count(Submission.class));

        // Clicking the row opens submission details with the submission's local id.
        rows.getChildAt(0).performClick();
        Intent opened = nextStarted(detail);
        assertEquals(SubmissionDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1L, opened.getLongExtra("submission_id", 0));

        // A new submission first goes through the patient list in picker mode 4; picking a patient
        // starts the new submission screen with that patient_id and the same form.
        detail.findViewById(R.id.btn_new_submission).performClick();
        Intent picker = nextStarted(detail);
        assertEquals(PatientListActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(4, picker.getIntExtra("picker_mode", 0));
        PatientListActivity patients = start(PatientListActivity.class, picker);
        ListView list = patients.findViewById(R.id.lst_patients);
        shadowOf(list).performItemClick(0); // sorted by name: Aisha Nakato (id 3)
        Intent newSubmission = nextStarted(patients);
        assertEquals(NewSubmissionActivity.class.getName(), newSubmission.getComponent().getClassName());
        assertEquals(3L, newSubmission.getLongExtra("patient_id", 0));
        assertEquals(2, ((Form) newSubmission.getSerializableExtra("form")).id);
    }

    @Test
    public void formDetailWithoutSubmissionsShowsTheEmptyMessage() throws Exception {
        login("nurse", "nurse123");
        // Offline, with a form built in code, no submissions can be fetched, so the empty text is
        // shown and the rows container is gone.
        server.stop();
        Form form = new Form();
        form.id = 1;
        form.title = "Community Diabetes Screening";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormDetailActivity.class);
        intent.putExtra("form", form);
        FormDetailActivity detail = start(FormDetailActivity.class, intent);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.txt_no_submissions).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ln_submissions).getVisibility());
    }

    /**
     * Parses the survey_forms cache into forms and returns the one with the given id; an unset
     * cache parses as an empty list, and a missing id fails the test with AssertionError.
     */
    static Form formById(int id) {
        List<Form> forms = new Gson().fromJson(Prefs.getString("survey_forms", "[]"), new TypeToken<List<Form>>() {}.getType());
        for (Form form : forms) {
            if (form.id == id) return form;
        }
        throw new AssertionError("no form " + id);
    }
}
