/*
 * Opens the dashboard as the nurse, with one stored product, and checks what the update check
 * shows. When the server offers a newer build, an update dialog appears whose positive button
 * downloads cdic.apk into the app's external files folder. Otherwise a stock usage reminder
 * appears that leads to the record usage screen. Whether the reminder shows, and whether it can be
 * cancelled, depends on how long ago last_stock_update was set.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.DashboardActivity;
import com.valroto.cdic.activities.RecordUsageActivity;
import com.valroto.cdic.models.Product;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Check-update offers the server's APK, else reminds to record stock usage. */
public class UpdateCheckTest extends CDiCTestCase {

    @Before
    public void loginWithProducts() throws Exception {
        login("nurse", "nurse123");
        Product product = new Product();
        product.name = "Insulin";
        product.qty = 10;
        product.save();
    }

    /**
     * Waits until any alert dialog has been shown, then returns the latest one.
     */
    private static AlertDialog shownDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateIsDownloadedIntoAppStorage() {
        AccountTest.dashboard();
        AlertDialog dialog = shownDialog();
        assertEquals("Update CDiC App", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cdic.apk");
        waitFor(apk::exists);
        assertTrue(apk.length() > 0);
    }

    @Test
    public void noUpdateRemindsOfStockUsageAndUpdateOpensRecordUsage() {
        // With latest version 38 the server offers no update, so the stock reminder is shown
        // instead.
        server.setLatestVersion(38);
        DashboardActivity dashboard = AccountTest.dashboard();
        AlertDialog dialog = shownDialog();
        assertEquals("Update Stock", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable()); // never updated: 30 days or more
        // Showing the reminder stores its time in last_stock_reminder.
        assertTrue(Prefs.getLong("last_stock_reminder", 0) > 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RecordUsageActivity.class.getName(), nextStarted(dashboard).getComponent().getClassName());
    }

    @Test
    public void reminderOnlyAfterAWeekWithoutStockUpdate() {
        server.setLatestVersion(38);
        // Six days after a stock update, the check-update request is made but no reminder is
        // shown. At eight days, exactly one dialog appears and it can be cancelled.
        Prefs.putLong("last_stock_update", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));
        AccountTest.dashboard();
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("/check-update")));

        Prefs.putLong("last_stock_update", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        AccountTest.dashboard();
        AlertDialog dialog = shownDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf(dialog).isCancelable());
    }
}
