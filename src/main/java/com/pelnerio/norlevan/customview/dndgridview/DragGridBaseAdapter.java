/*
 * Adapter base that holds the context, the item list and the grid's column count, leaving getView
 * to subclasses. An item's id is its position, so ids change when items move.
 */
package com.pelnerio.norlevan.customview.dndgridview;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter for the drag-and-drop grid: holds the items and the column count.
 */
public abstract class DragGridBaseAdapter extends BaseAdapter {
    protected final Context context;
    protected final List<?> items;
    protected final int columnCount;

    public DragGridBaseAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.items = items;
        this.columnCount = columnCount;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
