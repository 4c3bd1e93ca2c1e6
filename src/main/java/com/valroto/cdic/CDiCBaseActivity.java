/*
 * Base for the app's activities. It loads the account profile on creation, wraps the base context
 * for the font interceptor and appends the version code to every title. The toolbar home button
 * and the back button both go through backPressed, which can restart the dashboard as a fresh task
 * when the launching intent asks for it.
 */
package com.valroto.cdic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.valroto.cdic.activities.DashboardActivity;
import com.valroto.cdic.models.Profile;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class CDiCBaseActivity extends AppCompatActivity {

    public Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = AccountManager.getProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // backPressed finishes the activity; the call still falls through to super for the
            // default return value.
            backPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        // String.valueOf turns a null title into "null". For example, "Patients" becomes "Patients
        // - v42" when the version code is 42.
        StringBuilder sb = new StringBuilder(String.valueOf(title));
        sb.append(" - v").append(Utils.getVersionCode(this));
        super.setTitle(sb.toString());
    }

    @Override
    public void onBackPressed() {
        // super normally finishes the activity already; backPressed may then launch the dashboard
        // and calls finish again.
        super.onBackPressed();

        backPressed();
    }

    private void backPressed() {
        //check if the activity needs to redirect to dashboard landing
        if (getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false)) {
            Intent intent = new Intent(this, DashboardActivity.class);
            // NEW_TASK with CLEAR_TASK empties the existing task, so the dashboard becomes its
            // only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // This wrapping lets the ViewPump font interceptor set up in CDiCApp apply to views this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
