package com.valroto.cdic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.models.Profile;
import com.valroto.cdic.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import retrofit2.Response;

/**
 * Runs the app in Robolectric against the stand-in server, which each test starts afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CDiCTestCase {

    static {
        // On the device Retrofit and OkHttp see Android's VM and hand callbacks to the main thread.
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("cdic.server_url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in through the app's API client and stores token and profile as LoginActivity does. */
    protected Profile login(String username, String password) throws Exception {
        Response<Profile> response = APIClient.getClient(RuntimeEnvironment.getApplication())
                .create(APIInterface.class).login(username, password).execute();
        Profile profile = response.body();
        Prefs.putString(AccountManager.TOKEN, profile.token);
        profile.save();
        return profile;
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until the condition holds, as delayed
     * posts fall due and network replies arrive.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the pending requests of a job tag the way the platform's job service does. */
    protected static Job.Result runJob(String tag) {
        Job.Result result = null;
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
            JobProxy.Common common = new JobProxy.Common(RuntimeEnvironment.getApplication(),
                    new JobCat("test"), request.getJobId());
            JobRequest pending = common.getPendingRequest(true, true);
            if (pending != null) {
                result = common.executeJobRequest(pending, null);
            }
        }
        return result;
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        return controller.setup().get();
    }

    protected static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    /** The activity that the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the toolbar's search box and submits the query, as the keyboard's search key does. */
    protected static void submitSearch(Activity activity, String query) {
        android.view.MenuItem item = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((androidx.appcompat.widget.SearchView) item.getActionView()).setQuery(query, true);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The platform creates the manifest's content providers when the process starts, Robolectric
     * only on first use: start FirebaseInitProvider so FirebaseApp is initialized as on a device,
     * for this test's app (Firebase's static instances would otherwise outlive the previous one's).
     */
    @Before
    public void startFirebaseInitProvider() throws Exception {
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        com.google.firebase.iid.FirebaseInstanceId.clearInstancesForTest();
        // Dexter's request state would also outlive the previous test's app, as a pending
        // request that refuses every later one.
        java.lang.reflect.Field dexter = com.karumi.dexter.Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.valroto.cdic.firebaseinitprovider").release();
    }

    /** Fetches a patient from the server through the app's API client and stores it locally. */
    protected static com.valroto.cdic.models.Patient savePatient(long id) throws Exception {
        com.valroto.cdic.models.Patient patient = APIClient.getClient(RuntimeEnvironment.getApplication())
                .create(APIInterface.class).getPatient(id).execute().body();
        patient.save();
        return patient;
    }

    /** Taps a date field and picks the date (month zero-based) in the picker dialog it opens. */
    protected static void pickDate(android.view.View field, int year, int month, int day) {
        field.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        com.tsongkha.spinnerdatepicker.DatePickerDialog dialog = (com.tsongkha.spinnerdatepicker.DatePickerDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(year, month, day);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Whether a one-off (start now) request of the job tag is pending, as a screen's save starts it. */
    protected static boolean startedNow(String tag) {
        return JobManager.instance().getAllJobRequestsForTag(tag).stream().anyMatch(r -> !r.isPeriodic());
    }
}
