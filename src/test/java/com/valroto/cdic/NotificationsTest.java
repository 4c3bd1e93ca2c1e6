/*
 * Covers the notification list, its search, the detail screen and the sync_read_at job against the
 * stub server. The list helper waits for both fetches the list makes, one in onCreate and one in
 * onResume, and then a short settle, so later assertions do not race a late reply. Opening a row
 * goes through a real item click and then starts the intent the list asked for. Opening a detail
 * records a read time locally, and the job sends it to the server and marks it saved.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.NotificationDetailActivity;
import com.valroto.cdic.activities.NotificationListActivity;
import com.valroto.cdic.models.Notification;
import com.valroto.cdic.stubserver.StubServer;

import org.junit.Test;

import java.net.URLDecoder;

/** Notification list and search, notification details, sync_read_at. */
public class NotificationsTest extends CDiCTestCase {

    /**
     * Waits for two rows, then for two get-notifications requests, then for 300 ms of wall time to
     * pass.
     */
    private ListView list(NotificationListActivity activity) {
        ListView listView = activity.findViewById(R.id.lst_forms);
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 2);
        // onCreate and onResume each fetch the list: let the second reply land too.
        waitFor(() -> server.requests().stream().filter(r -> r.path.contains("get-notifications")).count() == 2);
        long settled = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > settled);
        return listView;
    }

    /** Taps a row of the list and starts the screen it asks for. */
    private NotificationDetailActivity open(NotificationListActivity activity, ListView listView, int position) {
        // Passes a real row view to performItemClick, so the list's click listener gets the view
        // the adapter would give it.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        Intent intent = nextStarted(activity);
        assertEquals(NotificationDetailActivity.class.getName(), intent.getComponent().getClassName());
        return start(NotificationDetailActivity.class, intent);
    }

    @Test
    public void listShowsNotificationsNewestFirstAndSearchFiltersByTitle() throws Exception {
        login("nurse", "nurse123");
        NotificationListActivity activity = start(NotificationListActivity.class);
        ListView listView = list(activity);

        // The first fetch asks for notifications from 0.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("get-notifications/0")));
        assertEquals(2, Notification.count(Notification.class));
        assertEquals("Stock delivery scheduled", ((Notification) listView.getAdapter().getItem(0)).title);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The match ignores case: "GUIDE" finds "Updated treatment guidelines".
        submitSearch(activity, "GUIDE");
        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals("Updated treatment guidelines", ((Notification) listView.getAdapter().getItem(0)).title);
        // Clearing the query brings back the full list of two.
        search.setQuery("", false);
        waitFor(() -> listView.getAdapter().getCount() == 2);

        // A row reused from an unread notification for a read one loses the highlight.
        Notification read = (Notification) listView.getAdapter().getItem(1);
        read.read = 1700000000L;
        // Passes row 0's view as the convertView for row 1. Row 1 is now read, so the reused view
        // must be reset to the dark text colour rather than keep row 0's unread style.
        View row = listView.getAdapter().getView(1, listView.getAdapter().getView(0, null, listView), listView);
        assertEquals(activity.getColor(R.color.text_color_dark), ((TextView) row.findViewById(R.id.txt_title)).getCurrentTextColor());
    }

    @Test
    public void failedFetchStopsTheSpinnerAndShowsTheErrorOnRetry() throws Exception {
        login("nurse", "nurse123");
        // An expired token makes the fetch fail, and the retry then shows the error container.
        Prefs.putString(AccountManager.TOKEN, "expired");
        NotificationListActivity activity = start(NotificationListActivity.class);
        View error = activity.findViewById(R.id.rlt_error_container);
        activity.findViewById(R.id.img_retry).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        // With the server down the retry fails again. A refresh must end by clearing the spinner,
        // which the test set to refreshing first.
        server.stop();
        activity.findViewById(R.id.img_retry).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
        refresh.setRefreshing(true);
        activity.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void detailShowsBodyAndAttachmentsAndSyncsReadAt() throws Exception {
        login("nurse", "nurse123");
        NotificationListActivity activity = start(NotificationListActivity.class);
        // Row 1 of the list is the guidelines notification, which has two attachments.
        NotificationDetailActivity detail = open(activity, list(activity), 1);

        assertEquals("Updated treatment guidelines", ((TextView) detail.findViewById(R.id.txt_title)).getText().toString());
        // The body is loaded into the WebView as HTML, wrapped in a body element.
        String html = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<body>Please read the updated national diabetes treatment guidelines attached.</body>"));
        LinearLayout attachments = detail.findViewById(R.id.ln_attachments);
        assertEquals(2, attachments.getChildCount());
        assertEquals("foot-chart.png", ((TextView) attachments.getChildAt(1).findViewById(R.id.txt_name)).getText().toString());
        attachments.getChildAt(0).performClick();
        Intent view = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping an attachment opens it with ACTION_VIEW at the server's files path.
        assertEquals(server.url() + "files/guidelines-2024.pdf", view.getDataString());

        // Opening the detail stored a read time above zero on the local row.
        long read = Notification.findById(Notification.class, 1L).read;
        assertTrue(read > 0);
        runJob("sync_read_at");

        StubServer.Received sent = server.requests().get(server.requests().size() - 1);
        assertTrue(sent.path.endsWith("notifications/update-read-at"));
        // The job posts a form-encoded "items" value holding a JSON array with each notification's
        // id and read time. The test decodes it before comparing.
        assertEquals("items=[{\"id\":1,\"read\":" + read + "}]", URLDecoder.decode(sent.body, "UTF-8"));
        assertEquals(read, server.row("notifications", 1).get("read").getAsLong());
        assertTrue(server.row("notifications", 1).get("read_at_saved").getAsBoolean());
        assertTrue(Notification.findById(Notification.class, 1L).readAtSaved);
        // Only the opened notification was sent, so notification 2 keeps a read time of 0 on the
        // server.
        assertEquals(0, server.row("notifications", 2).get("read").getAsLong());
    }

    @Test
    public void notificationOpenedAgainStillShowsItsAttachments() throws Exception {
        login("nurse", "nurse123");
        NotificationListActivity activity = start(NotificationListActivity.class);
        ListView listView = list(activity);
        // Opens and closes row 1, then syncs its read time, so the second open works on an already
        // read and saved row.
        open(activity, listView, 1).finish();
        runJob("sync_read_at");

        NotificationDetailActivity again = open(activity, listView, 1);
        assertEquals(2, ((LinearLayout) again.findViewById(R.id.ln_attachments)).getChildCount());
        // Row 0 has no attachments, so its attachments wrapper is hidden. Opening it a second time
        // gives the same result.
        NotificationDetailActivity none = open(activity, listView, 0);
        assertEquals(View.GONE, none.findViewById(R.id.ln_attachments_wrap).getVisibility());
        assertEquals(View.GONE, open(activity, listView, 0).findViewById(R.id.ln_attachments_wrap).getVisibility());
    }
}
