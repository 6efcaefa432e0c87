package com.pelnerio.norlevan.im.bubble;

import android.widget.AbsListView;

/**
 * Calls loadPage when the first visible item is within visibleThreshold of the top, so pages are
 * added above. The defaults are a threshold of 7 and start page 0.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // how many entries earlier to start loading next page
    private int visibleThreshold;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts true, so the first growth of the total is taken as the end of the initial load and
     * advances currentPage.
     */
    private boolean loading = true;
    public boolean atBottom = true;
    
    private int lastPosition;

    public EndlessScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.currentPage = startPage;
    }

    public EndlessScrollListener() {
        this(7, 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if(totalItemCount == 0 || visibleItemCount == 0){
            return;
        }
       
        // Example: first 90, visible 10, total 100 gives 100, which equals the total, so the list
        // is at the bottom.
        int newPosition = firstVisibleItem + visibleItemCount;
		if (newPosition == totalItemCount) {
			if (lastPosition != newPosition) {
				lastPosition = newPosition;

			}
			atBottom = true;
		} else {
			atBottom = false;
		}
		
		// Called on every scroll callback, not only when the bottom state changes.
		onBottomChanged(atBottom);
       
        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (loading == false && (firstVisibleItem <= visibleThreshold) && totalItemCount > visibleItemCount) {
            // A new request is made only while the total equals previousTotal.
            // increasePreviousTotal lets items added outside paging avoid being mistaken for a
            // completed page.
            if (totalItemCount == previousTotal) {
                loading = true;
                loadPage(currentPage + 1, totalItemCount);
            }
        }
    }
    
    public void increasePreviousTotal(int count) {
    	previousTotal += count;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    // Defines the process for actually loading more data based on page
    public abstract void loadPage(int page, int totalItemsCount);
    public abstract void onBottomChanged(boolean state);
}
