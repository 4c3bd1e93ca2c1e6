/*
 * Hosts the universal screening list fragment in a toolbar screen and feeds the toolbar's search
 * text to that fragment's filter. The fragment is found by its tag, both when it is added and on
 * each change of the search text, so both steps depend on it keeping that tag. Filtering follows
 * every keystroke; submitting a search only collapses the box.
 */
package com.valroto.cdic.activities;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.R;
import com.valroto.cdic.fragments.UniversalScreeningListFragment;

/**
 * Hosts UniversalScreeningListFragment, the same list the screener's dashboard shows. The search
 * menu filters the fragment's list.
 */
public class UniversalScreeningListActivity extends CDiCBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal_screening_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.universal_screenings));

        // The fragment is added only when none with this tag exists. After the activity is
        // recreated, the restored fragment is kept and no second copy is stacked in the container.
        if (getSupportFragmentManager().findFragmentByTag(UniversalScreeningListFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.fragment_container,
                    UniversalScreeningListFragment.newInstance(),
                    UniversalScreeningListFragment.TAG
            ).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        // The search view is the action view of the search menu item. The listener below is set on
        // it each time the menu is created.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds no filtering of its own, because onQueryTextChange has already
                // filtered the list for the same text.
                menu.findItem(R.id.action_search).collapseActionView();
                // Collapsing empties the box, so the submitted search is put back (it shows when the
                // box opens again).
                searchView.setQuery(query, false);
                // Returning false leaves the submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The fragment is looked up by tag on every change rather than kept in a field.
                // The lookup can give null before the fragment is attached, so the check below
                // skips filtering then.
                UniversalScreeningListFragment fragment = (UniversalScreeningListFragment)
                        getSupportFragmentManager().findFragmentByTag(UniversalScreeningListFragment.TAG);
                if (fragment != null) {
                    fragment.filter(newText);
                }
                return false;
            }
        });

        // Returning true makes the inflated menu show.
        return true;
    }
}
