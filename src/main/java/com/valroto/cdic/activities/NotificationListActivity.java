/*
 * Shows the stored notifications newest first and keeps them in step with the server. onCreate and
 * onResume call getItems(true, false), which shows the progress view, draws the stored rows, then
 * asks the server for notifications using the last-update timestamp. A successful reply is saved
 * row by row to the local store and the list is rebuilt from that store by populateItems, so the
 * screen always reads from the store and never straight from the response. A swipe refresh calls
 * getItems(false, true), which sends only the request. The search box filters the current adapter
 * in place, and up or back may reopen DashboardActivity in a new task when the launching intent
 * asks for it.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.adapters.NotificationAdapter;
import com.valroto.cdic.models.Notification;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationListActivity extends CDiCBaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * AQuery bound to this activity; the show and hide helpers below toggle the four main views
     * through it.
     */
    AQuery aq;
    ListView listView;
    NotificationAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    APIInterface apiInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_list);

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

        listView = aq.id(R.id.lst_forms).as(ListView.class);

        // Retry uses the progress view but does not redraw stored rows first, so the list comes
        // back only after a reply.
        aq.id(R.id.img_retry).click(view -> getItems(true, true));
        getItems(true, false);
    }

    /**
     * showView swaps the content for the progress view. With background false, stored rows are
     * drawn before the request is sent. A failed request stops the refresh spinner, and shows the
     * error view in place of the progress view; a list or message already shown stays.
     */
    private void getItems(boolean showView, boolean background) {
        if(showView) {
            aq.id(R.id.refresh_layout).hide();
            aq.id(R.id.rtl_empty_container).hide();
            aq.id(R.id.rlt_error_container).hide();
            aq.id(R.id.prog).show();
        }

        if(!background) populateItems();

        // The timestamp handed to getNotifications comes from Utils.getLastUpdated for the
        // Notification class.
        long timestamp = Utils.getLastUpdated(Notification.class);
        Call<List<Notification>> call = apiInterface.getNotifications(timestamp);
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<List<Notification>>() {
            @Override
            public void onResponse(Call<List<Notification>> call, Response<List<Notification>> response) {
                Utils.log("getItems() onResponse() -> " + response.code());
                if(response.isSuccessful()) {
                    // Each returned notification is saved before populateItems runs, so the
                    // rebuilt list includes both stored and new rows.
                    for(Notification notification: response.body()) {
                        notification.save();
                    }
                    populateItems();
                } else {
                    refreshLayout.setRefreshing(false);
                    // populateItems and showEmptyLayout both hide prog, so once stored rows or the
                    // empty message are drawn, a later failure leaves them in place.
                    if (findViewById(R.id.prog).getVisibility() == View.VISIBLE) showError();
                }
            }

            @Override
            public void onFailure(Call<List<Notification>> call, Throwable error) {
                Utils.logE("onFailure() -> " + error.getMessage());
                refreshLayout.setRefreshing(false);
                if (findViewById(R.id.prog).getVisibility() == View.VISIBLE) showError();
            }
        });
    }

    /**
     * Rebuilds the list from the local store. Exactly one of the empty view, error view, progress
     * view and refresh layout ends up visible. A new adapter is made on every call, so a filter
     * typed into the previous adapter does not carry over to the new rows.
     */
    private void populateItems() {
        String orderBy = "CREATED DESC";
        // With no where clause and no limit, every stored notification is loaded and sorted by
        // CREATED, newest first.
        List<Notification> items = Notification.find(Notification.class, null, null, null, orderBy, null);
        if(items.size() == 0) {
            showEmptyLayout("No notifications yet");
            return;
        }

        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.prog).hide();
        aq.id(R.id.refresh_layout).show();

        adapter = new NotificationAdapter(NotificationListActivity.this,
                R.layout.notification_item,
                items);

        // getItemAtPosition goes through the current adapter, and the tapped notification's id is
        // passed to the detail screen as "notification_id".
        listView.setOnItemClickListener((p, v, position, id) -> {
            Notification notification = (Notification) p.getItemAtPosition(position);

            Intent intent = new Intent(NotificationListActivity.this, NotificationDetailActivity.class);
            intent.putExtra("notification_id", notification.getId());
            startActivity(intent);
        });

        listView.setAdapter(adapter);
        // Stops the swipe spinner once a refresh has redrawn the list.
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
                // adapter stays null until populateItems has found at least one notification, so
                // typing before then filters nothing.
                if(adapter != null) adapter.getFilter().filter(s);
                return false;
            }
        });
        return true;
    }

    /**
     * Shows only the empty container with the given message; showError below does the same for the
     * error container.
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
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow takes the same exit path as the back key.
        if(item.getItemId() == android.R.id.home) {
            backPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first; backPressed may then start the dashboard before calling
        // finish.
        super.onBackPressed();
        backPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to this screen shows the progress view again and re-fetches from the
        // server.
        getItems(true, false);
    }

    @Override
    public void onRefresh() {
        // A swipe keeps the current list on screen; it changes only when a successful reply
        // arrives.
        getItems(false, true);
    }

    private void backPressed() {
        // When the launching intent carries REDIRECT_TO_LANDING as true, the new and cleared task
        // flags start DashboardActivity as the only screen in a fresh task before this one
        // finishes.
        boolean redirectToLanding = getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false);
        if(redirectToLanding) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
