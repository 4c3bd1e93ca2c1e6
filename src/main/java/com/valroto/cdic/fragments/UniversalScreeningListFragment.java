/*
 * Shows the signed-in user's universal screenings from the local database and refreshes them from
 * the server page by page. onViewCreated shows only a progress view, then after a short delay
 * draws the local rows and starts a download; it also schedules the sync job to run at once.
 * fetchPage requests pages in sequence, replaces local copies matched by UUID, and keeps going
 * while each page comes back full; after the last page, populateScreenings re-reads the database
 * and rebuilds the adapter. The fields page, hasMore, loadingMore and lastUpdated are shared by
 * getScreenings, fetchPage and its callbacks. On failure the screen keeps what it shows, falls
 * back to local rows, or shows the error view.
 */
package com.valroto.cdic.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.Constants;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.activities.UniversalScreeningDetailActivity;
import com.valroto.cdic.adapters.UniversalScreeningAdapter;
import com.valroto.cdic.jobs.SyncUniversalScreeningJob;
import com.valroto.cdic.models.UniversalScreening;
import com.evernote.android.job.JobRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UniversalScreeningListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {


    public static final String TAG = "universal_screening_list";
    AQuery aq;
    UniversalScreeningAdapter adapter;
    APIInterface apiInterface;
    SwipeRefreshLayout refreshLayout;
    ListView listView;
    /**
     * Number of the page last requested; getScreenings resets it to 1.
     */
    int page = 1;
    /**
     * True while a request is outstanding; fetchPage returns at once while it is set, and both
     * callbacks clear it.
     */
    boolean loadingMore = false;
    boolean hasMore = true;
    /**
     * Zero until the first page-1 fetch reads it from Utils.getLastUpdated.
     */
    long lastUpdated = 0;

    public UniversalScreeningListFragment() {
        // Required empty public constructor
    }

    public static UniversalScreeningListFragment newInstance() {
        return new UniversalScreeningListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_universal_screening_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        aq = new AQuery(getActivity());
        apiInterface = APIClient.getClient(requireContext()).create(APIInterface.class);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipe_color_1),
                getResources().getColor(R.color.swipe_color_2),
                getResources().getColor(R.color.swipe_color_3),
                getResources().getColor(R.color.swipe_color_4));
        refreshLayout.setOnRefreshListener(this);

        listView = view.findViewById(R.id.lst_universal_screenings);
        // Retry passes true so the progress view replaces the error view while loading.
        aq.id(R.id.img_retry).click(view1 -> getScreenings(true));
        // Initial state: only the progress view is visible until populateScreenings or an error
        // view replaces it.
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.prog).show();

        // After 300 ms the local rows are drawn first, so the list can show before the network
        // reply, and then the download starts.
        new Handler().postDelayed(() -> {
            populateScreenings();
            getScreenings(false);

        }, 300);

        // Asks the job scheduler to run SyncUniversalScreeningJob right away, each time this view
        // is created.
        new JobRequest.Builder(SyncUniversalScreeningJob.TAG)
                .startNow()
                .build()
                .schedule();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while adapter is null, which holds until a populate has found rows, so the first
        // resume does not duplicate the delayed initial load.
        if (adapter != null) {
            populateScreenings();
        }
    }

    /**
     * A no-op before the adapter exists. Filtering uses the adapter's own filter.
     */
    public void filter(String query) {
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
    }

    /**
     * Reads this user's rows, newest CREATED first, up to 999999. Each call builds a new adapter,
     * so a query passed earlier to filter is not reapplied.
     */
    private void populateScreenings() {

        // The delayed runnable and the network callbacks can run after the fragment is detached,
        // and requireContext would then throw.
        if (getContext() == null) {
            return;
        }

        String[] args = {Long.toString(
                AccountManager.getProfile().getId()
        )};

        List<UniversalScreening> screenings = UniversalScreening.find(UniversalScreening.class,
                "USER_ID = ?",
                args,
                null,
                "CREATED DESC",
                "999999");

        aq.id(R.id.prog).hide();
        aq.id(R.id.rlt_error_container).hide();

        // On no rows the spinner is stopped and the previous adapter, if any, stays attached to
        // the hidden list.
        if (screenings.size() == 0) {
            showEmptyLayout("No universal screenings yet");
            refreshLayout.setRefreshing(false);
            return;
        }

        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.refresh_layout).show();
        adapter = new UniversalScreeningAdapter(requireContext(), R.layout.visit_item, screenings);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {

            // Reads the row from the list's current adapter, so the position maps to the item
            // shown, even after filtering.
            UniversalScreening screening = (UniversalScreening) adapterView.getItemAtPosition(position);
            Intent intent = new Intent(requireContext(), UniversalScreeningDetailActivity.class);
            intent.putExtra("screening_id", screening.getId());
            startActivity(intent);
        });

        listView.setAdapter(adapter);

        refreshLayout.setRefreshing(false);
    }

    /**
     * Swipe refresh passes false because its own indicator is already showing.
     */
    private void getScreenings(boolean showProgress) {

        if (showProgress) {
            aq.id(R.id.refresh_layout).hide();
            aq.id(R.id.rtl_empty_container).hide();
            aq.id(R.id.rlt_error_container).hide();
            aq.id(R.id.prog).show();
        }

        page = 1;
        hasMore = true;
        fetchPage(page);
    }

    private void fetchPage(int pageNo) {

        // A refresh started while a page chain is running is dropped rather than queued.
        if (loadingMore) return;

        loadingMore = true;
        // Taken at page 1 and kept for the later pages, so they page through the same set.
        if (pageNo == 1) lastUpdated = Utils.getLastUpdated(UniversalScreening.class);
        Call<List<UniversalScreening>> call = apiInterface.getUniversalScreenings(lastUpdated, pageNo, Constants.LIST_ITEMS_PER_PAGE);
        Utils.log(call.request().url().toString());

        call.enqueue(new Callback<List<UniversalScreening>>() {

            @Override
            public void onResponse(Call<List<UniversalScreening>> call, Response<List<UniversalScreening>> response) {

                // Cleared before the next fetchPage call below; otherwise the guard would stop the
                // chain after the first page.
                loadingMore = false;

                if (response.isSuccessful() && response.body() != null) {

                    List<UniversalScreening> screenings = response.body();

                    // Replace any local copy of each downloaded screening
                    for (UniversalScreening screening : screenings) {
                        // Looks up by UUID and deletes only the first match before saving the
                        // server copy.
                        List<UniversalScreening> universalScreeningList = UniversalScreening.find(UniversalScreening.class,
                                "UUID = ?",
                                screening.uuid);

                        if (universalScreeningList.size() > 0) {
                            universalScreeningList.get(0).delete();
                        }

                        screening.syncStatus = "synced";
                        screening.save();
                    }

                    // If the page size were 20, a page of 20 rows asks for the next page and a
                    // page of 19 ends the chain. An exactly full last page costs one more request
                    // that returns no rows.
                    hasMore = screenings.size() >= Constants.LIST_ITEMS_PER_PAGE;

                    if (hasMore) {
                        page = pageNo + 1;
                        fetchPage(page);
                    } else {
                        populateScreenings();
                    }

                } else {
                    // Keeps an existing list on screen; the error view appears only when nothing
                    // is shown.
                    if (adapter == null || adapter.getCount() == 0) {
                        showError();
                    }

                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<List<UniversalScreening>> call, Throwable t) {
                loadingMore = false;
                Utils.logE("Failed to fetch universal screenings -> " + t.getMessage());

                // With nothing on screen, a one-row query decides between the error view and
                // showing local rows offline.
                if (adapter == null || adapter.getCount() == 0) {
                    String[] args = {Long.toString(AccountManager.getProfile().getId())};
                    List<UniversalScreening> screenings = UniversalScreening.find(UniversalScreening.class,
                            "USER_ID = ?",
                            args,
                            null,
                            "CREATED DESC", "1");

                    if (screenings.size() == 0) {
                        showError();
                    } else {
                        populateScreenings();
                    }
                } else {
                    // Something is already listed, so only the swipe indicator is stopped.
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Does not stop the swipe indicator; populateScreenings does that right after calling this.
     */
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
        getScreenings(false);
    }
}
