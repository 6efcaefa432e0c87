/*
 * A list scroll listener that adds a loading footer to an ExpandableListView and asks subclasses
 * to fetch more rows when the user nears the end. Every other scroll is passed to
 * onScrollPosition. The host updates the paging state through setItemCount, setHasMore,
 * setLoading, finishLoading and endPaging.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnerio.esfp.R;

public abstract class FooterLoadMoreListener implements AbsListView.OnScrollListener {

    public View footerView;
    public ListView listView;
    private TextView loadingText;
    private ProgressBar loadingBar;
    private int itemCount;
    private Context context;

    private boolean hasMore = true;
    private boolean loading;

    private boolean autoLoad = true;
    private boolean ready = false;

    public FooterLoadMoreListener(Context context, ExpandableListView listView) {
        footerView = View.inflate(context, R.layout.view_footer_list_view, null);
        this.context = context;
        this.listView = listView;
        this.loadingText = (TextView) footerView.findViewById(R.id.tvLoading);
        this.loadingBar = (ProgressBar) footerView.findViewById(R.id.pbLoading);
        // Adds the footer as a non-selectable row with no data object.
        listView.addFooterView(footerView, null, false);
        itemCount = 0;
        ready = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Hides the footer when nothing has been recorded and fewer than 10 rows exist, or when
        // the total equals the recorded item count. For example, itemCount 0 with 8 rows, or
        // itemCount 25 with 25 rows.
        if ((itemCount == 0 && totalItemCount < 10)
                || (totalItemCount == itemCount)) {
            footerView.setVisibility(View.GONE);
            onScrollPosition(view, firstVisibleItem, visibleItemCount, totalItemCount);
            return;
        }

        // Near the end means the first visible row is within two screens of the total. With 50
        // rows and 10 visible, this is true once the first visible row is 30 or more.
        boolean shouldLoadMore = totalItemCount - (visibleItemCount * 2) <= firstVisibleItem;
        // onScroll never sets loading itself, since ready is true from construction. Unless the
        // host calls setLoading(true), each scroll callback in range calls onLoadMore again.
        if (hasMore && !loading && shouldLoadMore) {
            if (!ready)
                loading = true;
            onLoadMore(firstVisibleItem);
        } else
            onScrollPosition(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Passing true restores the loading text and progress bar. Passing false only stops further
     * loads and leaves the footer as it is.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        if (hasMore) {
            loadingText.setText(context.getString(R.string.text_loading_meetings));
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    public abstract void onLoadMore(int position);

    public abstract void onScrollPosition(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    public void finishLoading() {
        this.loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setFooterVisible(boolean visible) {
        footerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Final state for paging: the footer and its bar are hidden and onScroll no longer calls
     * onLoadMore.
     */
    public void endPaging() {
        footerView.setVisibility(View.GONE);
        hasMore = false;
        loadingBar.setVisibility(View.GONE);
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }


}
