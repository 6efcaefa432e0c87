package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's pull-to-refresh layout, under the app's own name for the layouts.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
