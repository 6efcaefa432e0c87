/*
 * Renders one page of ActionItems as icon-and-title cells. MenuPagerAdapter creates one per page
 * with that page's slice, so positions here index the slice, and every page shares the same
 * OnMenuItemClickListener.
 */
package com.pelnerio.norlevan.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.chat.MenuPagerAdapter.ActionItem;

import java.util.List;

/**
 * Adapter for one page of chat menu entries. It shows each ActionItem's icon and title, and a tap
 * passes the item to the listener.
 */
public class MenuAdapter extends BaseAdapter {

    OnMenuItemClickListener listener;
    LayoutInflater inflater;
    private int columns;
    private List<ActionItem> items;

    public MenuAdapter(Context context, List<ActionItem> items, int page, OnMenuItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.columns = page;
        this.listener = listener;
        this.items = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a null convertView inflates a new cell and marks it clickable; recycled cells keep
        // that setting and are rebound below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.screen_chat_menubar_item, null);
            convertView.setClickable(true);
        }

        final ActionItem item = getItemAt(position);

        ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
        icon.setImageResource(item.iconResId);

        TextView txtTitle = (TextView)convertView.findViewById(R.id.title);
        txtTitle.setText(item.title);

        // Set on every bind and capturing this position's item, so a recycled cell never reports
        // the item it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemClick(item);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ActionItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions within this page, so they repeat across pages.
        return position;
    }


    public interface OnMenuItemClickListener {
        void onMenuItemClick(ActionItem item);
    }
}
