/*
 * Shows the list of survey forms. The list comes from a JSON array cached in Prefs under
 * SURVEY_FORMS. On create, getForms draws any cached copy at once and then fetches a fresh copy
 * with Retrofit; a successful body overwrites the cache, and populateForms redraws the list from
 * it, so the adapter is always built from the cache. The spinner, list, empty and error containers
 * are switched so that one of them shows at a time, and the spinner still showing means nothing
 * has been drawn yet. Swipe-to-refresh and the retry image both re-run getForms, and the search
 * box filters the current adapter.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.valroto.cdic.adapters.FormAdapter;
import com.valroto.cdic.jobs.SyncSubmissionsJob;
import com.valroto.cdic.models.Form;
import com.evernote.android.job.JobRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormListActivity extends CDiCBaseActivity implements SwipeRefreshLayout.OnRefreshListener{
    ListView listView;
    AQuery aq;
    /**
     * Stays null until populateForms first draws a non-empty list; the search listener checks for
     * this.
     */
    FormAdapter adapter;
    APIInterface apiInterface;
    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        aq = new AQuery(this);
        apiInterface = APIClient.getClient(this).create(APIInterface.class);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipe_color_1),
                getResources().getColor(R.color.swipe_color_2),
                getResources().getColor(R.color.swipe_color_3), getResources().getColor(R.color.swipe_color_4));
        refreshLayout.setOnRefreshListener(this);
        listView = aq.id(R.id.lst_forms).as(ListView.class);
        // Retry passes refreshing = true and skips the cache read, because the error view only
        // appears when no cached list was drawn.
        aq.id(R.id.img_retry).click(view -> getForms(true, true));
        getForms(true, false);
        // Queues the submissions sync job to start right away each time this screen is created.
        new JobRequest.Builder(SyncSubmissionsJob.TAG).startNow().build().schedule();
    }

    /**
     * showLoading resets the screen to the spinner alone; refreshing = true keeps the list already
     * on screen and lets only the network result redraw it.
     */
    private void getForms(boolean showLoading, boolean refreshing){
        if(showLoading){
            aq.id(R.id.refresh_layout).hide();
            aq.id(R.id.rtl_empty_container).hide();
            aq.id(R.id.rlt_error_container).hide();
            aq.id(R.id.prog).show();
        }
        if(!refreshing){
            // Drawing the cache before the request hides the spinner when cached forms exist,
            // which later stops the failure paths from covering that list with the error view.
            populateForms();
        }
        Call<String> forms = apiInterface.getForms();
        Utils.log(forms.request().url().toString());
        forms.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utils.log("getForms() onResponse() -> " + response.code());
                if(response.isSuccessful()){
                    // The raw body string is cached unparsed; populateForms does the parsing.
                    Prefs.putString(Constants.SURVEY_FORMS, response.body());
                    populateForms();
                } else {
                    refreshLayout.setRefreshing(false);
                    // A visible spinner means neither a list nor the empty view was drawn, so the
                    // error view takes its place; otherwise the older list stays and only the
                    // swipe indicator stops.
                    if (findViewById(R.id.prog).getVisibility() == View.VISIBLE) showError();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable e) {
                Utils.logE("onFailure() -> " + e.getMessage());
                refreshLayout.setRefreshing(false);
                if (findViewById(R.id.prog).getVisibility() == View.VISIBLE) showError();
            }
        });
    }

    /**
     * Returns with the views unchanged when the cache is null or an empty string, which leaves the
     * spinner up on a first launch until the request answers; an empty JSON array shows "No forms
     * yet" instead.
     */
    private void populateForms(){
        String forms = Prefs.getString(Constants.SURVEY_FORMS, null);
        if(TextUtils.isEmpty(forms)){
            return;
        }
        List<Form> list = new Gson().fromJson(forms, new TypeToken<List<Form>>(){}.getType());
        if(list.size() == 0){
            showEmptyLayout("No forms yet");
            return;
        }
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.prog).hide();
        aq.id(R.id.refresh_layout).show();
        // A new adapter is built on every call, so text already in the search box is not reapplied
        // to the refreshed list.
        adapter = new FormAdapter(this, R.layout.form_item, list);
        // A tapped row's Form is passed to FormDetailActivity in the "form" extra.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Form form = (Form) parent.getItemAtPosition(position);
            Intent intent = new Intent(this, FormDetailActivity.class);
            intent.putExtra("form", form);
            startActivity(intent);
        });
        listView.setAdapter(adapter);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                menu.findItem(R.id.action_search).collapseActionView();
                // Collapsing empties the box, so the submitted search is put back (it shows when the
                // box opens again).
                searchView.setQuery(query, false);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Before the first list is drawn there is no adapter, so typing filters nothing.
                if (adapter != null)
                    adapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    private void showEmptyLayout(String message){
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).show();
        aq.id(R.id.prog).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.txt_empty_message).text(message);
    }

    private void showError(){
        aq.id(R.id.refresh_layout).hide();
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.prog).hide();
        aq.id(R.id.rlt_error_container).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow leaves through the same path as the back key.
        if (id == android.R.id.home){
            backPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed();
    }

    @Override
    public void onRefresh() {
        getForms(false, true);
    }

    /**
     * When this screen was opened with REDIRECT_TO_LANDING true, it clears the task and opens
     * DashboardActivity so the user lands on the dashboard; either way this screen finishes.
     */
    private void backPressed(){
        if(getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false)){
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
