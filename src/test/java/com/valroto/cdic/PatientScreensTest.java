/*
 * Robolectric tests, run as the nurse, for four screens: village search with paging and a returned
 * result, the follow-up calendar, the dashboard stats pie charts and the fetch data screen. Each
 * test writes its records through the Sugar models before starting the screen, because the first
 * assertions read that seeded data. Work that completes after start returns, such as calendar
 * markers, chart data and server calls, is polled with waitFor or run with runJob from
 * CDiCTestCase. The stats test takes its expected labels from the same test server the activity
 * calls, then stops the server to check the cached copy.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.pixplicity.easyprefs.library.Prefs;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.valroto.cdic.activities.CalendarActivity;
import com.valroto.cdic.activities.FetchDataActivity;
import com.valroto.cdic.activities.PatientDetailsActivity;
import com.valroto.cdic.activities.StatsActivity;
import com.valroto.cdic.activities.VillageSearchActivity;
import com.valroto.cdic.models.DashStats;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.StatItem;
import com.valroto.cdic.models.Village;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** Village search, calendar, stats and the fetch data screen. */
public class PatientScreensTest extends CDiCTestCase {

    @Before
    public void logIn() throws Exception {
        login("nurse", "nurse123");
    }

    @Test
    public void villageSearchPagesSearchesAndReturnsTheTappedVillage() {
        for (int i = 0; i < 30; i++) {
            Village v = new Village();
            v.village = String.format("Village %02d", i);
            // Only "Village 07" is in Gulu, so the district search below must narrow 30 villages
            // to one.
            v.district = i == 7 ? "Gulu" : "Kampala";
            v.save();
        }
        VillageSearchActivity a = start(VillageSearchActivity.class);
        ListView list = a.findViewById(R.id.lst_villages);
        assertEquals(25, list.getAdapter().getCount());
        // As in the patient list, the last visible row 10 + 15 reaches the total of 25, so the
        // remaining 5 villages are loaded.
        shadowOf(list).getOnScrollListener().onScroll(list, 10, 15, 25);
        assertEquals(30, list.getAdapter().getCount());

        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // A search rebuilds page 1, and scrolling it loads its page 2.
        search.setQuery("village", false);
        // "village" matches all 30 names, so the search result is paged like the full list: 25
        // rows, then 30 after the scroll.
        assertEquals(25, list.getAdapter().getCount());
        shadowOf(list).getOnScrollListener().onScroll(list, 10, 15, 25);
        assertEquals(30, list.getAdapter().getCount());
        submitSearch(a, "gulu"); // the submitted search stays after the box closes
        // The lower-case "gulu" matches the district "Gulu", so the search covers the district as
        // well as the name and ignores case.
        assertEquals(1, list.getAdapter().getCount());
        Village gulu = (Village) list.getItemAtPosition(0);
        assertEquals("Village 07", gulu.village);

        list.performItemClick(null, 0, 0);
        // A tap hands back the village's id as village_id with RESULT_OK and finishes the screen
        // instead of opening another one.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals((long) gulu.getId(), shadowOf(a).getResultIntent().getLongExtra("village_id", 0));
        assertTrue(a.isFinishing());

        // Once the table is empty, a fresh screen shows the empty container with its message, read
        // through PatientDetailsTest.text.
        Village.deleteAll(Village.class);
        VillageSearchActivity empty = start(VillageSearchActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.rtl_empty_container).getVisibility());
        assertEquals("No villages found", PatientDetailsTest.text(empty.getWindow().getDecorView(), R.id.txt_empty_message));
    }

    /**
     * Saves a patient whose ref no is "REF-" plus the name and whose nextFollowUp is the date
     * formatted yyyy-MM-dd.
     */
    private static Patient followUp(String name, Date date, int clinicId) {
        Patient p = PatientListTest.patient(name, "REF-" + name, clinicId);
        p.nextFollowUp = new SimpleDateFormat("yyyy-MM-dd").format(date);
        p.save();
        return p;
    }

    @Test
    public void calendarMarksClinicFollowUpsAndListsADaysPatients() {
        Calendar nextMonth = Calendar.getInstance();
        // The day is set to 1 before a month is added, so the result is the 1st of next month
        // whatever today's date is.
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        Date today = new Date();
        Patient sarah = followUp("Sarah", today, 1);
        followUp("John", today, 1);
        // Peter belongs to clinic 2, so today shows only Sarah and John: 2 rows and 2 calendar
        // events.
        followUp("Peter", today, 2);
        followUp("Aisha", nextMonth.getTime(), 1);

        CalendarActivity a = start(CalendarActivity.class);
        CompactCalendarView calendar = a.findViewById(R.id.cln_calendar);
        ViewGroup patients = a.findViewById(R.id.ln_patients);
        assertEquals(2, patients.getChildCount());
        // The rows are checked right away but the markers through waitFor, because the markers are
        // added after start returns.
        waitFor(() -> calendar.getEvents(today).size() == 2);

        // One scroll moves to next month, where Aisha is the only follow-up.
        calendar.scrollRight();
        assertEquals(1, patients.getChildCount());
        assertEquals("Aisha", PatientDetailsTest.text(patients.getChildAt(0), R.id.txt_name));
        waitFor(() -> calendar.getEvents(nextMonth.getTime()).size() == 1);
        patients.getChildAt(0).performClick();
        Intent details = nextStarted(a);
        assertEquals(PatientDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Aisha was saved after Sarah, so a larger id than Sarah's shows that her row, not a today
        // row, was opened.
        assertTrue(details.getLongExtra("patient_id", 0) > sarah.getId());

        // A second scroll moves two months ahead, where nobody is due; next month's markers are
        // cleared and the no-patients text replaces the list.
        calendar.scrollRight();
        waitFor(() -> calendar.getEvents(nextMonth.getTime()).isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_no_patients).getVisibility());
        assertEquals(View.GONE, patients.getVisibility());
    }

    private static String labels(StatsActivity a, int chartId) {
        // Reads the entry labels of a chart's first data set in order and joins them with ";", to
        // compare with the server's item names below.
        PieDataSet set = (PieDataSet) ((PieChart) a.findViewById(chartId)).getData().getDataSetByIndex(0);
        return set.getEntries().stream().map(e -> e.getLabel()).collect(Collectors.joining(";"));
    }

    private static String labels(List<StatItem> items) {
        return items.stream().map(i -> i.name).collect(Collectors.joining(";"));
    }

    @Test
    public void statsDrawThreePieChartsFromServerThenFromCache() throws Exception {
        // The expected stats are fetched from the test server through the app's own API client
        // before the screen is started.
        DashStats stats = APIClient.getClient(RuntimeEnvironment.getApplication()).create(APIInterface.class)
                .getDashStats().execute().body();
        StatsActivity a = start(StatsActivity.class);
        // Waits until the gender chart has data before comparing all three charts.
        waitFor(() -> ((PieChart) a.findViewById(R.id.gender_pie_chart)).getData() != null);
        assertEquals(labels(stats.statuses), labels(a, R.id.statuses_pie_chart));
        assertEquals(labels(stats.ages), labels(a, R.id.age_pie_chart));
        assertEquals(labels(stats.genders), labels(a, R.id.gender_pie_chart));
        // A successful load also caches the stats under dash_stats, which the offline start below
        // draws from.
        assertNotNull(Prefs.getString("dash_stats", null));
        // The values are labelled as percentages, so they are drawn as shares of the whole.
        assertTrue(((PieChart) a.findViewById(R.id.gender_pie_chart)).isUsePercentValuesEnabled());

        // Offline, the cached stats are drawn.
        server.stop();
        // With the server stopped, a new screen draws the cached genders and hides the progress
        // view.
        StatsActivity offline = start(StatsActivity.class);
        assertEquals(labels(stats.genders), labels(offline, R.id.gender_pie_chart));
        assertEquals(View.GONE, offline.findViewById(R.id.prog).getVisibility());
    }

    @Test
    public void fetchDataScreenStartsTheRefreshJob() {
        // The check is made against the count taken before, not against 1, so requests that were
        // already queued do not affect it.
        int before = JobManager.instance().getAllJobRequestsForTag("refresh_data_items").size();
        start(FetchDataActivity.class);
        assertEquals(before + 1, JobManager.instance().getAllJobRequestsForTag("refresh_data_items").size());
        // Starting the screen only schedules the job; nothing is stored until runJob runs it.
        assertEquals(0, Patient.count(Patient.class));
        assertEquals(Job.Result.SUCCESS, runJob("refresh_data_items"));
        assertTrue(Patient.count(Patient.class) > 0);
    }
}
