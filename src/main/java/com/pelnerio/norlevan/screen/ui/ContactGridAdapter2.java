/*
 * Backs a grid of contact tiles built from meeting participants. All tiles come from one list,
 * which the setters and add/remove methods replace or edit and which getView reads by position. In
 * add mode, index 0 holds a placeholder participant with an empty contact, drawn as an add tile,
 * so position 0 is not a real contact while addMode is set. When the adapter is checkable,
 * selection mode lets rows toggle a contact's selected flag and mirror it into selectedContacts,
 * which selectAll, clearSelection and removeSelected then act on. Mutators that should redraw the
 * grid end with notifyDataSetChanged.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnContact;

public class ContactGridAdapter2 extends BaseAdapter {
    /**
     * interface
     */
    public interface OnContactDeleteListener {
        /**
         * Fired from a tile's delete button, which is bound only while showDelete is set. The
         * position is the adapter index when the row was bound, and it counts the add placeholder
         * in add mode.
         */
        void onContactDelete(NgnContact contact, int position);
    }


    public interface OnContactSelectListener {
        /**
         * Fired after a checkbox or row click in selection mode has already updated the contact's
         * selected flag and selectedContacts, so the listener sees the new state.
         */
        void onContactSelect(NgnContact contact, int position);
    }

    /**
     * variables
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Backing list read by getCount, getItem and getView. setParticipantList and setContacts swap
     * in a new list, while the other mutators edit this one in place.
     */
    List<MCUMeetingParticipant> participants;
    private Set<String> sortedIds;
    private OnContactDeleteListener deleteListener;
    private OnContactSelectListener selectListener;
    private RelativeLayout.LayoutParams itemLayoutParams;
    private Activity activity;
    /**
     * When true, index 0 of participants is expected to be the empty add placeholder.
     * setParticipantList, enableAddMode and replaceParticipants insert it, and resetWithSelf
     * removes it.
     */
    boolean addMode = false;
    private int columnCount;
    private boolean showDelete = false;
    private boolean selectionMode = false;
    private boolean checkable = false;
    /**
     * Profile read once at construction. getView compares each contact's user id with its
     * formatted id to find the local user's tile.
     */
    private AccountInfo currentUser = ProfileManager.getInstance().getProfile();
    private int itemLayoutRes = 0;
    /**
     * Created only when selection mode is switched on through toggleSelectionMode or
     * setSelectionMode, so getSelectedCount, selectAll, clearSelection and removeSelected need
     * that to have happened first.
     */
    List<NgnContact> selectedContacts;

    @Override
    public Object getItem(int position) {
        return getParticipant(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * constructor
     */
    public ContactGridAdapter2(Activity activity, int columnSize) {
        context = activity;
        init(activity, columnSize);
        addMode = false;
    }

    /**
     * Builds the list from participants, with the add placeholder at index 0 when addMode is true.
     * A null list leaves the empty list that init created.
     */
    public ContactGridAdapter2(Activity activity, MCUMeetingParticipantList participants, int columnSize,
                               boolean addMode, boolean showDelete) {
        this(activity, columnSize);
        setParticipantList(participants, addMode);
        this.addMode = addMode;
        this.showDelete = showDelete;
    }

    public ContactGridAdapter2(Activity activity, MCUMeetingParticipantList participants, int columnSize,
                               boolean addMode, boolean showDelete, boolean checkable) {
        this(activity, participants, columnSize, addMode, showDelete);
        this.checkable = checkable;
    }

    private void init(Activity activity, int columnSize) {
        columnCount = columnSize;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        participants = new ArrayList<MCUMeetingParticipant>();
        sortedIds = new TreeSet<String>();
        DisplayMetrics display = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(display);
        // Tile height leaves one spacing gap per column plus one, split over the columns. For
        // example, a width of 1080 px, 4 columns and a spacing that comes to 162 px give (1080 - 5
        // * 162) / 4 = 67 px.
        int spacing = UiHelper.dpToPxWithMetrics(display, 54);
        int screenWidth = display.widthPixels;
        int itemHeight = (screenWidth - (columnSize + 1) * spacing) / columnSize;
        // The same params object is reused for every avatar view, so all tiles share this height.
        itemLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        itemLayoutParams.bottomMargin = 0;
        itemLayoutParams.topMargin = 0;
        itemLayoutParams.rightMargin = 0;
        itemLayoutParams.leftMargin = 0;

        if (EsfpProject.useAlternateLayout()) {
            itemLayoutRes = R.layout.view_contact_item_4grid;
        } else {
            itemLayoutRes = R.layout.view_contact_item_4grid;
        }
    }

    /**
     * public methods
     */
    public void setOnDeleteListener(OnContactDeleteListener listener) {
        deleteListener = listener;
    }

    public void setOnSelectListener(OnContactSelectListener listener) {
        selectListener = listener;
    }

    public synchronized void setParticipantList(MCUMeetingParticipantList list, boolean addMode) {
        if (list == null) {
            return;
        }
        // The list itself is copied, so later edits here do not change the caller's list
        // structure, but the participant objects are shared with it.
        participants = new ArrayList<MCUMeetingParticipant>(list.getData());
        this.addMode = addMode;
        if (addMode) {
            participants.add(0, new MCUMeetingParticipant(new NgnContact("", "")));
        }
    }

    public synchronized void setContacts(List<NgnContact> data) {
        if (data == null) {
            return;
        }
        // Replaces the list with one participant per contact. No placeholder is inserted here, and
        // addMode is left as it is.
        participants = new ArrayList<MCUMeetingParticipant>();
        for (NgnContact contact : data) {
            participants.add(new MCUMeetingParticipant(contact));
        }
    }

    public void enableAddMode(boolean showDel) {
        showDelete = showDel;
        addMode = true;
        String myImpi = AppEngine.getInstance().getImpi();

        // Removes only the first participant whose user id matches the local user's id, then
        // breaks out, so the for-each never continues over the modified list.
        for (MCUMeetingParticipant item : participants) {
            if (item.getContact().getUserId().equals(myImpi)) {
                participants.remove(item);
                break;
            }
        }
        participants.add(0, new MCUMeetingParticipant(new NgnContact("", "")));
        notifyDataSetChanged();
    }

    public void resetWithSelf() {
        showDelete = false;
        addMode = false;
        // Assumes index 0 holds the add placeholder: whatever sits at index 0 is removed and the
        // local user's contact takes its place.
        removeAt(0); ////clear add button
        participants.add(0, new MCUMeetingParticipant(ProfileManager.getInstance().getContact()));
        notifyDataSetChanged();
    }

    public boolean isAddMode() {
        return addMode;
    }


    public List<MCUMeetingParticipant> getParticipants() {
        return participants;
    }


    public synchronized void replaceParticipants(MCUMeetingParticipantList participants) {
        // Clears and refills the existing list object rather than replacing it, putting the
        // placeholder first when addMode is set and the caller's entries after it.
        synchronized (this.participants) {
            try {
                this.participants.clear();
                if (addMode) {
                    this.participants.add(0, new MCUMeetingParticipant(new NgnContact("", "")));
                }
                this.participants.addAll(participants.getData());
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void addParticipant(NgnContact contact) {
        try {
            synchronized (this.participants) {
                MCUMeetingParticipant p = new MCUMeetingParticipant(contact);
                // Duplicates are skipped only as far as MCUMeetingParticipant equality recognizes
                // them.
                if (!this.participants.contains(p)) {
                    participants.add(p);
                    notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void removeParticipant(NgnContact contact) {
        try {
            // index counts up to the first participant whose user id matches. If none matches it
            // ends equal to size, remove throws, and the catch below logs it without changing the
            // list.
            int index = 0;
            synchronized (this.participants) {
                for (int i = 0; i < participants.size(); i++) {
                    MCUMeetingParticipant item = participants.get(i);
                    if (item.getContact().getUserId().equals(contact.getUserId())) {
                        break;
                    }
                    index++;
                }
                participants.remove(index);
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void removeAt(int i) {
        synchronized (participants) {
            // Looks up the participant at i and removes it by object, which removes the first
            // element equal to it.
            participants.remove(getParticipant(i));
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    public MCUMeetingParticipant getParticipant(int position) {
        return participants.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView;
        ContactViewHolder holder;
        // A new row is inflated and its child views cached in a holder kept as the view tag. A
        // recycled convertView reuses that holder, so each property set below must be set again
        // for every position.
        if (convertView == null) {
            itemView = inflater.inflate(itemLayoutRes, null);
            holder = new ContactViewHolder();
            holder.avatarView = (ImageView) itemView.findViewById(R.id.contact_item_avatar);
            holder.avatarView.setLayoutParams(itemLayoutParams);
            holder.nameView = (TextView) itemView.findViewById(R.id.contact_item_name);
            holder.statusIconView = (ImageView) itemView.findViewById(R.id.contact_item_presence);
            holder.selectedPanel = (ImageView)itemView.findViewById(R.id.contact_item_selected_panel);
            holder.selectedPanel.setVisibility(View.GONE);
            holder.roleIcon = (ImageView) itemView.findViewById(R.id.contact_item_role);
            holder.notificationIconView = (ImageView) itemView.findViewById(R.id.contact_item_type);
            holder.showNotification = false;
            holder.statusVisibility = View.GONE;

            holder.deleteButton = (ImageView) itemView.findViewById(R.id.contact_item_delete);
            holder.checkBox = (CheckBox) itemView.findViewById(R.id.cbxContact);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (ContactViewHolder) itemView.getTag();
        }
        final MCUMeetingParticipant participant = participants.get(position);
        if (participant.getRole() == MCUMeetingParticipant.Role.Chairman) {
            holder.roleIcon.setVisibility(View.VISIBLE);
        } else {
            holder.roleIcon.setVisibility(View.INVISIBLE);
        }

        holder.nameView.setBackgroundColor(Color.TRANSPARENT);
        // Reset to the default image on every bind so a recycled add tile does not keep the add
        // icon.
        holder.avatarView.setImageResource(R.drawable.foreground_add_participant);
        if (showDelete) {
            // The listener captures this row's participant and position, so it is rebound on each
            // getView. When showDelete is false the button is hidden below.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onContactDelete(participant.getContact(), position);
                    }
                }
            });
        }
        // Only index 0 is treated as the add tile, and only while addMode is set.
        if (position == 0 && addMode) {
            holder.deleteButton.setVisibility(View.GONE);

            holder.avatarView.setImageResource(R.drawable.actionbar_add_light_stretch);
            holder.nameView.setText(context.getString(R.string.string_add));
            holder.statusIconView.setVisibility(View.INVISIBLE);
        } else {
            if (showDelete) {
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }
            NgnContact contact = participant.getContact();
            // The local user's tile takes its name and avatar from the profile and never shows a
            // delete button.
            if (contact.getUserId().equals(currentUser.getFormattedUserId())) {
                contact.setAvatarRemoteUrl(currentUser.getAvatar());
                contact.setDisplayName(currentUser.getName());
                holder.deleteButton.setVisibility(View.GONE);
            }
            holder.setContact(contact);
        }
        if (checkable) {
            // Chairman rows get no checkbox and no row click, so they cannot be selected here.
            if (selectionMode && participant.getRole() != MCUMeetingParticipant.Role.Chairman) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checkbox has already toggled itself when onClick runs, so its new
                        // checked state decides whether the contact is added to or removed from
                        // selectedContacts.
                        if (((CheckBox) v).isChecked()) {
                            participant.getContact().setSelected(true);
                            selectedContacts.add(participant.getContact());
                        } else {
                            participant.getContact().setSelected(false);
                            selectedContacts.remove(participant.getContact());
                        }
                        if (selectListener != null) {
                            selectListener.onContactSelect(participant.getContact(), position);
                        }
                    }
                });
                final ContactViewHolder capturedHolder = holder;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row click toggles from the contact's own selected flag, then pushes
                        // the result into the checkbox so the two stay in step.
                        if (!participant.getContact().isSelected()) {
                            participant.getContact().setSelected(true);
                            selectedContacts.add(participant.getContact());
                        } else {
                            participant.getContact().setSelected(false);
                            selectedContacts.remove(participant.getContact());
                        }
                        capturedHolder.checkBox.setChecked(participant.getContact().isSelected());
                        if (selectListener != null) {
                            selectListener.onContactSelect(participant.getContact(), position);
                        }
                    }
                });
            } else {

                // Clearing the row listener stops a recycled view from toggling a contact it no
                // longer shows.
                holder.checkBox.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            }
        }
        return itemView;
    }

    /**
     * Returns true as soon as any entry, the add placeholder included, has a role other than
     * Chairman.
     */
    public boolean hasNonChairman() {
        for (MCUMeetingParticipant participant : participants) {
            if (participant.getRole() != MCUMeetingParticipant.Role.Chairman) {
                return true;
            }
        }
        return false;
    }

    public int getSelectedCount() {
        return selectedContacts.size();
    }

    public void toggleSelectionMode() {
        // Turning selection on starts a fresh, empty selectedContacts. Turning it off keeps the
        // old list, and contacts' selected flags are not cleared here.
        selectionMode = !selectionMode;
        if (selectionMode) {
            selectedContacts = new ArrayList<NgnContact>();
        }
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (selectionMode) {
            selectedContacts = new ArrayList<NgnContact>();
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (MCUMeetingParticipant item : participants) {
            // isInSelection compares user ids, so a contact already selected is not added twice.
            // Chairman entries are skipped.
            if (item.getRole() != MCUMeetingParticipant.Role.Chairman &&
                    !isInSelection(item.getContact())) {
                item.getContact().setSelected(true);
                selectedContacts.add(item.getContact());
            }
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Resets each selected contact's flag before emptying the list, so rows redraw as
        // unselected.
        for(NgnContact contact : selectedContacts) {
            contact.setSelected(false);
        }
        selectedContacts.clear();
        notifyDataSetChanged();
    }

    public List<NgnContact> getSelectedContacts() {
        return selectedContacts;
    }

    public void removeSelected() {
        // Each removal goes through removeParticipant, which matches by user id and notifies once
        // per contact.
        for (NgnContact contact : selectedContacts) {
            removeParticipant(contact);
        }
        selectedContacts.clear();
        notifyDataSetChanged();
    }
    private boolean isInSelection(NgnContact contact) {
        for (NgnContact cnt : selectedContacts) {
            if (cnt.getUserId().equals(contact.getUserId())) {
                return true;
            }
        }
        return false;
    }


    public void addContacts(List<NgnContact> contacts) {
        for (NgnContact contact: contacts) {
            // Added contacts start unselected. addParticipant skips those already present.
            contact.setSelected(false);
            addParticipant(contact);
        }
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }


    /**
     * Adds the delete button, selection panel and role icon to the base binder's views. Instances
     * are created in getView and stored as each row's tag.
     */
    private class ContactViewHolder extends ContactItemBinder {
        ImageView deleteButton;
        ImageView selectedPanel;
        ImageView roleIcon;
    }
}
