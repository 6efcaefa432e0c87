/*
 * Shows one row per conversation, using the newest event of each remote party and sorting rows
 * newest first, with a long-press selection mode for bulk deletion. The inner SelectionAdapter
 * builds its rows from the MessageHistory cache and observes MessageHistory and HistoryManager. It
 * applies add, delete, clear, seen, unseen and draft notifications by posting work through the
 * host activity's UI thread. While selecting, added events are queued and merged only when
 * selection ends, so selected positions keep pointing at the same rows. The adapter is created in
 * onAttach, before onCreate registers three broadcast receivers and before onCreateView binds the
 * list; a ChatEngine listener is attached only between onResume and onPause.
 */
package com.pelnerio.norlevan.screen.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.feature.EmoticonSpans;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.ChatStartingTask;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.im.bubble.MessageViewHolder;
import com.pelnerio.norlevan.mcu.PTTConference;
import com.pelnerio.norlevan.mcu.MCUKeyValueStore;
import com.pelnerio.norlevan.screen.ScreenChat;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.service.HistoryManager;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.StringParts;
import com.pelnerio.norlevan.util.UiHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.sip.MeetingSession;

/**
 * The host activity must be a ScreenHome, because onAttach casts it. That activity is then used
 * for UI-thread posting, receiver registration and the tab bar's selection mode.
 */
@SuppressLint("InflateParams")
public class SelectionPage extends MoreTabFragment {
    private ListView listView;
    private SelectionAdapter adapter;
    /**
     * Assigned in onAttach before the adapter is built; the adapter's field initializers read it
     * to get the inflater, so it must be set first.
     */
    private ScreenHome home;
    /**
     * Kept as fields so onDestroy can unregister the same instances that registerReceivers
     * created.
     */
    BroadcastReceiver chatReceiver;
    BroadcastReceiver roomReceiver;
    BroadcastReceiver doneReceiver;

