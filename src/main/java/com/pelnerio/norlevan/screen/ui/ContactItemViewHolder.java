package com.pelnerio.norlevan.screen.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;

/**
 * ViewHolder for contact item in contact list. Based on {@link ContactItemBinder}.
 * Contains binding to contact item and group view.
 */
class ContactItemViewHolder extends ContactItemBinder {
    public TextView titleView;
    public TextView groupNameView;
    public View bottomRowView;

    /**
     * Bind view for contact item.
     *
     * @param rootView ViewGroup with contact item.
     */
    public void bindContactViews(View rootView) {
        checkBox = (CheckBox) rootView.findViewById(R.id.contact_item_checkbox);
        avatarView = (ImageView) rootView.findViewById(R.id.contact_item_avatar);
        ((CircularImageView) avatarView).setBorderAlpha(0);
        nameView = (TextView) rootView.findViewById(R.id.contact_item_name);
        titleView = (TextView) rootView.findViewById(R.id.contact_item_title);

        subtitleView = (TextView) rootView.findViewById(R.id.contact_item_status_msg);
        // China edition leaves statusIconView null, so updateViews skips the status icon.
        if(!EsfpProject.isChinaEdition()){
            statusIconView = (ImageView) rootView.findViewById(R.id.contact_item_status_img);
        }
        bottomRowView = rootView.findViewById(R.id.bottom_row);
    }

    /**
     * Bind view for group item.
     *
     * @param rootView ViewGroup with group item.
     */
    public void bindGroupViews(View rootView) {
        // Group rows bind only these views. Every other binder view stays null and is skipped by
        // updateViews.
        groupNameView = (TextView) rootView.findViewById(R.id.tvGroupName);
        checkBox = (CheckBox) rootView.findViewById(R.id.contact_item_checkbox);
        bottomRowView = rootView.findViewById(R.id.bottom_row);
    }
}
