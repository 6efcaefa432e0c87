/*
 * Splits the full emoticon id list into pages of 28 for a ViewPager, each page a 7-column GridView
 * backed by its own EmoticonAdapter. The pager asks getCount for the page total, instantiateItem
 * inflates and attaches a page on demand, and destroyItem detaches it, with the page view itself
 * serving as the key that isViewFromObject checks.
 */
package com.pelnerio.norlevan.chat;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.pelnerio.esfp.R;

import java.util.ArrayList;

public class EmoticonPagerAdapter extends PagerAdapter {

    private final int perPage = 28;
    private final int columns = 7;
    EmoticonAdapter.OnEmoticonSelectedListener listener;
    ArrayList<Integer> emoticonIds;
    Activity activity;

    @Override
    public int getCount() {
        // Rounds up so a partial last page still counts: 60 ids give ceil(60/28.0) = 3 pages, and
        // an empty list gives 0.
        return (int) Math.ceil(emoticonIds.size() / 28.0);
    }

    public EmoticonPagerAdapter(Activity activity, ArrayList<Integer> emoticonIds, EmoticonAdapter.OnEmoticonSelectedListener listener) {
        this.emoticonIds = emoticonIds;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(View collection, final int position) {

        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View emoticonsView = layoutInflater.inflate(R.layout.screen_chat_menubar_emoticons_grid, null);

        int start = position * perPage;
        ArrayList<Integer> emoticons = new ArrayList<>();
        // Copies at most perPage ids, stopping at the end of the list: page 2 of 60 ids takes
        // indexes 56 to 59, four emoticons.
        for (int i = start; i < start + perPage && i < emoticonIds.size(); i ++) {
            emoticons.add(emoticonIds.get(i));
        }


        GridView gridView = (GridView) emoticonsView.findViewById(R.id.emoticons_grid);
        gridView.setNumColumns(columns);
        EmoticonAdapter adapter = new EmoticonAdapter(activity.getApplicationContext(), emoticons, position, listener);
        gridView.setAdapter(adapter);
        ((ViewPager) collection).addView(emoticonsView);
        return emoticonsView;
    }

    @Override
    public void destroyItem(View container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);
    }


}
