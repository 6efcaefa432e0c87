package com.pelnerio.norlevan.screen.ui;

import android.widget.TextView;

/**
 * ViewHolder for group header.
 * Contains binding to group title.
 */
public class GroupHeaderHolder {
    /**
     * Header title view found once at inflation and reused through the view's tag.
     */
    public TextView headerTitleView;
}
