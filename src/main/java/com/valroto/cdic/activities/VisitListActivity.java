/*
 * Shows the current clinic's visits from the local store, newest first, a page at a time, with
 * pull-to-refresh, a retry button and a live search box. onCreate hides the content, shows a
 * progress view, loads page 1 after a 500 ms delay and also schedules a sync job to start at once.
 * populateVisits is the single loader: page 1 builds a fresh adapter and scroll listener, and
 * later pages come from InfiniteScrollListener through loadMore and are appended. The search field
 * is set by the search box and narrows every query, so each text change reloads from page 1.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.valroto.cdic.adapters.VisitAdapter;
import com.valroto.cdic.jobs.SyncVisitsJob;
import com.valroto.cdic.models.Visit;
import com.evernote.android.job.JobRequest;

import java.util.List;

public class VisitListActivity extends CDiCBaseActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreCallback, DataRefreshListener {

    /**
     * Shared view helper, set in onCreate and used to show or hide the list, empty, error and
     * progress containers.
     */
    AQuery aq;
    ListView listView;
    VisitAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    APIInterface apiInterface;
    /**
     * Current search text from the search box; null or empty means no patient filter.
     */
    String search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        aq = new AQuery(this);
        apiInterface = APIClient.getClient(this).create(APIInterface.class);
        refreshLayout = findViewById(R.id.refresh_layout);
        // Four colours cycled by the pull-to-refresh spinner.
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipe_color_1),
                getResources().getColor(R.color.swipe_color_2),
                getResources().getColor(R.color.swipe_color_3),
                getResources().getColor(R.color.swipe_color_4));
        refreshLayout.setOnRefreshListener(this);
        listView = aq.id(R.id.lst_visits).as(ListView.class);
        // Paging listener in place before the first load; populateVisits replaces it on every
        // page-1 load.
        listView.setOnScrollListener(new InfiniteScrollListener(Constants.LIST_ITEMS_PER_PAGE, this));
        // Retry always starts over from the first page.
        aq.id(R.id.img_retry).click(view -> populateVisits(1));

        aq.id(R.id.btn_new_visit).click(v -> {
            Intent visitList = new Intent(this, PatientListActivity.class);
            // Opens the patient list as a picker whose mode tells it the chosen patient starts a
            // new triage.
            visitList.putExtra(Constants.PICKER_MODE, Constants.PATIENT_ACTION_NEW_TRIAGE);
            startActivity(visitList);
        });

        // Only the progress view is visible until the first load decides between list and empty
        // view.
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.prog).show();

        // The first load runs 500 ms later on the main thread rather than inside onCreate.
        new Handler().postDelayed(() -> {
                populateVisits(1);
        }, 500);

        // Starts the visit sync job now; it runs apart from this screen, and the list only changes
        // on the next load.
        new JobRequest.Builder(SyncVisitsJob.TAG)
                .startNow()
                .build()
                .schedule();
    }

    private void populateVisits(int page) {
        // Row offset for the page; if LIST_ITEMS_PER_PAGE were 20, page 3 gives offset 40 and
        // limitStr "40,20", meaning skip 40 rows and take 20.
        int limit = ((page - 1) * Constants.LIST_ITEMS_PER_PAGE);
        String limitStr = limit + "," + Constants.LIST_ITEMS_PER_PAGE;
        String criteria = "CLINIC_ID = ?";
        // Bound arguments for the placeholders, in order; without a search only the clinic id
        // fills the single placeholder.
        String[] clinics = new String[]{Integer.toString(profile.clinicId)};
        if (!TextUtils.isEmpty(search)){
            // search text is passed as bound arguments, not spliced into the SQL
            criteria += " AND (PATIENT LIKE ? OR PATIENT_REF_NO LIKE ?)";
            String pattern = "%" + search + "%";
            // Same pattern twice, so the text matches anywhere in either the patient name or the
            // reference number.
            clinics = new String[]{Integer.toString(profile.clinicId), pattern, pattern};
        }
        // Newest visits first, so appended pages continue further back in time.
        List<Visit> visits = Visit.find(Visit.class, criteria, clinics, null, "CREATED DESC", limitStr);
        if (page == 1) {
            // Emptiness is judged only on page 1; an empty later page just adds nothing.
            if (visits.size() == 0){
                showEmptyLayout("No visits yet");
            } else {
                aq.id(R.id.rtl_empty_container).hide();
                aq.id(R.id.rlt_error_container).hide();
                aq.id(R.id.prog).hide();
                aq.id(R.id.refresh_layout).show();
            }
            // A new adapter drops any rows loaded before, so a refresh or new search never mixes
            // with old pages.
            adapter = new VisitAdapter(this, R.layout.visit_item, visits);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Visit currentVisit = (Visit) parent.getItemAtPosition(position);
                Intent pintent = new Intent(this, VisitDetailsActivity.class);
                pintent.putExtra("visit_id", currentVisit.getId());
                startActivity(pintent);
            });
            listView.setAdapter(adapter);
            // A fresh listener replaces the old one, so its paging state starts again to match the
            // new list.
            listView.setOnScrollListener(new InfiniteScrollListener(Constants.LIST_ITEMS_PER_PAGE, this, 1));
        } else {
            // Needs the adapter made by an earlier page-1 load.
            adapter.addAll(visits);
            adapter.notifyDataSetChanged();
        }
        // Stops the pull-to-refresh spinner whether the load came from a swipe, a search or
        // paging.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Collapses the search box on submit; the list was already reloaded as the text
                // changed.
                menu.findItem(R.id.action_search).collapseActionView();
                // Collapsing empties the box, so the submitted search is put back (it shows when the
                // box opens again).
                searchView.setQuery(s, false);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke, including clearing the box, re-queries page 1 with the new
                // text.
                search = s;
                populateVisits(1);
                return false;
            }
        });
        return true;
    }

    @Override
    public void onDataRefreshed(Class clazz) {

    }

    @Override
    public void onDataRefreshError(String error) {

    }

    /**
     * Swaps to the empty container with the given message and hides the list, progress and error
     * views.
     */
    private void showEmptyLayout(String message){
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).show();
        aq.id(R.id.prog).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.txt_empty_message).text(message);
    }

    /**
     * Swaps to the error container, where the retry button reloads page 1.
     */
    private void showError(){
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.prog).hide();
        aq.id(R.id.rlt_error_container).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow takes the same path as the back button.
        if (item.getItemId() == android.R.id.home) {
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
        // The extra defaults to false, so without it the screen just closes.
        boolean redirectToLanding = getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false);
        if (redirectToLanding) {
            Intent intent = new Intent(this, DashboardActivity.class);
            // These flags clear the task so the dashboard becomes its only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onRefresh() {
        populateVisits(1);
    }

    @Override
    public void loadMore(int newPage) {
        populateVisits(newPage);
    }
}
