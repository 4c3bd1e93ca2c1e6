/*
 * Opens the dashboard as a nurse, a data clerk and a screener, and checks what each role sees and
 * where each control leads. The dashboard helper logs in, grants runtime permissions and starts
 * the activity. Tests either seed local rows or stub server rows before it opens, or run the
 * refresh_data_items job afterwards so cached forms appear. nextStarted hands back the next
 * started intent, or null when there is none, so tests drain any intent started on opening before
 * checking clicks. Nurses get the summary container, clerks the forms list, and screeners the
 * universal screening fragment.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.*;
import com.valroto.cdic.models.Form;
import com.valroto.cdic.models.Notification;
import com.valroto.cdic.models.Product;
import com.valroto.cdic.models.UniversalScreening;
import com.valroto.cdic.models.Visit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

/** The dashboard of clinic staff, data clerks and screeners. */
public class DashboardTest extends CDiCTestCase {

    /**
     * Logs in with the given account, then grants storage, package install and notification
     * permissions to the application before the dashboard starts, so the activity opens with them
     * already held.
     */
    private DashboardActivity dashboard(String user, String password) throws Exception {
        login(user, password);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.POST_NOTIFICATIONS);
        return start(DashboardActivity.class);
    }

    /**
     * Stores a visit with a fixed id so that list items and intent extras can be matched to it;
     * visitDate is written by LocalDate.toString in ISO year-month-day form.
     */
    private static void visit(long id, int clinicId, LocalDate date) {
        Visit visit = new Visit();
        visit.setId(id);
        visit.clinicId = clinicId;
        visit.visitDate = date.toString();
        visit.patient = "Patient " + id;
        visit.save();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static MenuItem navItem(android.app.Activity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    @Test
    public void nurseSeesSummaryChartLatestVisitsProductsAndUnreadBadge() throws Exception {
        LocalDate now = LocalDate.now();
        // Eleven clinic 1 visits spread by i % 3: i = 0, 3, 6, 9 fall in this month on days 1, 4,
        // 7 and 10; i = 1, 4, 7, 10 fall in the previous month; and i = 2, 5, 8 fall two months
        // back. That gives 4, 4 and 3 visits, the last three chart bars.
        for (int i = 0; i < 11; i++) {
            visit(100 + i, 1, now.minusMonths(i % 3).withDayOfMonth(1 + i));
        }
        visit(200, 2, now);
        visit(201, 1, now.minusMonths(12));
        Product product = new Product();
        product.name = "Insulin syringes";
        product.qty = 300;
        product.save();
        // Last sync time three hours ago in milliseconds; the label is compared with the same
        // instant converted to seconds, the unit given to Utils.getDateFromTimestamp here.
        long synced = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3);
        Prefs.putLong("data_last_synced", synced);

        DashboardActivity dashboard = dashboard("nurse", "nurse123");

        assertEquals("Welcome Esther Nurse", text(dashboard, R.id.txt_dash_name));
        assertEquals("Mulago Diabetes Clinic", text(dashboard, R.id.txt_subtitle));
        assertEquals("3", text(dashboard, R.id.txt_patients));
        assertEquals("3", text(dashboard, R.id.txt_visits));
        assertEquals("Last Synced: " + Utils.getDateFromTimestamp(TimeUnit.MILLISECONDS.toSeconds(synced)),
                text(dashboard, R.id.txt_last_synced));

        // 12 months, oldest first: this month holds visits 0, 3, 6, 9; a year ago and clinic 2 don't count
        BarDataSet set = ((BarChart) dashboard.findViewById(R.id.visits_bar_chart)).getData().getDataSetByIndex(0);
        // One entry per month: index 9 is two months back with visits 2, 5 and 8, index 10 is last
        // month with four, index 11 is this month with four, and earlier months are 0.
        assertEquals(12, set.getEntryCount());
        float[] expected = {0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4, 4};
        for (int i = 0; i < 12; i++) {
            BarEntry entry = set.getEntryForIndex(i);
            assertEquals("month " + i, expected[i], entry.getY(), 0);
        }

        ListView visits = dashboard.findViewById(R.id.lst_visits);
        // The latest visits list is capped at ten rows although more visits are stored, and is
        // sorted newest first: its first row is visit 109, this month's day 10.
        assertEquals(10, visits.getAdapter().getCount());
        Visit newest = (Visit) visits.getAdapter().getItem(0);
        assertEquals(now.withDayOfMonth(10).toString(), newest.visitDate);
        assertEquals("Patient 109", ((TextView) visits.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        // Clicking the first row opens visit details with visit_id 109, the id given to that
        // visit.
        shadowOf(visits).performItemClick(0);
        Intent intent = nextStarted(dashboard);
        assertEquals(VisitDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(109L, intent.getLongExtra("visit_id", 0));

        LinearLayout products = dashboard.findViewById(R.id.ln_stock);
        // The stock panel shows one row per stored product, with the quantity as text.
        assertEquals(1, products.getChildCount());
        assertEquals("300", ((TextView) products.getChildAt(0).findViewById(R.id.txt_qty)).getText().toString());

        // get-notifications: both seeded notifications are unread
        waitFor(() -> Notification.count(Notification.class) == 2);
        MenuItem bell = ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_notifications);
        assertEquals("2", ((TextView) bell.getActionView().findViewById(
                com.mikepenz.actionitembadge.library.R.id.menu_badge)).getText().toString());
        // Selecting the bell item through onOptionsItemSelected opens the notification list.
        dashboard.onOptionsItemSelected(bell);
        assertEquals(NotificationListActivity.class.getName(), nextStarted(dashboard).getComponent().getClassName());
    }

    @Test
    public void everyDrawerEntryAndButtonOpensItsScreen() throws Exception {
        DashboardActivity dashboard = dashboard("nurse", "nurse123");
        // Drains the intent the dashboard starts while opening, so each nextStarted below sees
        // only the intent from one click.
        nextStarted(dashboard);
        // the forms behind the shortcuts arrive with the data refresh
        assertEquals(Job.Result.SUCCESS, runJob("refresh_data_items"));
        idle();
        // Running the data refresh alone leaves the last synced label at Never.
        assertEquals("Last Synced: Never", text(dashboard, R.id.txt_last_synced));

        // Each row holds a view id, the expected activity class and a number. The number is the
        // picker_mode extra for the patient list, the form id for form details, and unused
        // otherwise. The patient list serves several shortcuts, which differ only in picker_mode.
        Object[][] buttons = {
                {R.id.btn_new_patient, NewPatientActivity.class, 0},
                {R.id.btn_new_visit, PatientListActivity.class, 1},
                {R.id.btn_new_a1c, PatientListActivity.class, 2},
                {R.id.btn_new_examination, PatientListActivity.class, 3},
                {R.id.btn_new_admission, PatientListActivity.class, 5},
                {R.id.btn_new_clinical_notes, PatientListActivity.class, 6},
                {R.id.btn_record_usage, RecordUsageActivity.class, 0},
                {R.id.btn_universal_screening, UniversalScreeningListActivity.class, 0},
                {R.id.btn_new_incidence_submission, FormDetailActivity.class, 9},
        };
        for (Object[] b : buttons) {
            dashboard.findViewById((int) b[0]).performClick();
            Intent intent = nextStarted(dashboard);
            assertEquals(((Class<?>) b[1]).getName(), intent.getComponent().getClassName());
            // Class objects are compared by identity; the Integer from the table is compared with
            // the boxed extra value.
            if (b[1] == PatientListActivity.class) assertEquals(b[2], intent.getIntExtra("picker_mode", 0));
            if (b[1] == FormDetailActivity.class) assertEquals(b[2], ((Form) intent.getSerializableExtra("form")).id);
        }

        Object[][] entries = {
                {R.id.nav_home, DashboardActivity.class, 0},
                {R.id.nav_patients, PatientListActivity.class, 0},
                {R.id.nav_visits, VisitListActivity.class, 0},
                {R.id.nav_admissions, AdmissionListActivity.class, 0},
                {R.id.nav_calendar, CalendarActivity.class, 0},
                {R.id.nav_supplies, StockListActivity.class, 0},
                {R.id.nav_stats, StatsActivity.class, 0},
                {R.id.nav_notifications, NotificationListActivity.class, 0},
                {R.id.nav_afinion_study, FormDetailActivity.class, 8},
                {R.id.nav_education, FormDetailActivity.class, 6},
                {R.id.nav_diabetes_screening, FormDetailActivity.class, 7},
        };
        // Each drawer entry must be visible to the nurse and must start its screen when fired
        // through performIdentifierAction; three entries open form details for forms 8, 6 and 7.
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        for (Object[] e : entries) {
            assertTrue(navItem(dashboard, (int) e[0]).isVisible());
            nav.getMenu().performIdentifierAction((int) e[0], 0);
            Intent intent = nextStarted(dashboard);
            assertEquals(((Class<?>) e[1]).getName(), intent.getComponent().getClassName());
            if (e[1] == FormDetailActivity.class) assertEquals(e[2], ((Form) intent.getSerializableExtra("form")).id);
        }
        // clinic staff have no forms list
        assertFalse(navItem(dashboard, R.id.nav_forms).isVisible());
        // The nurse layout shows the main container and hides the clerk's fields.
        assertTrue(visible(dashboard, R.id.container));
        assertFalse(visible(dashboard, R.id.clerk_fields));
    }

    @Test
    public void formShortcutWithoutTheDownloadedFormAsksForASync() throws Exception {
        DashboardActivity dashboard = dashboard("nurse", "nurse123");
        nextStarted(dashboard);
        // Clears any scheduled sync_patients job first, so the single request counted at the end
        // comes from the click.
        JobManager.instance().cancelAllForTag("sync_patients");

        dashboard.findViewById(R.id.btn_new_incidence_submission).performClick();

        // With no refresh run, the shortcut's form is missing, so the dashboard toasts, opens
        // nothing and schedules a patient sync instead.
        assertEquals("Diabetes screening form not yet downloaded. Please sync data to download.", lastToast());
        assertNull(nextStarted(dashboard));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("sync_patients").size());
    }

    @Test
    public void clerkSeesTheCachedFormsAndOpensOne() throws Exception {
        DashboardActivity dashboard = dashboard("clerk", "clerk123");
        // Before any forms are cached the clerk sees the empty container; after refresh_data_items
        // it is hidden.
        assertTrue(visible(dashboard, R.id.rtl_empty_container));

        // the forms arrive with the data refresh
        assertEquals(Job.Result.SUCCESS, runJob("refresh_data_items"));
        idle();
        assertFalse(visible(dashboard, R.id.rtl_empty_container));

        // The clerk layout replaces the main container with the clerk's fields and hides the
        // clinic drawer entries, leaving only the forms entry visible among those checked.
        assertFalse(visible(dashboard, R.id.container));
        assertTrue(visible(dashboard, R.id.clerk_fields));
        for (int id : new int[]{R.id.nav_patients, R.id.nav_visits, R.id.nav_calendar, R.id.nav_stats, R.id.nav_supplies}) {
            assertFalse(navItem(dashboard, id).isVisible());
        }
        assertTrue(navItem(dashboard, R.id.nav_forms).isVisible());

        ListView forms = dashboard.findViewById(R.id.lst_forms);
        // Six cached forms are listed; the second row is the foot examination form, and clicking
        // it passes that Form as the form extra.
        assertEquals(6, forms.getAdapter().getCount());
        assertEquals("Foot Examination", ((TextView) forms.getChildAt(1).findViewById(R.id.txt_name)).getText().toString());
        shadowOf(forms).performItemClick(1);
        Intent intent = nextStarted(dashboard);
        assertEquals(FormDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Foot Examination", ((Form) intent.getSerializableExtra("form")).title);
    }

    @Test
    public void screenerSeesUniversalScreeningsAndStartsANewOne() throws Exception {
        // Adds a screening made by user 1 to the stub server before the dashboard opens; after
        // sync three screenings are stored locally, but the list is expected to show two.
        JsonObject others = new JsonObject();
        others.addProperty("name", "Screened by the admin");
        others.addProperty("user_id", 1);
        others.addProperty("created", 1713408180);
        server.put("universal_screenings", others);
        DashboardActivity dashboard = dashboard("screener", "screener123");

        // The screener sees only the screener fields, and each clinic and form drawer entry
        // checked here is hidden.
        assertTrue(visible(dashboard, R.id.screener_fields));
        assertFalse(visible(dashboard, R.id.container));
        for (int id : new int[]{R.id.nav_patients, R.id.nav_visits, R.id.nav_admissions, R.id.nav_calendar,
                R.id.nav_supplies, R.id.nav_stats, R.id.nav_forms, R.id.nav_notifications}) {
            assertFalse(navItem(dashboard, id).isVisible());
        }
        // The screenings list is a fragment added under the tag universal_screening_list.
        assertTrue(dashboard.getSupportFragmentManager().findFragmentByTag("universal_screening_list")
                instanceof com.valroto.cdic.fragments.UniversalScreeningListFragment);

        ListView list = dashboard.findViewById(R.id.lst_universal_screenings);
        // Waits for the background sync to store all three screenings; the list then shows two
        // rows, the first being screening 2.
        waitFor(() -> UniversalScreening.count(UniversalScreening.class) == 3);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2L, (long) ((UniversalScreening) list.getAdapter().getItem(0)).getId());

        // The new screening button opens the universal screening entry screen.
        dashboard.findViewById(R.id.btn_new_universal_screening).performClick();
        assertEquals(UniversalScreeningActivity.class.getName(), nextStarted(dashboard).getComponent().getClassName());
    }
}
