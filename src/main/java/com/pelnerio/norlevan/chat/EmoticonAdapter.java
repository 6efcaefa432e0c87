/*
 * Binds one page of drawable resource ids to grid cells: each cell shows the decoded image for its
 * id and reports that id to the listener when tapped. EmoticonPagerAdapter creates one instance
 * per page with that page's slice, so positions index the slice, not the full list.
 */
package com.pelnerio.norlevan.chat;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelnerio.esfp.R;

import java.util.ArrayList;

public class EmoticonAdapter extends BaseAdapter {
    Context context;
    OnEmoticonSelectedListener listener;
    private int columns;
    private ArrayList<Integer> emoticonIds;

    public EmoticonAdapter(Context context, ArrayList<Integer> emoticonIds, int page, OnEmoticonSelectedListener listener) {
        this.context = context;
        this.emoticonIds = emoticonIds;
        this.columns = page;
        this.listener = listener;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a null convertView inflates a new cell; recycled cells are rebound below.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.screen_chat_menubar_emoticons_item, null);
        }

        final Integer emoticonId = emoticonIds.get(position);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.item);
        // The bitmap is decoded again on every bind, recycled cells included.
        imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), emoticonId));

        // Set on every bind so a recycled cell reports the emoticon at its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmoticonSelected(emoticonId);
            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        return emoticonIds.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public Integer getItemAt(int position) {
        return emoticonIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions within this page.
        return position;
    }


    public interface OnEmoticonSelectedListener {
        void onEmoticonSelected(Integer emoticonId);
    }


}
