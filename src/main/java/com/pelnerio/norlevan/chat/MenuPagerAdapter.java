/*
 * Pages a list of chat menu actions for a ViewPager, ten per page, each page a GridView driven by
 * a MenuAdapter that holds that page's slice. The width given at construction only sets the grid's
 * vertical spacing, and taps from every page go to the one listener. ActionItem is the shared
 * record of title, icon resource and an optional position.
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
import java.util.List;

public class MenuPagerAdapter extends PagerAdapter {

    MenuAdapter.OnMenuItemClickListener listener;
    Activity activity;
    int width;
    private List<ActionItem> items;

    @Override
    public int getCount() {
        // Rounds up: 23 items give ceil(23/10.0) = 3 pages, the last holding items 20 to 22; no
        // items give 0 pages.
        return (int) Math.ceil(items.size() / 10.0);
    }

    public MenuPagerAdapter(Activity activity, List<ActionItem> items, int width, MenuAdapter.OnMenuItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.width = width;
        this.items = items;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(View collection, final int position) {

        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.screen_chat_menubar_grid, null);

        final int perpage = 10;
        int start = position * perpage;

        List<ActionItem> pageItems = new ArrayList<>();
        for (int i = start; i < start + perpage && i < items.size(); i ++) {
            pageItems.add(items.get(i));
        }
        GridView gridView = (GridView) view.findViewById(R.id.emoticons_grid);

        // 52dp per item, two rows; spread the remaining space as vertical spacing
        int itemWidth = (int) (52 * activity.getResources().getDisplayMetrics().density + 0.5f);
        // With density 2.0 an item is (int)(104 + 0.5) = 104 px; a width of 300 leaves 92 px, so
        // the spacing becomes 92 / 3 = 30. When two items fill or exceed the width, the grid keeps
        // its layout's spacing.
        if (width - itemWidth * 2 > 0) {
            gridView.setVerticalSpacing((width - itemWidth * 2) / 3);
        }

        MenuAdapter adapter = new MenuAdapter(activity.getApplicationContext(), pageItems, position, listener);
        gridView.setAdapter(adapter);
        ((ViewPager) collection).addView(view);
        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);
    }



    /**
     * Plain mutable record; position stays 0 unless the three-argument constructor or setPosition
     * sets it.
     */
    public static class ActionItem {
        public int position;
        public String title;
        public int iconResId;

        public ActionItem(String title, int iconResId) {
            this.title = title;
            this.iconResId = iconResId;
        }

        public ActionItem(String title, int iconResId, int pos) {
            this(title, iconResId);
            setPosition(pos);

        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
