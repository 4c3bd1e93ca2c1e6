/*
 * Shows one saved universal screening read-only, looked up by the "screening_id" extra, and closes
 * with a toast when no record has that id. Empty age group, district, name and phone show as a
 * dash, and the contact row is hidden when both name and phone are empty. Back and up reopen the
 * screening list first when the screen was opened with REDIRECT_TO_LANDING.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.R;
import com.valroto.cdic.models.UniversalScreening;

public class UniversalScreeningDetailActivity extends CDiCBaseActivity {
    AQuery aq;
    long screeningId;
    UniversalScreening screening;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal_screening_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(this);
        // A missing extra gives 0, which is then looked up like any other id.
        screeningId = getIntent().getLongExtra("screening_id", 0);
        screening = UniversalScreening.findById(UniversalScreening.class, screeningId);
        // The return matters: without it populateDetails would run with a null screening.
        if (screening == null) {
            aq.toast("Failed to find screening");
            finish();
            return;
        }

        populateDetails();
    }

    private void populateDetails() {
        setTitle(screening.getDisplayTitle());
        aq.id(R.id.txt_date).text(screening.getFormattedDate());
        aq.id(R.id.txt_age_group).text(TextUtils.isEmpty(screening.ageGroup) ? "—" : screening.ageGroup);
        aq.id(R.id.txt_district).text(TextUtils.isEmpty(screening.district) ? "—" : screening.district);
        aq.id(R.id.txt_malaria_rdt).text(screening.malariaRdt);
        // Shows the localized Yes or No string rather than the raw boolean.
        aq.id(R.id.txt_ate_last_8_hours).text(getString(screening.ateInLast8Hours ? R.string.yes : R.string.no));
        aq.id(R.id.txt_blood_glucose).text(String.valueOf(screening.bloodGlucose));

        // Shown when either value exists; the missing one then appears as a dash.
        boolean hasContactDetails = !TextUtils.isEmpty(screening.name) || !TextUtils.isEmpty(screening.phone);
        findViewById(R.id.row_contact).setVisibility(hasContactDetails ? View.VISIBLE : View.GONE);
        aq.id(R.id.txt_name).text(TextUtils.isEmpty(screening.name) ? "—" : screening.name);
        aq.id(R.id.txt_phone).text(TextUtils.isEmpty(screening.phone) ? "—" : screening.phone);
        // Uses the record's isSyncing() to choose between the syncing and synced labels.
        aq.id(R.id.txt_sync_status).text(getString(screening.isSyncing() ? R.string.syncing : R.string.synced));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed();
    }

    /**
     * Same rule as the other screening screens: with REDIRECT_TO_LANDING the list is reopened
     * before this screen finishes.
     */
    private void backPressed() {
        if (getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false)) {
            Intent intent = new Intent(this, UniversalScreeningListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
            startActivity(intent);
        }
        finish();
    }
}
