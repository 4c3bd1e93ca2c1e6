/*
 * Checks the two manual triggers of a full sync, the drawer's sync item and a connectivity
 * broadcast. Each case clears the JobManager and then expects exactly one request for each of the
 * eleven tags.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evernote.android.job.JobManager;
import com.google.android.material.navigation.NavigationView;
import com.valroto.cdic.activities.DashboardActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sync now (drawer) and a network coming back (ConnectivityReceiver, from the manifest) run every sync job. */
public class SyncNowTest extends CDiCTestCase {

    /**
     * Lists the same tags as SchedulingTest's table. The two lists have to be kept in step by
     * hand.
     */
    private static final String[] TAGS = {"sync_patients", "sync_visits", "sync_a1c", "sync_examination",
            "sync_diagnosis", "sync_stocks", "sync_submissions", "sync_admissions", "sync_universal_screenings",
            "sync_read_at", "refresh_data_items"};

    /**
     * Exactly one request per tag is required, so a trigger that schedules a tag twice fails.
     */
    private static void assertEveryJobScheduled() {
        for (String tag : TAGS) {
            assertEquals(tag, 1, JobManager.instance().getAllJobRequestsForTag(tag).size());
        }
    }

    @Test
    public void syncNowRunsEveryJob() throws Exception {
        login("nurse", "nurse123");
        DashboardActivity dashboard = AccountTest.dashboard();
        // Requests left from app start are cancelled, so only those scheduled by the drawer action
        // are counted.
        JobManager.instance().cancelAll();
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        dashboard.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_sync_data));
        assertEveryJobScheduled();
    }

    @Test
    public void networkBackRunsEveryJobAndNoNetworkNone() {
        Context app = RuntimeEnvironment.getApplication();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after being cleared.
        NetworkInfo network = cm.getActiveNetworkInfo();
        JobManager.instance().cancelAll();
        // With no active network, the broadcast must schedule nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(change);
        idle();
        assertTrue(JobManager.instance().getAllJobRequests().isEmpty());
        // Checks the saved network is non-null, so the second broadcast really reports a
        // connection.
        assertTrue(network != null);

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(change);
        idle();
        assertEveryJobScheduled();
    }
}
