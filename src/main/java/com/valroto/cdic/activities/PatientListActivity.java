/*
 * Lists the patients kept in the local store, sorted by name and read one page at a time as the
 * list scrolls. populatePatients(page) builds a where clause, either the user's clinic or the
 * search text, and reads one page using an offset and count range. Page 1 replaces the adapter,
 * scroll listener and click listener, while later pages, requested through loadMore, are appended.
 * When PICKER_MODE is set, tapping a patient opens the form that value names instead of the
 * patient details, always passing "patient_id". onCreate also schedules SyncPatientsJob to start
 * at once, but nothing in this class redraws the list when it finishes.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.valroto.cdic.InfiniteScrollListener;
import com.valroto.cdic.LoadMoreCallback;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.adapters.PatientAdapter;
import com.valroto.cdic.jobs.SyncPatientsJob;
import com.valroto.cdic.models.Patient;
import com.evernote.android.job.JobRequest;

import java.util.List;

public class PatientListActivity extends CDiCBaseActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreCallback, DataRefreshListener {

    AQuery aq;
    PatientAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    ListView listView;
    /**
     * Current search text. While it is null or empty, the list is limited to the user's clinic.
     */
    String search;

    /**
     * 0 means normal browsing. Any positive value hides the new-patient button and retitles the
     * screen, and the value is matched against the PATIENT_ACTION constants on tap.
     */
    int pickerMode = 0;
    APIInterface apiInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(this);

        apiInterface = APIClient.getClient(this).create(APIInterface.class);

        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipe_color_1),
                getResources().getColor(R.color.swipe_color_2),
                getResources().getColor(R.color.swipe_color_3),
                getResources().getColor(R.color.swipe_color_4));
        refreshLayout.setOnRefreshListener(this);

        listView = aq.id(R.id.lst_patients).as(ListView.class);
        // This listener is replaced each time page 1 is rebuilt in populatePatients.
        listView.setOnScrollListener(new InfiniteScrollListener(Constants.LIST_ITEMS_PER_PAGE, this));

        // Retry re-reads page 1 from the local store only.
        aq.id(R.id.img_retry).click(view -> populatePatients(1));

        aq.id(R.id.btn_new_patient).click(view -> aq.open(NewPatientActivity.class));

        pickerMode = getIntent().getIntExtra(Constants.PICKER_MODE, 0);
        if(pickerMode > 0) {
            setTitle("Select Patient");
            aq.id(R.id.btn_new_patient).hide();
        }

        // The progress view stays up until the synchronous populatePatients(1) below swaps in the
        // list or the empty message.
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.prog).show();

        populatePatients(1);

        new JobRequest.Builder(SyncPatientsJob.TAG)
                .startNow()
                .build()
                .schedule();
    }

    private void populatePatients(int page) {
        // Pages are numbered from 1. With N items per page, page 3 gives an offset of 2N and a
        // range of "2N,N", that is, skip 2N rows and take N.
        int pageNum = (page - 1) * Constants.LIST_ITEMS_PER_PAGE;
        String range = pageNum + "," + Constants.LIST_ITEMS_PER_PAGE;

        // profile comes from CDiCBaseActivity, and its clinicId is written straight into the where
        // clause.
        String where = "CLINIC_ID = " + profile.clinicId;
        String[] whereArgs = null;
        // Search text drops the clinic condition entirely and is matched, as bound arguments,
        // anywhere in NAME or REF_NO.
        if(!TextUtils.isEmpty(search)) {
            where = "(NAME LIKE ? OR REF_NO LIKE ?)";
            whereArgs = new String[] { "%" + search + "%", "%" + search + "%" };
        }
        Utils.log(where);
        List<Patient> items = Patient.find(Patient.class, where, whereArgs, null, "NAME ASC", range);
        // An empty first page shows the empty message and returns, leaving the previous adapter in
        // place. This is also what an unmatched search shows.
        if(page == 1) {
            if(items.size() == 0) {
                showEmptyLayout("No patients yet");
                return;
            }
            aq.id(R.id.rtl_empty_container).hide();
            aq.id(R.id.rlt_error_container).hide();
            aq.id(R.id.prog).hide();
            aq.id(R.id.refresh_layout).show();

            // A fresh adapter for page 1, which later pages grow through addAll.
            adapter = new PatientAdapter(PatientListActivity.this, R.layout.patient_item, items);

            listView.setAdapter(adapter);
            listView.setOnScrollListener(new InfiniteScrollListener(Constants.LIST_ITEMS_PER_PAGE, this, 1));
            listView.setOnItemClickListener((p, v, position, id) -> {
                Patient patient = (Patient) p.getItemAtPosition(position);
                Utils.log("Patient clicked -> " + patient.name);
                Intent intent = new Intent(this, PatientDetailsActivity.class);
                // A positive mode that matches none of the cases keeps the PatientDetailsActivity
                // intent.
                if(pickerMode > 0) {
                    switch (pickerMode) {
                        case Constants.PATIENT_ACTION_NEW_TRIAGE:
                            intent = new Intent(PatientListActivity.this, TriageActivity.class);
                            break;
                        case Constants.PATIENT_ACTION_NEW_A1C:
                            intent = new Intent(PatientListActivity.this, NewA1cActivity.class);
                            break;
                        case Constants.PATIENT_ACTION_NEW_EXAMINATION:
                            intent = new Intent(PatientListActivity.this, NewExaminationActivity.class);
                            break;
                        case Constants.PATIENT_ACTION_NEW_SUBMISSION:
                            intent = new Intent(PatientListActivity.this, NewSubmissionActivity.class);
                            // A new submission also forwards the "form" extra this screen was
                            // launched with.
                            intent.putExtra("form", getIntent().getSerializableExtra("form"));
                            break;
                        case Constants.PATIENT_ACTION_NEW_ADMISSION:
                            intent = new Intent(PatientListActivity.this, NewAdmissionActivity.class);
                            break;
                        case Constants.PATIENT_ACTION_NEW_CLINICAL_NOTES:
                            intent = new Intent(PatientListActivity.this, ClinicalNotesActivity.class);
                            break;
                    }
                }
                intent.putExtra("patient_id", patient.getId());
                startActivity(intent);
            });
        } else {
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        }
        // Stops the swipe spinner after any non-empty load.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem searchMenu = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenu.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                menu.findItem(R.id.action_search).collapseActionView();
                // Collapsing empties the box, so the submitted search is put back (it shows when the
                // box opens again).
                searchView.setQuery(s, false);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Search is ignored until a first non-empty load has created the adapter. After
                // that, each keystroke reloads page 1 with the new text.
                if(adapter != null) {
                    search = s;
                    populatePatients(1);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            // The up arrow exits the same way as the back key.
            backPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed();
    }

    private void backPressed() {
        // REDIRECT_TO_LANDING true restarts DashboardActivity in a fresh, cleared task before this
        // screen finishes.
        boolean redirectToLanding = getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false);
        if(redirectToLanding) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }


    @Override
    public void onRefresh() {
        // Swipe refresh re-reads page 1 from the local store and does not contact the server.
        populatePatients(1);
    }

    @Override
    public void loadMore(int page) {
        Utils.log("loadMore() -> " + page);
        populatePatients(page);
    }

    @Override
    public void onDataRefreshed(Class clazz) {

    }

    @Override
    public void onDataRefreshError(String error) {

    }
}
