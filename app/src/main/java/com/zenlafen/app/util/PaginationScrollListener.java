/*
 * Asks a subclass for more list items as a vertical RecyclerView nears its end. Each scroll
 * callback that is not upward reads counts from the LinearLayoutManager and calls loadMoreItems
 * once the end is within visibleThreshold items.
 */
package com.zenlafen.app.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {
    LinearLayoutManager layoutManager;


     private int visibleThreshold = 2;
    int firstVisibleItem, visibleItemCount, totalItemCount;

    public PaginationScrollListener(LinearLayoutManager linearLayoutManager) {
        this.layoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (dy < 0) return;

            visibleItemCount = layoutManager.getChildCount();
            totalItemCount = layoutManager.getItemCount();
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // With 20 items, 5 attached and the first visible at 13, 15 <= 15 holds, so it loads;
            // it fires again on every later scroll that meets this test.
            if (totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
                    loadMoreItems(visibleItemCount);

            }
        }

    protected abstract void loadMoreItems(int visibleItemCount);

}
