package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.models.Profile;
import com.valroto.cdic.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** The Dashboard sends the FCM token (update_fcm_token) and saves the profile it gets back. */
public class FcmTokenTest extends CDiCTestCase {

    /**
     * Google's token service can't be reached here, so the token never arrives from it: the test
     * puts it in firebase-iid's own token store (as a token fetched earlier is kept), from which
     * FirebaseMessaging.getToken() hands it to the app's callback.
     */
    private static void tokenFetchedEarlier(String token) throws Exception {
        Class<?> store = Class.forName("com.google.firebase.iid.Store");
        Constructor<?> create = store.getConstructor(android.content.Context.class);
        create.setAccessible(true);
        Method save = store.getMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(create.newInstance(RuntimeEnvironment.getApplication()), "", "100000000000", "*", token, "38");
    }

    private long tokenUploads() {
        return server.requests().stream().filter(r -> r.path.endsWith("/update_fcm_token")).count();
    }

    @Test
    public void tokenIsSentAndReturnedProfileSaved() throws Exception {
        login("nurse", "nurse123");
        JsonObject renamed = new JsonObject();
        renamed.addProperty("id", 4);
        renamed.addProperty("name", "Esther N. Nurse");
        server.put("users", renamed);
        tokenFetchedEarlier("fcm-token-1");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        AccountTest.dashboard();
        waitFor(() -> tokenUploads() > 0);
        waitFor(() -> "Esther N. Nurse".equals(AccountManager.getProfile().name));
        StubServer.Received upload = server.requests().stream()
                .filter(r -> r.path.endsWith("/update_fcm_token")).findFirst().get();
        assertEquals("fcm_token=fcm-token-1&app_version=38&device_id=device-1", upload.body);
        assertEquals("fcm-token-1", server.row("users", 4).get("fcm_token").getAsString());
        assertEquals(1, Profile.count(Profile.class));
        assertTrue(Prefs.getLong("fcm_token_last_updated", 0) > 0);

        // Sent at most every 30 minutes.
        server.clearRequests();
        AccountTest.dashboard();
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("/check-update")));
        assertEquals(0, tokenUploads());
    }
}
