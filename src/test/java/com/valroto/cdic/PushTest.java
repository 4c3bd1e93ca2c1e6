/*
 * Robolectric tests that hand data-only RemoteMessages to MessagingService, then check the
 * notifications it posts, the records it fetches and what SplashScreen opens from push extras. The
 * push helper builds a message from alternating keys and values, passes it to a new service and
 * then idles so queued work runs. In these tests, action 1 and action 2 post notifications that
 * lead to stock or notification details, while action 3 and action 4 fetch a patient or a visit
 * from the test server; a push that lacks a message or an id posts nothing. Every test logs in as
 * the nurse first.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.valroto.cdic.activities.NotificationDetailActivity;
import com.valroto.cdic.activities.StockDetailsActivity;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Visit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/** Push messages handed to MessagingService as the FCM host does, and a tapped push opening the app. */
public class PushTest extends CDiCTestCase {

    private static void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, e.g. ("action", "1", "id", "1") becomes {action=1,
        // id=1}.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // A new service is built and created through Robolectric for each push, so no state
        // carries over from one message to the next.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").setData(data).build());
        // idle() from CDiCTestCase runs the work the service queued, so callers can assert
        // straight away.
        idle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void newSupplyAndNewNotificationPostNotificationsThatOpenTheirDetails() throws Exception {
        login("nurse", "nurse123");
        push("action", "1", "id", "1", "title", "New supply", "message", "Insulin is on its way");
        push("action", "2", "id", "2", "title", "New notification", "message", "Stock delivery scheduled");

        // Each notification is posted under the push's id, so the id 1 and id 2 pushes can be
        // looked up as notifications 1 and 2.
        assertEquals(2, notifications().size());
        android.app.Notification supply = notifications().getNotification(1);
        assertEquals("Insulin is on its way", supply.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The intent saved in the content PendingIntent shows what a tap opens:
        // StockDetailsActivity, with the push id as stock_id.
        Intent stock = shadowOf(supply.contentIntent).getSavedIntent();
        assertEquals(StockDetailsActivity.class.getName(), stock.getComponent().getClassName());
        assertEquals(1L, stock.getLongExtra("stock_id", 0));

        Intent notification = shadowOf(notifications().getNotification(2).contentIntent).getSavedIntent();
        assertEquals(NotificationDetailActivity.class.getName(), notification.getComponent().getClassName());
        assertEquals(2L, notification.getLongExtra("notification_id", 0));
    }

    @Test
    public void pushWithoutTextOrIdPostsNothing() throws Exception {
        login("nurse", "nurse123");
        // The first push has no message and the second has no id; both are dropped.
        push("action", "1", "id", "1", "title", "New supply");
        push("action", "2", "title", "New notification", "message", "no id");
        assertEquals(0, notifications().size());
    }

    @Test
    public void patientAndVisitUpdatesAreFetchedAndSaved() throws Exception {
        login("nurse", "nurse123");
        JsonObject patient = server.row("patients", 2);
        patient.addProperty("name", "John Okello Updated");
        server.put("patients", patient);
        JsonObject visit = server.row("visits", 3);
        visit.addProperty("clinical_notes", "Changed on the server");
        server.put("visits", visit);

        // a local copy still waiting to sync is kept
        Patient local = new Patient();
        // Patient 3 exists locally with syncStatus "syncing"; its push still requests
        // get_patient/3, yet the local edit must remain.
        local.setId(3L);
        local.name = "Aisha edited here";
        local.syncStatus = "syncing";
        local.save();
        push("action", "3", "id", "3");
        // Waiting for get_patient/3 to reach the server means the assertions below also cover that
        // first fetch.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("get_patient/3")));

        // Action 3 fetches patient 2 and action 4 fetches visit 3.
        push("action", "3", "id", "2");
        push("action", "4", "id", "3");

        // The fetched records are saved asynchronously, so the test polls until both exist.
        waitFor(() -> Patient.findById(Patient.class, 2L) != null && Visit.findById(Visit.class, 3L) != null);
        assertEquals("John Okello Updated", Patient.findById(Patient.class, 2L).name);
        assertEquals("Changed on the server", Visit.findById(Visit.class, 3L).clinicalNotes);
        assertEquals("Aisha edited here", Patient.findById(Patient.class, 3L).name);
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("get_patient/2")));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("get_visit/3")));
    }

    @Test
    public void tappedPushOpensTheDetailAtOnce() throws Exception {
        login("nurse", "nurse123");
        // Each row holds the action, the id, the expected activity and the extra that must carry
        // the id.
        String[][] pushes = {{"1", "7", StockDetailsActivity.class.getName(), "stock_id"},
                {"2", "1", NotificationDetailActivity.class.getName(), "notification_id"}};
        for (String[] p : pushes) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class);
            // Push fields arrive as string extras on the splash intent, and the opened screen gets
            // the id parsed into a long extra.
            intent.putExtra("timestamp", "1765000000");
            intent.putExtra("action", p[0]);
            intent.putExtra("id", p[1]);
            intent.putExtra("title", "Title");
            intent.putExtra("message", "Message");
            SplashScreen splash = start(SplashScreen.class, intent);

            // The detail screen is started directly from the splash screen, which finishes itself.
            Intent opened = nextStarted(splash);
            assertEquals(p[2], opened.getComponent().getClassName());
            assertEquals(Long.parseLong(p[1]), opened.getLongExtra(p[3], 0));
            assertTrue(splash.isFinishing());
        }
    }
}
