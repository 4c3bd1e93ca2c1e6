/*
 * Drives the login screen through its fields and button, then checks what the account manager and
 * preferences hold. A good login stores the token and profile and opens the dashboard; a wrong
 * password shows the server's message and stores nothing; blank fields are refused before any
 * request is sent.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.DashboardActivity;
import com.valroto.cdic.activities.LoginActivity;
import com.valroto.cdic.models.Profile;

import org.junit.Test;

/** Login stores the token and profile and opens the Dashboard; a wrong password is refused. */
public class LoginTest extends CDiCTestCase {

    /**
     * Starts a fresh login screen on each call, fills both fields and clicks login; the screen is
     * returned so callers can read what it started.
     */
    private LoginActivity submit(String username, String password) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.txt_username)).setText(username);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void loginStoresTokenAndProfileAndOpensDashboard() {
        LoginActivity login = submit("nurse", "nurse123");
        // Login finishes in the background, so the test waits for the logged-in state.
        waitFor(() -> AccountManager.isLoggedIn());
        assertEquals(AccountManager.getProfile().token, Prefs.getString(AccountManager.TOKEN, null));
        assertEquals("nurse", AccountManager.getProfile().role);
        assertEquals(DashboardActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndStoresNothing() {
        submit("nurse", "wrong");
        waitFor(() -> lastToast() != null);
        assertEquals("Invalid username or password", lastToast());
        assertFalse(AccountManager.isLoggedIn());
        assertNull(Profile.first(Profile.class));
    }

    @Test
    public void emptyUsernameOrPasswordIsAskedFor() {
        // A username of a single space counts as empty, so the input is trimmed before the check;
        // neither blank case reaches the server.
        submit(" ", "nurse123");
        assertEquals("Please enter your username", lastToast());
        submit("nurse", "");
        assertEquals("Please enter your password", lastToast());
        assertTrue(server.requests().isEmpty());
    }
}
