/*
 * Shows a patient's blood glucose readings in pages, taken from the server, with the local store
 * as a fallback. onCreate first shows page 1 from the local store if it holds any rows, then asks
 * the server for page 1. A good reply saves each reading locally and replaces the list. Later
 * pages come through loadMore, which reads locally when localMode is set and otherwise calls
 * fetchPage. When page 1 fails, keepCachedListOrShowError keeps the rows already shown, falls back
 * to local rows, or shows the error view.
 */
package com.valroto.cdic.activities;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.InfiniteScrollListener;
import com.valroto.cdic.LoadMoreCallback;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.adapters.BloodGlucoseAdapter;
import com.valroto.cdic.models.BloodGlucose;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BloodGlucoseListActivity extends CDiCBaseActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreCallback {

    APIInterface apiInterface;
    AQuery aq;
    SwipeRefreshLayout refreshLayout;
    BloodGlucoseAdapter adapter;
    ListView listView;

    long patientId;
    /**
     * True while the list on screen is paged from the local store after a failed request, so
     * loadMore reads further pages locally.
     */
    boolean localMode;
    /**
     * True while a server request is in flight. fetchPage returns at once while it is set, so
     * scrolling and swiping can't start requests that overlap.
     */
    boolean loading;
    /**
     * Cleared once a page comes back short of a full page, after which fetchPage ignores every
     * page after the first.
     */
    boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_glucose_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.title_activity_blood_glucose_list));
        aq = new AQuery(this);
        apiInterface = APIClient.getClient(this).create(APIInterface.class);
        // A missing extra gives 0, which is treated as no patient and closes the screen before any
        // views are set up.
        patientId = getIntent().getLongExtra("patient_id", 0);
        if (patientId == 0) {
            aq.toast("Patient not found");
            finish();
            return;
        }
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.swipe_color_1),
                getResources().getColor(R.color.swipe_color_2),
                getResources().getColor(R.color.swipe_color_3),
                getResources().getColor(R.color.swipe_color_4)
        );
        refreshLayout.setOnRefreshListener(this);
        listView = aq.id(R.id.lst_blood_glucoses).as(ListView.class);
        // Retry starts over with the server as a fresh page 1.
        aq.id(R.id.img_retry).click(view -> {
            localMode = false;
            hasMore = true;
            fetchPage(1);
        });
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.prog).show();

        List<BloodGlucose> localReadings = queryLocal(1);
        if (localReadings.size() > 0) {
            // Cached rows are shown without an infinite-scroll listener, so scrolling doesn't page
            // until the server answers or the fallback attaches one.
            showPage(1, localReadings, false);
        }
        fetchPage(1);
    }

    private List<BloodGlucose> queryLocal(int page) {
        // "offset,count" limit clause for pages of 25
        String limit = ((page - 1) * Constants.LIST_ITEMS_PER_PAGE) + "," + Constants.LIST_ITEMS_PER_PAGE;
        try {
            return BloodGlucose.find(
                    BloodGlucose.class,
                    "PATIENT_ID = ?",
                    new String[]{Long.toString(patientId)},
                    null,
                    "CREATED DESC",
                    limit
            );
        } catch (Exception e) {
            // A failed read is logged and treated as no rows, which sends callers to the empty or
            // error view.
            Utils.logE("Failed to read blood glucose -> " + e.getMessage());
            return new ArrayList<>();
        }
    }

    private void fetchPage(int page) {
        if (loading) return;
        // Page 1 always gets through this check, so a refresh works even after hasMore went false.
        if (page > 1 && !hasMore) return;

        loading = true;
        // Progress replaces the list only while nothing has been shown; with an adapter present
        // the old rows stay visible during the request.
        if (page == 1 && adapter == null) {
            aq.id(R.id.refresh_layout).hide();
            aq.id(R.id.rtl_empty_container).hide();
            aq.id(R.id.rlt_error_container).hide();
            aq.id(R.id.prog).show();
        }

        Call<List<BloodGlucose>> call = apiInterface.getBloodGlucoses(patientId, page, Constants.LIST_ITEMS_PER_PAGE);
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<List<BloodGlucose>>() {
            @Override
            public void onResponse(Call<List<BloodGlucose>> call, Response<List<BloodGlucose>> response) {
                loading = false;
                // Once the activity is finishing, the reply is dropped without touching any view;
                // loading is cleared before this so state stays consistent.
                if (isFinishing()) return;

                if (response.isSuccessful() && response.body() != null) {
                    List<BloodGlucose> readings = response.body();
                    for (BloodGlucose reading : readings) {
                        // Rows without a sync status are marked "synced" before saving, since they
                        // came from the server.
                        if (reading.syncStatus == null) {
                            reading.syncStatus = "synced";
                        }
                        try {
                            // Each reading is saved on its own, so one failed save is logged and
                            // doesn't stop the rest from being saved or shown.
                            reading.save();
                        } catch (Exception e) {
                            Utils.logE("Failed to save blood glucose -> " + e.getMessage());
                        }
                    }
                    localMode = false;
                    // A full page means more may follow. With 25 per page, 25 rows set it to true
                    // and 12 rows set it to false.
                    hasMore = readings.size() >= Constants.LIST_ITEMS_PER_PAGE;
                    showPage(page, readings, true);
                } else {
                    // A failed later page leaves the list as it is; only page 1 has a fallback.
                    if (page == 1) {
                        keepCachedListOrShowError();
                    }
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<List<BloodGlucose>> call, Throwable t) {
                loading = false;
                Utils.logE("Failed to fetch blood glucose -> " + t.getMessage());
                if (isFinishing()) return;
                if (page == 1) {
                    keepCachedListOrShowError();
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void showPage(int page, List<BloodGlucose> readings, boolean enableScroll) {
        // Page 1 replaces the adapter, and later pages are appended to it.
        if (page == 1) {
            if (readings.size() == 0) {
                showEmptyLayout(getString(R.string.no_blood_glucose));
                refreshLayout.setRefreshing(false);
                return;
            }

            aq.id(R.id.rtl_empty_container).hide();
            aq.id(R.id.rlt_error_container).hide();
            aq.id(R.id.prog).hide();
            aq.id(R.id.refresh_layout).show();
            adapter = new BloodGlucoseAdapter(this, R.layout.blood_glucose_item, readings);
            listView.setAdapter(adapter);
            if (enableScroll) {
                // The listener gets this activity as its LoadMoreCallback and 1 as the page
                // already loaded.
                listView.setOnScrollListener(new InfiniteScrollListener(Constants.LIST_ITEMS_PER_PAGE, this, 1));
            }
        } else if (adapter != null) {
            adapter.addAll(readings);
            adapter.notifyDataSetChanged();
        }
        refreshLayout.setRefreshing(false);
    }

    private void keepCachedListOrShowError() {
        // Keeps the list already shown and switches paging to the local store. hasMore is reset so
        // scrolling can try the local page after the rows shown.
        if (adapter != null && adapter.getCount() > 0) {
            localMode = true;
            hasMore = true;
            // The starting page is the number of pages already shown, rounded up. For 30 rows at
            // 25 per page, (30 + 24) / 25 = 2.
            listView.setOnScrollListener(new InfiniteScrollListener(Constants.LIST_ITEMS_PER_PAGE, this, (adapter.getCount() + Constants.LIST_ITEMS_PER_PAGE - 1) / Constants.LIST_ITEMS_PER_PAGE));
            return;
        }
        showLocalOrError();
    }

    private void showLocalOrError() {
        List<BloodGlucose> localReadings = queryLocal(1);
        if (localReadings.size() == 0) {
            showError();
            return;
        }
        localMode = true;
        // The same full-page rule as for server replies decides whether more local pages may
        // exist.
        hasMore = localReadings.size() >= Constants.LIST_ITEMS_PER_PAGE;
        // The local fallback also attaches the scroll listener, so loadMore goes on reading local
        // pages.
        showPage(1, localReadings, true);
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
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        localMode = false;
        // Swipe refresh leaves local mode and asks the server for page 1 again.
        hasMore = true;
        fetchPage(1);
    }

    @Override
    public void loadMore(int page) {
        Utils.log("loadMore() -> " + page);
        if (localMode) {
            List<BloodGlucose> localReadings = queryLocal(page);
            // A short local page clears hasMore, so fetchPage won't go past it if paging returns
            // to the server.
            if (localReadings.size() < Constants.LIST_ITEMS_PER_PAGE) {
                hasMore = false;
            }
            showPage(page, localReadings, false);
            return;
        }
        fetchPage(page);
    }
}
