/*
 * Runs the SMS-code login, logout and rejected-session flows through real activities against the
 * server each test starts. Tests read the outcome from toasts, the login state, stored preferences
 * and tables, and the intent the activity started last. The dashboard is always started through
 * the helper below, which grants its permissions first.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.orm.SugarRecord;
import com.orm.util.ReflectionUtil;
import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.DashboardActivity;
import com.valroto.cdic.activities.LoginActivity;
import com.valroto.cdic.models.Notification;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Profile;
import com.valroto.cdic.models.Visit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** SMS code, logout, session expiry. */
public class AccountTest extends CDiCTestCase {

    /**
     * Grants storage, install and notification permissions to the app before the dashboard starts,
     * so they are already held when it runs.
     */
    static DashboardActivity dashboard() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.POST_NOTIFICATIONS);
        return start(DashboardActivity.class);
    }

    @Test
    public void smsCodeIsAskedAndOnlyTheRightOneLogsIn() {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.txt_username)).setText("doctor");
        ((EditText) login.findViewById(R.id.txt_password)).setText("doctor123");
        login.findViewById(R.id.btn_login).performClick();
        // The progress dialog shows first; the code popup follows the reply.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_code) != null);
        // The popup is taken only once it holds the code field. A dialog without it, such as the
        // progress dialog, would make the lookups below fail.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = popup.findViewById(R.id.txt_code);

        // An empty code is refused with a message and the popup stays open. A wrong code is
        // refused the same way: nothing is logged in and no profile row is written.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter verification code", lastToast());
        code.setText("111111");
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Incorrect verification code", lastToast());
        assertFalse(AccountManager.isLoggedIn());
        assertNull(Profile.first(Profile.class));

        // The spaces around the code do not cause a rejection. After login, the token in
        // preferences equals the stored profile's token, the popup is dismissed and the dashboard
        // is started.
        code.setText(" 482916 ");
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AccountManager.getProfile().token, Prefs.getString(AccountManager.TOKEN, null));
        assertEquals("doctor", AccountManager.getProfile().username);
        assertFalse(popup.isShowing());
        assertEquals(DashboardActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void logoutClearsProfilePreferencesAndTablesAndOpensLogin() throws Exception {
        login("nurse", "nurse123");
        DashboardActivity dashboard = dashboard();
        // This waits for notifications and runs the data refresh job, so that patients and visits
        // are stored. The logout that follows then has rows to clear.
        waitFor(() -> Notification.count(Notification.class) > 0);
        runJob("refresh_data_items");
        assertTrue(Patient.count(Patient.class) > 0 && Visit.count(Visit.class) > 0);
        while (nextStarted(dashboard) != null) ;

        // The empty loop just above drains every intent the dashboard has started so far. After
        // it, the next started intent can only come from the logout.
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        dashboard.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        assertEquals("You have been logged out", lastToast());
        assertFalse(AccountManager.isLoggedIn());
        assertTrue(Prefs.getAll().isEmpty());
        // Every Sugar domain table must be empty after logout, not just the profile table. The
        // table name is given as the assertion message, so a failure names the table that kept
        // rows.
        for (Class c : ReflectionUtil.getDomainClasses(dashboard)) {
            assertEquals(c.getSimpleName(), 0, SugarRecord.count(c));
        }
        Intent intent = nextStarted(dashboard);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen opens with FLAG_ACTIVITY_CLEAR_TASK set, so the task no longer holds
        // the dashboard behind it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void rejectedTokenIsDroppedAndLoginOpens() throws Exception {
        login("nurse", "nurse123");
        // The stored token is replaced with one the server rejects. The dashboard's first request
        // then fails, the session is dropped and the login screen opens.
        Prefs.putString(AccountManager.TOKEN, "expired");
        DashboardActivity dashboard = dashboard();
        waitFor(() -> !AccountManager.isLoggedIn());
        Intent intent = nextStarted(dashboard);
        assertNotNull(intent);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
