/*
 * Lists stocks from the local database and keeps them in step with the server. Each resume, retry
 * tap or pull-to-refresh calls getStocks, which may first draw the cached rows. It then asks the
 * server for stocks using the newest local updated value, saves active ones, deletes inactive ones
 * and redraws from the database. The loaded flag decides whether an empty or failed result
 * replaces the screen with a message or leaves the existing list shown; tapping a row opens
 * StockDetailsActivity with that stock's id.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.DataRefreshListener;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.adapters.StockAdapter;
import com.valroto.cdic.models.Stock;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StockListActivity extends CDiCBaseActivity implements SwipeRefreshLayout.OnRefreshListener, DataRefreshListener {

    StockAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    AQuery aq;
    ListView listView;
    APIInterface apiInterface;
    /**
     * Set once a non-empty list has been shown; after that, empty queries and errors keep the list
     * on screen instead of switching to the empty or error layout.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supplies_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(this);
        apiInterface = APIClient.getClient(this).create(APIInterface.class);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipe_color_1), getResources().getColor(R.color.swipe_color_2),
                getResources().getColor(R.color.swipe_color_3), getResources().getColor(R.color.swipe_color_4));

        refreshLayout.setOnRefreshListener(this);
        listView = aq.id(R.id.lst_items).as(ListView.class);

        aq.id(R.id.img_retry).click(view -> {
            // Retry shows the loader and skips the cache redraw.
            getStocks(true, true);
        });
        aq.id(R.id.btn_record_usage).click(view -> {
            aq.open(RecordUsageActivity.class);
        });
    }

    /**
     * showLoader swaps every container for the progress view; skipCache leaves the current rows as
     * they are until the response arrives. Callers pass (true, false) from onResume, (true, true)
     * from retry and (false, true) from swipe refresh.
     */
    private void getStocks(boolean showLoader, boolean skipCache) {
        if (showLoader) {
            aq.id(R.id.refresh_layout).hide();
            aq.id(R.id.rtl_empty_container).hide();
            aq.id(R.id.rlt_error_container).hide();
            aq.id(R.id.prog).show();
        }
        if (!skipCache) {
            // With an empty table and loaded still false, this at once replaces the loader with
            // the "No stocks" message while the request runs.
            populateStocks();
        }

        //get the last updated
        List<Stock> lastUpdated = Stock.findWithQuery(Stock.class, "SELECT * FROM STOCK ORDER BY updated DESC LIMIT 1");
        // Newest updated value among the local rows, or 0 when the query returns null or no rows;
        // it is sent to getStocks.
        long updated = lastUpdated != null && lastUpdated.size() > 0 ? lastUpdated.get(0).updated : 0;
        Call<List<Stock>> call = apiInterface.getStocks(updated);
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<List<Stock>>() {
            @Override
            public void onResponse(Call<List<Stock>> call, Response<List<Stock>> response) {
                if (response.isSuccessful()) {
                    Utils.log("onResponse() -> " + response.body().size());
                    //save stocks to database
                    for (Stock stock : response.body()) {
                        // Inactive stocks are deleted locally instead of stored, so they drop out
                        // of the list on the redraw below.
                        if (stock.isActive()) {
                            stock.save();
                        } else {
                            stock.delete();
                        }
                    }
                    populateStocks();
                } else {
                    // Non-2xx answers and network failures both go through showError.
                    showError();
                }
            }

            @Override
            public void onFailure(Call<List<Stock>> call, Throwable t) {
                Utils.logE("onFailure() -> " + t.getMessage());
                showError();
            }
        });
    }

    private void populateStocks() {
        // Reads all rows, newest CREATED first; the "999999" limit is passed as a string.
        List<Stock> stocks = Stock.find(Stock.class, null, null, null, "CREATED DESC", "999999");
        if (stocks.size() == 0) {
            // Before the first successful load, an empty table hides the record-usage button and
            // shows the empty message. After that, the method returns and leaves the previous list
            // as it is.
            if (!loaded) {
                aq.id(R.id.btn_record_usage).hide();
                showEmptyLayout("No stocks");
            }
            return;
        }
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.prog).hide();
        aq.id(R.id.refresh_layout).show();
        aq.id(R.id.btn_record_usage).show();

        // A new adapter is built on every call over the freshly queried list, and the click
        // listener is set again each time.
        adapter = new StockAdapter(this, R.layout.stock_item, stocks);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            Stock stock = (Stock) parent.getItemAtPosition(position);
            Intent intent = new Intent(this, StockDetailsActivity.class);
            // Passes the local database id, which StockDetailsActivity reads under the same
            // "stock_id" key.
            intent.putExtra("stock_id", stock.getId());
            startActivity(intent);
        });
        listView.setAdapter(adapter);
        // Stops the pull-to-refresh spinner only on this non-empty path.
        refreshLayout.setRefreshing(false);
        loaded = true;
    }

    private void showEmptyLayout(String text) {
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).show();
        aq.id(R.id.prog).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.txt_empty_message).text(text);
    }

    /**
     * Once a list has been shown, a failure only stops the spinner and keeps the rows; before
     * that, the error container replaces every other view.
     */
    private void showError() {
        if (loaded) {
            refreshLayout.setRefreshing(false);
            return;
        }
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.prog).hide();
        aq.id(R.id.rlt_error_container).show();
    }

    @Override
    public void onDataRefreshed(Class clazz) {
        // Repopulates for any refreshed class, on the UI thread because populateStocks changes
        // views.
        runOnUiThread(this::populateStocks);
    }

    @Override
    public void onDataRefreshError(String message) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume shows the loader, draws the cached rows, then syncs with the server.
        getStocks(true, false);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh keeps the list visible with no loader and skips the cache redraw.
        getStocks(false, true);
    }
}