    /**
     * Outside selection mode, a tap cancels the party's notification and opens its chat. Inside
     * selection mode, the tap toggles that row and pushes the new count to the tab bar.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
            if (!adapter.isSelecting()) {
                String remoteParty = adapter.getEvent(location).getRemoteParty();
                AppEngine.getInstance().cancelNotification(remoteParty, true);
                ScreenChat.startChat(home, remoteParty);
            } else {
                adapter.toggleSelection(location, view);
                // The count is read after the toggle, so deselecting the last row reports 0;
                // toggleSelection has then also left selection mode.
                home.updateSelectionCount(ScreenHome.messageTab,
                        adapter.selectedPositions.size());
            }
        }
    };

    /**
     * Registered only while the fragment is resumed. It writes the new display name into the first
     * row whose party equals the sender, then redraws once. Because addEventToTop and reloadEvents
     * keep at most one row per party, breaking after the first match is enough.
     */
    private ChatEngine.MessageListener messageListener = new ChatEngine.MessageListener() {

        @Override
        public void onMessage(final String from, final String displayName) {
            // The row list is read and notified on the UI thread, the same thread where the
            // adapter's list changes are applied.
            home.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    int count = adapter.getCount();
                    NgnHistorySMSEvent evt;
                    for (int i = 0; i < count; i++) {

                        evt = adapter.getEvent(i);

                        if (evt.getRemoteParty().equals(from)) {
                            evt.setDisplayName(displayName);
                            adapter.notifyDataSetChanged();
                            break;
                        }

                    }
                }
            });
        }

    };

    /**
     * Builds a fresh adapter for every attach. Its constructor registers it as an observer and
     * loads the current conversations, so the list is filled before any view exists.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            home = (ScreenHome) activity;
            adapter = new SelectionAdapter();
        }
    }

    /**
     * When this tab becomes visible, any leftover selection is dropped. The Runnable is invoked
     * directly on the calling thread, not posted, and the null check covers calls that arrive
     * before onAttach has created the adapter.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            new Runnable() {

                @Override
                public void run() {
                    if (adapter != null && adapter.isSelecting()) {
                        clearSelection();
                    }
                }
            }.run();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered here rather than in onResume, so rows keep updating while the
        // fragment is paused; onDestroy is the matching point where they are removed.
        registerReceivers();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The layout is inflated with a null root, which is why the class suppresses the
        // InflateParams lint check.
        View v = inflater.inflate(R.layout.screen_tab_message, null);
        listView = (ListView) v.findViewById(R.id.list_messages);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(itemClickListener);
        // A long press enters selection mode with the pressed row selected. If the list is already
        // in selection mode it changes nothing, but it still returns true, so the press is
        // consumed and the item click listener does not also run.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if (!adapter.isSelecting()) {
                    adapter.setSelecting(true);
                    adapter.toggleSelection(position, view);
                }

                return true;
            }
        });

        // Attaches an empty-state view with the messages-empty label and image; the adapter is set
        // again afterwards on the same list.
        UiHelper.inflateEmptyState(inflater, listView, AppConfig.getAppContext()
                .getString(R.string.label_messages_empty), R.drawable.empty_messages);

        listView.setAdapter(adapter);

        // Tabs should not be clickable when scrolling
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN disables the tabs and UP or CANCEL re-enables them; MOVE and other actions
                // leave the current state alone.
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    home.setTabsClickableDelayed(false);
                }

                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    home.setTabsClickableDelayed(true);
                }

                // Returning false lets the ListView still handle scrolling, taps and long presses
                // itself.
                return false;
            }
        });

        return v;
    }

    @Override
    public void onTabReset() {
    }

    @Override
    public void onTabEvent(String eventName) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with removeListener in onPause. Display-name updates that arrive while paused are
        // not applied through this listener, but getView refreshes names on the next bind anyway.
        ChatEngine.addListener(messageListener);
        if (listView != null && adapter != null) {
            // Setting the adapter again rebinds the list, so every visible row is redrawn on
            // return.
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatEngine.removeListener(messageListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each unregister sits in its own try, so a receiver that fails to unregister does not
        // stop the remaining ones or the observer removal below.
        try {
            home.unregisterReceiver(chatReceiver);
        } catch (Exception e) {
        }
        try {
            home.unregisterReceiver(roomReceiver);
        } catch (Exception e) {
        }
        try {
            home.unregisterReceiver(doneReceiver);
        } catch (Exception e) {
        }
        // Undoes the two addObserver calls made in the adapter constructor, so the history objects
        // stop calling back into this fragment.
        MessageHistory.getInstance().deleteObserver(adapter);
        AppEngine.getInstance().getHistoryManager().deleteObserver(adapter);
    }

    public boolean isSelecting() {
        // Reports false before onAttach has created the adapter.
        return adapter != null && adapter.isSelecting();
    }

    public void deleteSelected() {
        // Parties are resolved to names before anything is deleted. Selected positions index the
        // events list, and reloadEvents and removeEvent rewrite that list.
        List<String> parties = adapter.getSelectedRemoteParties();
        for (String remoteParty : parties) {
            try {
                // The conversation count is re-read on every pass and drops as clearHistory
                // runs below, so the whole-folder wipe can match only on the first pass.
                if (parties.size() == MessageHistory.getInstance().getHistoryCache().size()) {
                    // every conversation is selected: wipe the whole media folder
                    deleteRecursive(new File(AppConfig.chatDir));
                } else {
                    // The party's events are fetched before clearHistory runs below, so the
                    // background thread works on the list as it was before deletion.
                    final List partyEvents = MessageHistory.getInstance().getEventsByRemoteParty(remoteParty);
                    // File removal runs on a separate thread so disk work does not block the
                    // caller. clearHistory below runs at once, without waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (NgnHistoryEvent historyEvent : (List<NgnHistoryEvent>) partyEvents) {
                                NgnHistorySMSEvent smsEvent = (NgnHistorySMSEvent) historyEvent;
                                // Events that are not media messages are skipped.
                                if (!ChatUtils.isChatMessage(smsEvent)) {
                                    continue;
                                }
                                boolean outgoing = MessageViewHolder.isOutgoing(smsEvent);
                                // Incoming events lose their local file. Outgoing events lose
                                // theirs only when the type is 2, and in that case the thumbnail
                                // file is removed as well; events with an empty local path are
                                // left alone.
                                if (smsEvent != null && (!outgoing || outgoing && smsEvent.getImType() == 2)
                                        && !TextUtils.isEmpty(smsEvent.getLocalPath())) {
                                    deleteFile(smsEvent.getLocalPath());
                                    if (outgoing && smsEvent.getImType() == 2) {
                                        deleteFile(smsEvent.getImageThumbnail());
                                    }
                                }
                            }
                        }
                    }).start();
                }
                MessageHistory.getInstance().clearHistory(remoteParty);
            } catch (Exception e) {
                // A failure for one party is only printed, and the loop goes on with the next
                // party.
                e.printStackTrace();
            }
        }
        // Leaving selection mode clears the positions and merges any events that were queued while
        // rows were selected.
        adapter.setSelecting(false);
    }

    /**
     * Only plain files are deleted. Directories, including the starting folder, are walked but
     * left in place, so the folder tree survives an empty wipe.
     */
    void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                deleteRecursive(child);
            }
        } else {
            Log.e("mon", "@deleteRecursive name = " + file.getName());
            file.delete();
        }
    }

    /**
     * Invalidating the Picasso cache entry first keeps a later load of the same path from showing
     * a stale cached bitmap. A missing file is a no-op, and any error from the cache or the delete
     * is ignored.
     */
    public void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                Picasso.with(home).invalidate(file);
                file.delete();
            } catch (Exception e) {
            }
        }
    }

    public void clearSelection() {
        // Goes through setSelecting, so the tab bar mode, cleared positions and queued-event flush
        // all follow the same path as any other exit from selection.
        adapter.setSelecting(false);
    }

    /**
     * Caches each row's view lookups; it is stored as the row view's tag so recycled views skip
     * findViewById.
     */
    public class ViewHolder {
        RelativeLayout layout;
        TextView title;
        TextView content;
        ImageView avatar;
        ImageView status;
        TextView date;
        TextView unseenNumber;
        View groupAvatar;
        ViewGroup topRow;
        ViewGroup bottomRow;
    }

    /**
     * Keeps one NgnHistorySMSEvent per remote party in events, ordered newest first, and acts as
     * the Observer that keeps that list current. List changes from observer callbacks are posted
     * through home.runOnUiThread. selectedPositions and pendingEvents together keep selection
     * stable while new messages arrive.
     */
    public class SelectionAdapter extends BaseAdapter implements Filterable,
            Observer {
        /**
         * Holds indexes into events, not the events themselves. Any reorder while selecting would
         * move the highlight to other rows, so additions are queued and reloadEvents and
         * removeEvent leave selection first.
         */
        private List<Integer> selectedPositions;
        private final int selectedColor = Color.parseColor("#9be5f4");
        private final int normalColor = Color.parseColor("#ffffff");
        private boolean selecting = false;
        /**
         * The local user's id; group rows compare it with the event sender to decide whether the
         * preview names a sender.
         */
        private String localId;
        private List<NgnHistorySMSEvent> events;
        /**
         * Stays null while nothing is queued. queueEvent creates the list on first use and
         * flushPending resets it to null after merging.
         */
        private ArrayList<NgnHistorySMSEvent> pendingEvents = null;
        private final ContactService contactService = AppEngine.getInstance().getContactService();
        private final LayoutInflater inflater = (LayoutInflater) home
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private final MessageHistory messageHistory = MessageHistory
                .getInstance();
        /**
         * list member store currently online members in a room.
         */
        private String joinedMembers;

        @Override
        public Object getItem(int position) {
            return getEvent(position);
        }

        /**
         * Runs inside onAttach, after home is set, because the inflater field initializer reads
         * it. Observers are registered before the first load, and joined members are read once
         * from the active session.
         */
        SelectionAdapter() {
            super();
            messageHistory.addObserver(this);
            AppEngine.getInstance().getHistoryManager().addObserver(this);
            events = new ArrayList<>();
            selectedPositions = new ArrayList<>();
            localId = ProfileManager.getInstance().getProfile()
                    .getUserId();
            // Loads the initial rows from the history cache; any notification that arrives during
            // construction is dropped by update, because the outer adapter field is still null.
            reloadEvents();
            updateJoinedUsers();
        }

        /**
         * Rebuilds the rows from scratch, so selection is dropped first to avoid positions
         * pointing at rebuilt rows.
         */
        private void reloadEvents() {
            if (selecting) {
                setSelecting(false);
            }
            synchronized (events) {
                events.clear();

                for (List eventList : messageHistory
                        .getHistoryCache().values()) {
                    // The last element of each cached list is taken as that party's row, so every
                    // cached list must be non-empty.
                    events.add((NgnHistorySMSEvent) eventList.get(eventList.size() - 1));
                }

                // Sorts by start time, newest first. For example, start times 2000 and 1000
                // compare as -1, so 2000 comes first. Equal times return 0, and Collections.sort
                // is stable, so ties keep their cache order.
                Collections.sort(events, new Comparator() {

                    @Override
                    public int compare(Object arg0, Object arg1) {
                        return compareEvents((NgnHistorySMSEvent) arg0,
                                (NgnHistorySMSEvent) arg1);
                    }

                    public int compareEvents(NgnHistorySMSEvent event1,
                                             NgnHistorySMSEvent event2) {
                        return compareTimes(event1.getStartTime(),
                                event2.getStartTime());
                    }

                    private int compareTimes(long time1, long time2) {
                        return (time1 > time2) ? -1 : ((time1 == time2) ? 0
                                : 1);
                    }
                });
            }

            notifyDataSetChanged();
        }

        /**
         * Adds or removes one position and repaints that row's background directly, without a full
         * notify. For example, with [2, 5] selected, toggling 5 finds index 1 and removes it.
         * Because index is an int, List.remove takes it as an index, not as a value. Removing the
         * last position ends selection mode.
         */
        public void toggleSelection(int position, View view) {
            int index;
            synchronized (selectedPositions) {
                index = selectedPositions.indexOf(position);
                RelativeLayout item = (RelativeLayout) view
                        .findViewById(R.id.contact_item_main_layout);
                if (index > -1) {
                    selectedPositions.remove(index);
                    item.setBackgroundColor(normalColor);
                } else {
                    selectedPositions.add(position);
                    item.setBackgroundColor(selectedColor);
                }

                if (selectedPositions.size() == 0) {
                    setSelecting(false);
                }
            }
        }

        /**
         * The flag changes at once on the caller's thread, while the tab bar, position clearing
         * and flush are posted to the UI thread. When called on the UI thread they run
         * immediately, which toggleSelection relies on.
         */
        public void setSelecting(final boolean value) {
            selecting = value;
            home.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (value) {
                        home.setSelectionMode(ScreenHome.messageTab, true);
                    } else {
                        home.setSelectionMode(ScreenHome.messageTab, false);
                        synchronized (selectedPositions) {
                            selectedPositions.clear();
                        }

                        // Events queued during selection are merged only here, after positions are
                        // cleared, so the merge cannot shift a highlighted row.
                        flushPending();
                    }
                    notifyDataSetChanged();
                }
            });
        }

        public boolean isSelecting() {
            return selecting;
        }

        /**
         * Walks positions in the order they were selected, not list order, and maps each to that
         * row's party.
         */
        public List<String> getSelectedRemoteParties() {
            List<String> parties = new ArrayList<>();
            synchronized (selectedPositions) {
                for (Integer index : selectedPositions) {
                    parties.add(getEvent(index).getRemoteParty());
                }
                return parties;
            }
        }

        /**
         * Acts only when the party's current row is exactly the deleted event, matched by start
         * time. For example, if bob's row started at 500, deleting the event at 500 removes the
         * row, re-adds bob's newest event from history and re-sorts. Deleting bob's event at 300
         * returns early, leaving the row and skipping the notify. If the party has no row, the
         * loop finds nothing and the replacement step still runs.
         */
        private void removeEvent(NgnHistorySMSEvent event) {
            if (selecting) {
                setSelecting(false);
            }
            synchronized (events) {
                for (NgnHistorySMSEvent ngnEvent : events) {
                    if (ngnEvent.getRemoteParty().equals(event.getRemoteParty())) {

                        if (ngnEvent.getStartTime() == event.getStartTime()) {
                            events.remove(ngnEvent);
                            break;
                        } else {
                            return;
                        }
                    }
                }

                // scan through the history: if the remote party still has some
                // events, add the latest one back to the current collection
                String remoteParty = event.getRemoteParty();
                List<NgnHistoryEvent> partyEvents = messageHistory
                        .getEventsByRemoteParty(remoteParty);
                if (partyEvents != null && !partyEvents.isEmpty()) {
                    // walk from the newest event, skipping types 7 and 8
                    for (int i = partyEvents.size() - 1; i >= 0; i--) {
                        NgnHistorySMSEvent evt = (NgnHistorySMSEvent) partyEvents.get(i);
                        if (evt.getImType() != 8 &&
                                evt.getImType() != 7) {
                            events.add(evt);
                            break;
                        }
                    }
                }

                Collections.sort(events, new Comparator() {

                    @Override
                    public int compare(Object arg0, Object arg1) {
                        return compareEvents((NgnHistorySMSEvent) arg0,
                                (NgnHistorySMSEvent) arg1);
                    }

                    public int compareEvents(NgnHistorySMSEvent event1,
                                             NgnHistorySMSEvent event2) {
                        return compareTimes(event1.getStartTime(),
                                event2.getStartTime());
                    }

                    private int compareTimes(long time1, long time2) {
                        return (time1 > time2) ? -1 : ((time1 == time2) ? 0
                                : 1);
                    }
                });
            }
            notifyDataSetChanged();
        }

        /**
         * Drops at most one existing row whose party equals this party, then puts the event
         * at index 0. It does not notify, so callers must call notifyDataSetChanged.
         */
        private void addEventToTop(NgnHistorySMSEvent event) {
            String remoteParty = event.getRemoteParty();
            synchronized (events) {
                for (int i = 0; i < events.size(); i++) {
                    if (events.get(i).getRemoteParty()
                            .equals(remoteParty)) {
                        events.remove(i);
                        break;
                    }
                }

                // The event goes to index 0 without re-sorting, so rows stay ordered by time only
                // if it is newer than every other row.
                events.add(0, event);
            }
        }


        @Override
        public int getCount() {
            return events.size();
        }

        public NgnHistorySMSEvent getEvent(int index) {
            return events.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Unseen counts are read from MessageHistory on each call, so redrawing the list is enough
         * to refresh the badges.
         */
        public int getUnseenCount(int position) {
            String from = getEvent(position).getRemoteParty();
            return messageHistory.getUnseenCount(from);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View eventView = null;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                eventView = inflater.inflate(
                        R.layout.screen_tab_messages_item, null);
                viewHolder.layout = (RelativeLayout) eventView
                        .findViewById(R.id.contact_item_main_layout);
                viewHolder.avatar = (ImageView) eventView
                        .findViewById(R.id.contact_item_avatar);
                viewHolder.groupAvatar = eventView
                        .findViewById(R.id.group_avatar);
                viewHolder.topRow = (LinearLayout) viewHolder.groupAvatar
                        .findViewById(R.id.top_row);
                viewHolder.bottomRow = (LinearLayout) viewHolder.groupAvatar
                        .findViewById(R.id.bottom_row);
                viewHolder.status = (ImageView) eventView
                        .findViewById(R.id.status);
                viewHolder.title = (TextView) eventView
                        .findViewById(R.id.title);
                viewHolder.content = (TextView) eventView
                        .findViewById(R.id.content);
                viewHolder.date = (TextView) eventView.findViewById(R.id.date);
                viewHolder.unseenNumber = (TextView) eventView
                        .findViewById(R.id.unseen_number);

                eventView.setTag(viewHolder);
            } else {
                eventView = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Recycled views keep their old background, so the highlight is reset from
            // selectedPositions on every bind.
            if (selectedPositions.contains(position)) {
                viewHolder.layout.setBackgroundColor(selectedColor);
            } else {
                viewHolder.layout.setBackgroundColor(normalColor);
            }

            NgnHistorySMSEvent event = getEvent(position);
            String remoteParty = event.getRemoteParty();
            boolean isGroupChat = ChatEngine
                    .isConferenceId(remoteParty);
            String displayName = "";
            // Group rows take their title from the group chat's name, or from ChatUtils when that
            // is empty. The title is written back into the event so other readers see the same
            // name. An avatar stack of the members replaces the single avatar.
            if (isGroupChat) {
                viewHolder.avatar.setVisibility(View.VISIBLE);
                viewHolder.groupAvatar.setVisibility(View.INVISIBLE);
                viewHolder.avatar
                        .setImageResource(R.drawable.action_main_start_conference);
                NgnGroupChat groupChat = AppEngine.getInstance().getHistoryService()
                        .getGroupChat(remoteParty);
                if (groupChat != null) {
                    displayName = groupChat.getName();
                }
                if (TextUtils.isEmpty(displayName)) {
                    displayName = ChatUtils.getContactChatName(remoteParty);
                }
                viewHolder.title.setText(displayName);
                event.setDisplayName(displayName);

                viewHolder.avatar
                        .setImageResource(R.drawable.action_main_start_conference);
                viewHolder.avatar.setVisibility(View.INVISIBLE);
                viewHolder.topRow.removeAllViews();
                viewHolder.bottomRow.removeAllViews();
                viewHolder.groupAvatar.setVisibility(View.VISIBLE);
                List<NgnContact> members = ChatUtils
                        .getGroupMembers(groupChat);
                if (members != null) {
                    if (!members.isEmpty()) {
                        viewHolder.topRow.setVisibility(View.VISIBLE);
                        viewHolder.bottomRow.setVisibility(View.VISIBLE);
                        viewHolder.groupAvatar.setBackgroundResource(0);
                    } else {
                        viewHolder.groupAvatar
                                .setBackgroundResource(R.drawable.contact_group);
                    }
                    // The local user's contact is appended to the list returned for the group
                    // before the avatar stack is drawn.
                    members.add(ProfileManager.getInstance()
                            .getContact());
                    UiHelper.showAvatarStack(
                            home,
                            UiHelper.dpToPxOfActivity(home, 26),
                            members,
                            viewHolder.topRow,
                            viewHolder.bottomRow);
                }
                // From here displayName means the last sender's name for the preview text. It is
                // empty when the local user sent the event, which makes the incoming branches
                // below use the sent strings.
                if (localId.equals(event.getSender())) {
                    displayName = "";
                } else {
                    displayName = contactService.findContact(event
                            .getSender()).getDisplayName();
                }
            } else {
                viewHolder.avatar.setVisibility(View.VISIBLE);
                viewHolder.groupAvatar.setVisibility(View.INVISIBLE);
                // Ids that start with "sip:" are looked up as they are; any other id is looked up
                // after StringParts.stripDomain.
                NgnContact remoteContact = remoteParty.startsWith("sip:") ? contactService.findContact(remoteParty)
                        : contactService.findContact(StringParts.stripDomain(remoteParty));
                UiHelper.loadContactAvatar(remoteContact,
                        viewHolder.avatar);
                displayName = remoteContact.getDisplayName();
                viewHolder.title.setText(displayName);
                event.setDisplayName(displayName);
            }

            int unseen = getUnseenCount(position);

            if (unseen > 0) {
                viewHolder.title.setTypeface(null, Typeface.BOLD);
                viewHolder.unseenNumber.setVisibility(View.VISIBLE);
                // The badge is capped. For example, 3 unseen shows "3", while 12 shows "7+"; zero
                // hides the badge and restores the normal title weight.
                String number = unseen > 7 ? "7+" : String.valueOf(unseen);
                viewHolder.unseenNumber.setText(number);
            } else {
                viewHolder.unseenNumber.setText(String.valueOf(0));
                viewHolder.unseenNumber.setVisibility(View.INVISIBLE);
                viewHolder.title.setTypeface(null, Typeface.NORMAL);
            }

            // The joined icon wins when joinedMembers contains the stripped party id. Otherwise
            // the invited icon shows when MCUKeyValueStore holds an entry for the part of the id
            // before the slash; with neither, the icon is hidden.
            if (isGroupChat) {
                String currentLeader = MCUKeyValueStore.getInstance().get(StringParts.beforeSlash(remoteParty));
                if (joinedMembers != null && joinedMembers.contains(StringParts.stripDomain(remoteParty))) {
                    viewHolder.status.setVisibility(View.VISIBLE);
                    viewHolder.status.setImageResource(R.drawable.ptt_joined);
                } else {
                    if (currentLeader != null) {
                        viewHolder.status.setVisibility(View.VISIBLE);
                        viewHolder.status.setImageResource(R.drawable.ptt_invited);
                    } else {
                        viewHolder.status.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                viewHolder.status.setVisibility(View.INVISIBLE);
            }

            viewHolder.date.setText(DateTimeUtils.describeRelative(event
                    .getStartTime()));

            // The date colour is reset on every bind because the draft branch below turns it red,
            // and recycled views would otherwise keep that colour.
            viewHolder.date.setTextColor(getResources().getColor(
                    R.color.list_item_second_text2));

            // The clock icon appears only when the event's end time is later than its start time.
            if (event.getEndTime() > event.getStartTime()) {
                viewHolder.date.setCompoundDrawablesWithIntrinsicBounds(home
                        .getResources().getDrawable(R.drawable.ic_clock_gray),
                        null, null, null);
            } else {
                viewHolder.date
                        .setCompoundDrawablesWithIntrinsicBounds(null, null,
                                null, null);
            }

            CharSequence contentString = "";
            String draft = messageHistory.getDraft(event.getRemoteParty());

            // A saved draft takes priority over the event: it becomes the preview, and the date is
            // replaced by the draft label in red.
            if (TextUtils.isEmpty(draft)) {
                // Types 0 and 1 show the message text. Types 2 to 6 each choose a sent string, or
                // a received string that names the sender; incoming group events with an empty
                // sender name also get the sent string. Any type without a case leaves the preview
                // empty.
                switch (event.getImType()) {
                    case 0:
                    case 1: {
                        String str = event.getContent();
                        // Content carrying the html-body marker is parsed by Html.fromHtml before
                        // emoticon spans are applied; other text gets spans directly.
                        if (str.contains("<html><body>")) {
                            contentString = EmoticonSpans.toSmileySpannable(
                                    home, Html.fromHtml(str));
                        } else {
                            contentString = EmoticonSpans.toSmileySpannable(
                                    home, str);
                        }
                        break;
                    }
                    case 2:
                        if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                            if (displayName.equals("")) {
                                contentString = AppConfig.getAppContext().getString(
                                        R.string.message_highlight_sent_photo);
                            } else {
                                contentString = AppConfig.getAppContext().getString(
                                        R.string.message_highlight_received_photo,
                                        displayName);
                            }
                        } else {
                            contentString = AppConfig.getAppContext().getString(
                                    R.string.message_highlight_sent_photo);
                        }
                        break;
                    case 3:
                        if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                            if (displayName.equals("")) {
                                contentString = AppConfig.getAppContext().getString(
                                        R.string.message_highlight_sent_audio);
                            } else {
                                contentString = AppConfig.getAppContext().getString(
                                        R.string.message_highlight_received_audio,
                                        displayName);
                            }
                        } else {
                            contentString = AppConfig.getAppContext().getString(
                                    R.string.message_highlight_sent_audio);
                        }

                        break;
                    case 4:
                        if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                            if (displayName.equals("")) {
                                contentString = AppConfig.getAppContext().getString(
                                        R.string.message_highlight_sent_video);
                            } else {
                                contentString = AppConfig.getAppContext().getString(
                                        R.string.message_highlight_received_video,
                                        displayName);
                            }
                        } else {
                            contentString = AppConfig.getAppContext().getString(
                                    R.string.message_highlight_sent_video);
                        }
                        break;

                    case 5:
                        if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                            if (displayName.equals("")) {
                                contentString = AppConfig.getAppContext().getString(
                                        R.string.message_highlight_sent_location);
                            } else {
                                contentString = AppConfig.getAppContext().getString(
                                        R.string.message_highlight_received_location,
                                        displayName);
                            }
                        } else {
                            contentString = AppConfig.getAppContext().getString(
                                    R.string.message_highlight_sent_location);
                        }
                        break;

                    case 6:
                        if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                            if (displayName.equals("")) {
                                contentString = AppConfig.getAppContext().getString(
                                        R.string.message_highlight_sent_contact);
                            } else {
                                contentString = AppConfig.getAppContext().getString(
                                        R.string.message_highlight_received_contact,
                                        displayName);
                            }
                        } else {
                            contentString = AppConfig.getAppContext().getString(
                                    R.string.message_highlight_sent_contact);
                        }
                        break;
                    // Type 10 always uses the received-file string with displayName, whatever the
                    // event's direction.
                    case 10:
                        contentString = AppConfig.getAppContext().getString(
                                R.string.message_highlight_received_file,
                                displayName);
                        break;
                    case 9:
                        contentString = AppConfig.getAppContext().getString(
                                R.string.group_title_changed,
                                event.getContent());
                        // Type 9 also replaces the row title with the event content, overriding
                        // the name set above.
                        viewHolder.title.setText(event.getContent());
                        break;
                    default:
                        break;
                }
            } else {
                contentString = draft;
                viewHolder.date.setText(R.string.string_draft);
                viewHolder.date.setTextColor(Color.RED);
            }

            viewHolder.content.setText(contentString);

            return eventView;
        }

        @Override
        public void update(Observable observable, Object data) {
            // The outer adapter field is assigned only after the constructor returns, so
            // notifications during construction are ignored here.
            if (adapter == null) {
                return;
            }

            // Locks on the same adapter monitor that flushPending uses, so queueing and flushing
            // do not interleave.
            synchronized (adapter) {
                if (observable instanceof MessageHistory) {
                    if (data != null) {
                        Bundle bundle = (Bundle) data;

                        if (bundle.containsKey("add")) {
                            final NgnHistorySMSEvent event = (NgnHistorySMSEvent) bundle
                                    .getSerializable("add");

                            // Added events of type 8 never create or move a row.
                            if (event.getImType() == 8) {
                                return;
                            }

                            MeetingSession session = CallManager
                                    .getActiveSession();
                            if (session != null) {
                                session.isRemoteSet();
                            }

                            // While selecting, the event is queued instead of moving rows, and
                            // only a redraw happens. Otherwise it becomes the top row on the UI
                            // thread.
                            if (isSelecting()) {
                                queueEvent(event);
                                refreshList();
                            } else {
                                home.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        adapter.addEventToTop(event);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } else if (bundle.containsKey("delete")) {
                            final NgnHistorySMSEvent event = (NgnHistorySMSEvent) bundle
                                    .getSerializable("delete");

                            home.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    removeEvent(event);
                                }
                            });
                        } else if (bundle.containsKey("clear")) {

                            home.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    reloadEvents();
                                }
                            });

                        } else if ("seen".equals(bundle.getString("type"))
                                || "unseen".equals(bundle.getString("type"))
                                || bundle.containsKey("draft")) {

                            refreshList();
                        }

                    }
                } else if (observable instanceof HistoryManager) {
                    // HistoryManager notifications are expected to carry a Bundle with a type
                    // string; a "message" type with code 0 rebuilds every row.
                    final Bundle bundle = (Bundle) data;
                    String type = bundle.getString("type");

                    if (type.equals("message")) {

                        if (bundle.getInt("code") == 0) {
                            home.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    reloadEvents();
                                }
                            });
                        }

                    }
                }
            }

        }

        /**
         * Creates the queue lazily, matching flushPending's null check for an empty queue.
         */
        private void queueEvent(NgnHistorySMSEvent event) {
            if (pendingEvents == null) {
                pendingEvents = new ArrayList<>();
            }
            pendingEvents.add(event);
        }

        /**
         * Merges queued additions once selection ends. A queued group event whose id is no longer
         * among MessageHistory's group ids is deleted from history instead of shown. All other
         * events are put on top in queue order, so if A was queued before B, B ends at index 0 and
         * A at index 1.
         */
        public void flushPending() {

            if (pendingEvents == null) {
                return;
            } else {
                Set<String> conferenceIds = MessageHistory.getInstance().getGroupIds();

                synchronized (adapter) {
                    for (NgnHistorySMSEvent event : pendingEvents) {
                        String remoteParty = event.getRemoteParty();
                        if (ChatEngine.isConferenceId(remoteParty)
                                && !conferenceIds.contains(remoteParty)) {
                            try {
                                MessageHistory.getInstance().deleteMessage(event);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        } else {
                            adapter.addEventToTop(event);
                        }
                    }
                    refreshList();
                    pendingEvents = null;
                }
            }
        }

        /**
         * Called with no arguments from the constructor and on CHAIRMAN, or with a command and id
         * for JOIN and LEAVE. For example, ("LEAVE", "bob") sets joinedMembers to null. ("JOIN",
         * "bob") re-reads participants only when there is an active session whose isEnded returns
         * true; otherwise the value stays unchanged.
         */
        private void updateJoinedUsers(String... params) {
            String leaveId = null;
            if (params.length == 2
                    && params[0].equals(PTTConference.PTTCommand.LEAVE.name())) {
                leaveId = params[1];
            }
            if (leaveId != null) {
                joinedMembers = null;
            } else {
                MeetingSession session = CallManager
                        .getActiveSession();
                if (session != null && session.isEnded()) {
                    joinedMembers = TextUtils.join(",", session.getParticipants());
                }
            }
        }

        @Override
        public Filter getFilter() {
            return null;
        }
    }

    /**
     * Posts the notify through home, so observer callbacks and receivers can call it from whatever
     * thread they run on.
     */
    void refreshList() {
        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    public boolean isRefreshable() {
        // True before the adapter exists or when there are no conversation rows.
        return adapter == null || adapter.getCount() == 0;
    }

    void registerReceivers() {

        // Sends connection broadcasts and PTT broadcasts to their handlers; both actions are added
        // to one filter.
        chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ChatEngine.CONNECTION_ACTION.equals(action)) {
                    handleConnectionIntent(intent);
                } else if (action.equals(ChatEngine.PTT_ACTION)) {
                    handlePttIntent(intent);
                }


            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ChatEngine.CONNECTION_ACTION);
        filter.addAction(ChatEngine.PTT_ACTION);
        UiHelper.registerAppReceiver(home, chatReceiver, filter);

        // Any room-change broadcast redraws the list so names and status icons are read again.
        roomReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                adapter.notifyDataSetChanged();
            }
        };

        filter = new IntentFilter(ChatStartingTask.roomChangeAction);
        UiHelper.registerAppReceiver(home, roomReceiver, filter);

        // Redraws only when the rejoin-finished broadcast carries the DONE status.
        doneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("STATUS");
                if ("DONE".equals(status)) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        filter = new IntentFilter(IMService.rejoinFinishAction);
        UiHelper.registerAppReceiver(home, doneReceiver, filter);

    }

    private void handleConnectionIntent(Intent intent) {
        // Only the connected state triggers a redraw; every other state is ignored.
        String connectionState = intent.getStringExtra("state");

        if ("state_connected"
                .equals(connectionState)) {
            refreshList();
        }
    }

    private void handlePttIntent(Intent intent) {
        // Broadcasts flagged as offline are skipped entirely.
        if (intent.getBooleanExtra("offline", false)) {
            return;
        }

        String from = intent.getStringExtra("from");
        String body = intent.getStringExtra("body");
        // The body is split on the PTT separator; the first field is the command and, for JOIN and
        // LEAVE, the second is a user id.
        String[] params = body.split(PTTConference.getSeparator());
        String command = params[0];

        // INVITE and DISCARD only redraw, since getView reads the invited state from
        // MCUKeyValueStore.
        if (command.equals(PTTConference.PTTCommand.INVITE.name())
                || command.equals(PTTConference.PTTCommand.DISCARD.name())) {
            refreshList();
        } else if (command.equals(PTTConference.PTTCommand.JOIN.name())
                || command.equals(PTTConference.PTTCommand.LEAVE.name())) {
            // JOIN and LEAVE change joinedMembers only when they name the local user. For example,
            // fields ["LEAVE", localId] pass the sender's stripped id through, which sets
            // joinedMembers to null so group rows lose the joined icon.
            String joinId = params[1];
            if (joinId.equals(ProfileManager.getInstance().getProfile()
                    .getUserId())) {
                adapter.updateJoinedUsers(command,
                        StringParts.stripDomain(from));
                refreshList();
            }
        } else if (command.equals(PTTConference.PTTCommand.CHAIRMAN.name())) {
            // CHAIRMAN re-reads participants from the active session before redrawing.
            adapter.updateJoinedUsers();
            refreshList();
        }
    }

}
