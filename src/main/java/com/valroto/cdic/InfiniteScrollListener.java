package com.valroto.cdic;

import android.widget.AbsListView;

/**
 * Asks for the next page when the user scrolls within loadThreshold items of the end of the list.
 */
public class InfiniteScrollListener implements AbsListView.OnScrollListener{

    private int loadThreshold;
    private int previousTotal = 0; // The total number of items in the data set after the last load
    private boolean loading = false; // True if we are still waiting for the last set of data to load.
    private boolean scrolled = false;
    private LoadMoreCallback callback;
    private int currentPage;

    /**
     * Load more items threshold
     *
     * @param loadThreshold number of items left below the visible ones at which more are loaded
     * @param currentPage int the current page number
     * @param callback LoadMoreCallback fragment implements load more
     */
    public InfiniteScrollListener(int loadThreshold, LoadMoreCallback callback, int currentPage) {
        this.loadThreshold = loadThreshold;
        this.callback = callback;
        this.currentPage = currentPage;
    }

    public InfiniteScrollListener(int loadThreshold, LoadMoreCallback callback) {
        this(loadThreshold, callback, 1);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        // Until the first load fires, events with the top item visible are ignored. A list that is
        // never scrolled away from the top therefore never loads more.
        if (!scrolled && firstVisibleItem == 0) {
            return;
        }

        if (loading) {
            // loading is only cleared once the item count grows. If a load adds nothing, no
            // further page is requested.
            if (totalItemCount > previousTotal) {
                loading = false;
                ++currentPage;
                previousTotal = totalItemCount;
            }
        } else if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + loadThreshold)) {
            // Load more items
            loading = true;
            scrolled = true;
            // The count at the request, so only the page's arrival clears loading.
            previousTotal = totalItemCount;
            // With the default currentPage of 1 (the first page is loaded up front), the first
            // request is for page 2.
            callback.loadMore(currentPage + 1);
        }


    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }
}
