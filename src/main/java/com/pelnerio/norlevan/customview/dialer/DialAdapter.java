/*
 * Feeds a ListView with rows built from DialItem entries, each wrapping a contact or a
 * call-history event. The adapter keeps a reference to whatever list it was last given, so
 * getCount, getItemAt and getView all read that same list, and setItems swaps it and asks the view
 * to redraw. Rows are recycled through a ViewHolder kept in each row's tag. getView fills a row
 * according to the item's type, taking the avatar from the contact itself or, for history, from a
 * lookup in the contact service.
 */
package com.pelnerio.norlevan.customview.dialer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.Date;
import java.util.List;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.services.ContactService;

public class DialAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up on the next
     * redraw.
     */
    private List<DialItem> items;
    private ContactService contactService;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * The contact service is fetched once from the app engine singleton. The inflater is tied to
     * the activity, so string lookups made through its context in getView resolve against that
     * activity.
     */
    public DialAdapter(Activity activity, int resourceId,
                       List<DialItem> list) {
        this.items = list;
        contactService = AppEngine.getInstance().getContactService();
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public DialItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Replaces the backing list with the given one and notifies observers so the visible rows are
     * rebuilt; passing an empty list blanks the list view.
     */
    public void setItems(List<DialItem> filteredItems) {
        items = filteredItems;
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        private TextView nameView;
        private ImageView avatarView;
        private TextView subtitleView;
        private ImageView addContactButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is being recycled. A new one is inflated without
        // attaching it to the parent, because the ListView attaches it itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_dialer_item,
                    parent, false);
            holder = new DialAdapter.ViewHolder();
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.contact_item_displayname);
            holder.avatarView = (ImageView) convertView
                    .findViewById(R.id.contact_item_avatar);
            holder.subtitleView = (TextView) convertView
                    .findViewById(R.id.contact_item_subdisplay);
            holder.addContactButton = (ImageView) convertView
                    .findViewById(R.id.ivAddContact);
            convertView.setTag(holder);
        } else {
            // Reused rows carry the holder stored in their tag when they were first inflated.
            holder = (DialAdapter.ViewHolder) convertView
                    .getTag();
        }

        DialItem contactItem = items.get(position);
        switch (contactItem.getType())
        {
            // Every branch sets the add-contact button's visibility, because a recycled row may
            // previously have shown an item of another type.
            case Contact:
                holder.addContactButton.setVisibility(View.GONE);
                NgnContact ngnContact = (NgnContact)contactItem.getValue();
                if(ngnContact!=null)
                {
                    holder.nameView.setText(ngnContact.getDisplayName());
                    UiHelper.loadContactAvatar(ngnContact,holder.avatarView);
                    holder.subtitleView.setText(ngnContact.getSipId());
                }
                break;
            case History:
                holder.addContactButton.setVisibility(View.GONE);
                NgnHistoryEvent historyItem  = (NgnHistoryEvent) contactItem.getValue();
                holder.nameView.setText(historyItem.getDisplayName());
                // A history event carries only a remote party, so the matching contact is looked
                // up to load its avatar.
                ngnContact = contactService.findContact(historyItem.getRemoteParty());
                UiHelper.loadContactAvatar(ngnContact,holder.avatarView);
                String dateText= DateTimeUtils.formatDate(historyItem.getStartTime(),true);
                holder.subtitleView.setText(dateText);
                break;
            // Unknown entries show the SIP id as the title and a prompt to add it as a new contact
            // as the subtitle.
            case Unknown:
                holder.addContactButton.setVisibility(View.VISIBLE);
                ngnContact = (NgnContact)contactItem.getValue();
                if(ngnContact!=null)
                {
                    holder.nameView.setText(ngnContact.getSipId());
                    UiHelper.loadContactAvatar(ngnContact,holder.avatarView);
                    holder.subtitleView.setText(inflater.getContext().getString(R.string.add_new_contact));
                }
                break;
            default:
                break;
        }
        return convertView;
    }

    public List<DialItem> getItems() {
        return this.items;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever setItems swaps the list.
        return position;
    }
}
