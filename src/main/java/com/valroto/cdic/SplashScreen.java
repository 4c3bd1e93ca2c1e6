/*
 * Entry screen with two paths. Normally it shows a splash layout for two seconds, then opens the
 * dashboard or the login screen. When its extras carry a "timestamp" string, it treats the extras
 * as a data message, hands them to MessagingService.handleDataMessage with direct set, and
 * finishes at once. The delayed start is posted on a handler, and onDestroy removes the pending
 * callback, so leaving the splash early opens no next screen.
 */
package com.valroto.cdic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.valroto.cdic.activities.DashboardActivity;
import com.valroto.cdic.activities.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

    /**
     * Delay in milliseconds before startApp runs.
     */
    private static int SPLASH_TIME_OUT = 2000;

    // Posts startApp. Its pending callback is removed when the splash is destroyed.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only the presence of a "timestamp" string chooses the path; its value is otherwise
            // unused.
            String data = extras.getString("timestamp");
            if (data != null) {
                handleDataNotification(extras);
                // handleDataMessage may start a detail activity itself, or for update actions only
                // start a background fetch, leaving nothing on screen.
                finish();
            } else {
                setContentView(R.layout.splashscreen);
                startSplashTimeout(SPLASH_TIME_OUT);
            }
        } else {
            setContentView(R.layout.splashscreen);
            startSplashTimeout(SPLASH_TIME_OUT);
        }
    }

    private void startSplashTimeout(int delayMillis) {
        // The no-argument Handler uses the looper of the thread that built the activity, the main
        // one.
        handler.postDelayed(() -> startApp(), delayMillis);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startApp() {
        Intent intent;
        // Login state is read when the delay ends, not when the splash was created.
        if (AccountManager.isLoggedIn()) {
            intent = new Intent(this, DashboardActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        // The chosen screen starts a fresh task, so back doesn't return to the splash.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void handleDataNotification(Bundle data) {
        JSONObject json = new JSONObject();
        for (String key : data.keySet()) {
            try {
                // Each key is tried on its own, so a value that fails is logged and skipped
                // without stopping the loop.
                json.put(key, data.get(key));
            } catch (JSONException e) {
                Utils.log("Failed to convert bundle to JSON -> " + e.getMessage());
            }
        }

        // direct=true starts the detail activity immediately instead of posting a notification.
        MessagingService.handleDataMessage(this, json, true);
    }
}
