/*
 * Lists the admissions of the profile's clinic from the local store and lets the user search them
 * or open one. onCreate shows a progress view, reads the rows after a short delay and schedules
 * SyncAdmissionsJob to start at once. Whenever a refresh is reported for Admission,
 * onDataRefreshed reads the rows again. Swipe refresh only re-reads the local store and makes no
 * network call. populateAdmissions and showEmptyLayout decide which of the list, empty, error and
 * progress views is visible.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.DataRefreshListener;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.adapters.AdmissionAdapter;
import com.valroto.cdic.jobs.SyncAdmissionsJob;
import com.valroto.cdic.models.Admission;
import com.evernote.android.job.JobRequest;

import java.util.List;

public class AdmissionListActivity extends CDiCBaseActivity implements SwipeRefreshLayout.OnRefreshListener, DataRefreshListener {

    AQuery aq;
    APIInterface apiInterface;
    SwipeRefreshLayout refreshLayout;
    ListView listView;
    /**
     * Stays null until the first non-empty load, so the search listener checks it before
     * filtering.
     */
    AdmissionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admission_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        aq = new AQuery(this);
        apiInterface = APIClient.getClient(this).create(APIInterface.class);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.swipe_color_1),
                getResources().getColor(R.color.swipe_color_2),
                getResources().getColor(R.color.swipe_color_3),
                getResources().getColor(R.color.swipe_color_4)
        );
        refreshLayout.setOnRefreshListener(this);
        listView = aq.id(R.id.lst_admissions).as(ListView.class);
        // A new admission starts with picking a patient: the patient list opens in picker mode
        // with the new-admission action.
        aq.id(R.id.btn_new_admission).click(view -> {
            Intent i = new Intent(this, PatientListActivity.class);
            i.putExtra(Constants.PICKER_MODE, Constants.PATIENT_ACTION_NEW_ADMISSION);
            startActivity(i);
        });
        // Until populateAdmissions runs, only the progress view is visible.
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.prog).show();
        // The read is delayed by 500 ms through a main-thread Handler, so the progress view gets
        // drawn first.
        new Handler().postDelayed(() -> populateAdmissions(), 500);

        // The sync job works apart from this screen; once synced data is reported for Admission,
        // onDataRefreshed reloads the list.
        new JobRequest.Builder(SyncAdmissionsJob.TAG).startNow().build().schedule();
    }

    private void populateAdmissions() {
        Utils.log("populateAdmissions()");
        // Only rows whose CLINIC_ID matches the profile's clinic are read, newest CREATED first.
        // The limit of 999999 leaves the list in effect unbounded.
        String[] params = { Integer.toString(profile.clinicId) };
        List<Admission> admissions = Admission.find(Admission.class, "CLINIC_ID = ?", params, null, "CREATED DESC", "999999");
        if (admissions.size() == 0) {
            showEmptyLayout("No admissions yet");
            // The spinner is stopped on this path too, so a swipe refresh that finds no rows
            // doesn't leave it spinning.
            refreshLayout.setRefreshing(false);
            return;
        }
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.prog).hide();
        aq.id(R.id.refresh_layout).show();
        // A new adapter is built on every load, so after a refresh the list shows all rows again
        // even if the search box still holds text.
        adapter = new AdmissionAdapter(this, R.layout.visit_item, admissions);
        listView.setOnItemClickListener((adapterView, view, position, l) -> {
            Admission admission = (Admission) adapterView.getItemAtPosition(position);
            Intent i = new Intent(this, AdmissionDetailsActivity.class);
            // The local row id is passed, and AdmissionDetailsActivity looks the row up in the
            // local store with it.
            i.putExtra("admission_id", admission.getId());
            startActivity(i);
        });
        listView.setAdapter(adapter);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                menu.findItem(R.id.action_search).collapseActionView();
                // Collapsing empties the box, so the submitted search is put back (it shows when the
                // box opens again).
                searchView.setQuery(query, false);
                // Returning false leaves the submit to SearchView's default handling; the actual
                // filtering happens in onQueryTextChange on each change of the text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    // The adapter's Filter does the matching, which Android runs off the main
                    // thread before publishing the results to the list.
                    adapter.getFilter().filter(newText);
                }
                return false;
            }
        });

        return true;
    }

    private void showEmptyLayout(String message) {
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).show();
        aq.id(R.id.prog).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.txt_empty_message).text(message);
    }

    private void showError() {
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.prog).hide();
        aq.id(R.id.rlt_error_container).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                backPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed();
    }

    private void backPressed() {
        // With REDIRECT_TO_LANDING set to true, a fresh dashboard replaces the whole task; without
        // it the screen only finishes.
        boolean redirectToLanding = getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false);

        if (redirectToLanding) {
            Intent i = new Intent(this, DashboardActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

        finish();
    }

    @Override
    public void onDataRefreshed(Class entityClass) {
        if (entityClass != Admission.class) {
            return;
        }
        // Reloading touches views, so it is posted to the main thread.
        runOnUiThread(() -> populateAdmissions());
    }

    @Override
    public void onDataRefreshError(String className) {

    }

    @Override
    public void onRefresh() {
        // Re-reads the local rows only; new server data arrives through the sync job.
        populateAdmissions();
    }
}
