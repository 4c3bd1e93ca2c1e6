/*
 * Lists villages from the local store one page at a time, filtered by search text, and returns the
 * tapped village's id to the caller as the activity result. Page 1 builds a new adapter and click
 * handler; later pages, requested through loadMore by the scroll listener, are appended to that
 * adapter. Pull-to-refresh, the retry button and each change of search text reload page 1. Leaving
 * without a choice sets RESULT_CANCELED.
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
import com.valroto.cdic.InfiniteScrollListener;
import com.valroto.cdic.LoadMoreCallback;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.adapters.VillageAdapter;
import com.valroto.cdic.models.Village;

import java.util.List;

public class VillageSearchActivity extends CDiCBaseActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreCallback {
    APIInterface apiInterface;
    VillageAdapter adapter;
    AQuery aq;
    SwipeRefreshLayout refreshLayout;
    ListView listView;
    /**
     * Null until the user types; null or empty means no filter is applied.
     */
    String search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_village_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(this);
        apiInterface = APIClient.getClient(this).create(APIInterface.class);

        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipe_color_1), getResources().getColor(R.color.swipe_color_2), getResources().getColor(R.color.swipe_color_3), getResources().getColor(R.color.swipe_color_4));
        refreshLayout.setOnRefreshListener(this);

        listView = aq.id(R.id.lst_villages).as(ListView.class);
        // A new InfiniteScrollListener replaces this one on each page-one load.
        listView.setOnScrollListener(new InfiniteScrollListener(Constants.LIST_ITEMS_PER_PAGE, this));

        // Retry always restarts from page 1.
        aq.id(R.id.img_retry).click(view -> populateVillages(1));

        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        // Only the progress view is visible until the first load decides between list and empty
        // layout.
        aq.id(R.id.prog).show();

        populateVillages(1);
    }

    private void populateVillages(int pageNumber) {
        // Builds an "offset,count" limit. With 20 items per page, page 3 gives "40,20": skip 40
        // rows, take 20.
        String limit = ((pageNumber - 1) * Constants.LIST_ITEMS_PER_PAGE) + "," + Constants.LIST_ITEMS_PER_PAGE;
        String where = null ;
        String[] whereArgs = null;
        // The text is wrapped as a contains-pattern and bound five times, once per column. For
        // example "kam" becomes "%kam%" and matches a village, parish, subcounty, county or
        // district containing it.
        if(!TextUtils.isEmpty(search)) {
            where = "(VILLAGE LIKE ? OR PARISH LIKE ? OR SUBCOUNTY LIKE ? OR COUNTY LIKE ? OR DISTRICT LIKE ?)";
            String pattern = "%" + search + "%";
            whereArgs = new String[]{pattern, pattern, pattern, pattern, pattern};
        }
        Utils.log(where);

        // Sorted by village name so pages stay in a stable order between requests.
        List<Village> villages = Village.find(Village.class, where, whereArgs, null, "VILLAGE ASC", limit);

        if (pageNumber == 1) {
            // An empty first page switches to the empty layout and returns before the adapter is
            // built.
            if (villages.isEmpty()) {
                showEmptyLayout("No villages found");
                return;
            }

            aq.id(R.id.rtl_empty_container).hide();
            aq.id(R.id.rlt_error_container).hide();
            aq.id(R.id.prog).hide();
            aq.id(R.id.refresh_layout).show();

            // The adapter gets the search text, which it receives for its own display of each row.
            adapter = new VillageAdapter(this, R.layout.village_item, villages);
            adapter.setSearchText(search);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new InfiniteScrollListener(Constants.LIST_ITEMS_PER_PAGE, this, 1));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The chosen village's id is handed back under "village_id" and the screen closes.
                Village village = (Village) parent.getItemAtPosition(position);

                Intent intent = new Intent();
                intent.putExtra("village_id", village.getId());
                setResult(RESULT_OK, intent);
                finish();
            });
        } else {
            // Later pages append to the adapter built by page 1, so page 1 must have loaded first.
            adapter.addAll(villages);
            adapter.notifyDataSetChanged();
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint("Village, Parish, Subcounty, County or District");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapsing the search view does not itself start a search; filtering is driven
                // by onQueryTextChange.
                menu.findItem(R.id.action_search).collapseActionView();
                // Collapsing empties the box, so the submitted search is put back (it shows when the
                // box opens again).
                searchView.setQuery(query, false);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing is ignored, and the text not stored, while no adapter exists.
                if (adapter != null) {
                    search = newText;
                    populateVillages(1);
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

    /**
     * Both back and up end here, always with RESULT_CANCELED.
     */
    private void backPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRefresh() {
        populateVillages(1);
    }

    @Override
    public void loadMore(int nextPageNumber) {
        Utils.log("loadMore() -> " + nextPageNumber);
        populateVillages(nextPageNumber);
    }
}
