/*
 * Image button that slides down out of sight and back with a 200 ms translation. attachToListView
 * installs a scroll listener that compares the first visible row with the one from the previous
 * callback. A larger index hides the button, a smaller one shows it, and an equal one leaves it as
 * it is. The listener replaces any scroll listener the list already had, and detachFromListView
 * clears it.
 */
package com.pelnerio.norlevan.customview.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageButton;

/**
 * Round action button floating over a list. Attached to a list, it slides out while the list
 * scrolls down and comes back when it scrolls up.
 */
public class FloatingActionButton extends ImageButton {
    private boolean hidden;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHidden(boolean hidden) {
        // Scroll callbacks arrive many times per gesture, so an unchanged state returns early
        // instead of restarting the animation.
        if (this.hidden == hidden) {
            return;
        }
        this.hidden = hidden;
        // The hidden offset adds the bottom margin so the button fully clears the bottom edge; for
        // example, height 56 and margin 16 move it down 72 px.
        int offset = hidden ? getHeight() + getBottomOffset() : 0;
        animate().translationY(offset).setDuration(200).start();
    }

    private int getBottomOffset() {
        if (getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams) {
            return ((android.view.ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
        }
        return 0;
    }

    public void attachToListView(AbsListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible row seen on the previous scroll callback, starting at 0.
            private int lastFirst;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem > lastFirst) {
                    setHidden(true);
                } else if (firstVisibleItem < lastFirst) {
                    setHidden(false);
                }
                lastFirst = firstVisibleItem;
            }
        });
    }

    public void detachFromListView(AbsListView listView) {
        listView.setOnScrollListener(null);
    }
}
