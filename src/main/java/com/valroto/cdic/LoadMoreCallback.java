/*
 * InfiniteScrollListener calls this with the next page number to load.
 */
package com.valroto.cdic;

public interface LoadMoreCallback {

    void loadMore(int page);
}
