package com.pelnerio.norlevan.screen.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;

import java.util.ArrayList;
import java.util.List;

public class CallOptionAdapter extends BaseAdapter {

    private ColorStateList titleColors;
    List<CallOptionItem> items;

    LayoutInflater inflater;

    public CallOptionAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    /**
     * Only replaces the list reference. The caller must call notifyDataSetChanged.
     */
    public void setItems(List<CallOptionItem> items) {
        this.items = items;
    }

    /**
     * Clears each item's enabled flag so rows stop taking clicks. States and icons are unchanged.
     */
    public void disableAllItems() {
        for (CallOptionItem item : items) {
            item.setEnabled(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getOption(position);
    }

    public CallOptionItem getOption(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallOptionItem item = getOption(position);

        if (convertView == null) {
            if (item.type == CallOptionItem.Type.Message) {
                convertView = inflater.inflate(R.layout.view_simple_action_item_message, null);
            } else {
                convertView = inflater.inflate(R.layout.view_simple_action_item_1, null);
            }
        }

        ImageView iconView = (ImageView) convertView.findViewById(R.id.action_item_icon);
        if (item.getState() == CallOptionItem.State.Disabled) {
            iconView.setEnabled(false);
            // The int overload takes 0–255, so 128 is about half opacity.
            iconView.setAlpha(128);
        } else if (item.getState() == CallOptionItem.State.Selected) {
            iconView.setSelected(true);
            iconView.setEnabled(true);
            iconView.setAlpha(255);
        } else {
            iconView.setSelected(false);
            iconView.setEnabled(true);
            iconView.setAlpha(255);
        }

        iconView.setImageResource(item.getIconRes());

        TextView tvTitle = (TextView) convertView.findViewById(R.id.action_item_title);
        tvTitle.setText(item.title);

        // Recycled rows get the inflated colours back when the item is not disabled.
        if (titleColors == null) {
            titleColors = tvTitle.getTextColors();
        }
        if (item.getState() == CallOptionItem.State.Disabled) {
            tvTitle.setTextColor(Color.GRAY);
        } else {
            tvTitle.setTextColor(titleColors);
        }

        // Only the message layout has a badge view.
        if (item.type == CallOptionItem.Type.Message) {
            TextView badgeView = (TextView) convertView.findViewById(R.id.incall_tv_unseen_message);
            badgeView.setVisibility(item.badgeVisibility);
            badgeView.setText(item.badgeText);
        }

        return convertView;
    }

    /**
     * Clickability follows the item's enabled flag, not its State.
     */
    @Override
    public boolean isEnabled(int position) {
        CallOptionItem option = getOption(position);
        return option.isEnabled();
    }
}
