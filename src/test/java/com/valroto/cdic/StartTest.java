/*
 * Runs the splash screen on Robolectric's paused main looper and checks which screen it launches,
 * depending on whether a token is stored in Prefs.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.DashboardActivity;
import com.valroto.cdic.activities.LoginActivity;

import org.junit.Test;

import java.time.Duration;

/** The splash shows for 2 s, then Login without a token, the Dashboard with one. */
public class StartTest extends CDiCTestCase {

    @Test
    public void splashOpensLoginWhenNoTokenIsStored() {
        SplashScreen splash = start(SplashScreen.class);
        // The 1900 ms step stops just short of the delay, so nothing may have launched yet. The
        // next 100 ms reaches 2000 ms and lets the delayed navigation fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void splashOpensDashboardWhenATokenIsStored() {
        // The token is stored before the activity starts, so the splash sees it when it decides
        // where to go.
        Prefs.putString(AccountManager.TOKEN, "stored-token");
        SplashScreen splash = start(SplashScreen.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(DashboardActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
