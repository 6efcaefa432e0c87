/*
 * Shows the call history as an expandable list with one header per day and one row per remote
 * party within that day. Days run newest first, with today and yesterday on top. The fragment
 * observes the history service's call-history map and the history manager from onCreate until
 * onDestroy, and each notification rebuilds the adapter's groups and re-binds the list on the UI
 * thread. HistoryAdapter.reload reads the date-keyed history map on the caller's thread, builds
 * HistoryGroup objects that bucket events by party, and swaps them into the shared groups list
 * inside runOnUiThread. Tapping a row marks that party's missed calls seen and opens the detail
 * screen, while tab events feed search text into the adapter's filter, which reruns reload.
 */
package com.pelnerio.norlevan.screen.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.customview.dialer.DialItem;
import com.pelnerio.norlevan.customview.fab.FloatingActionButton;
import com.pelnerio.norlevan.mcu.McuUtils;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenDetailHistory;
import com.pelnerio.norlevan.screen.ScreenDial;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.service.HistoryManager;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.utils.ObservableMap;

public class HistoryTabFragment extends MoreTabFragment implements Observer {


    /**
     * Source of the date-keyed call-history map that reload reads; also used to save events whose
     * status changes and to clear all history.
     */
    private HistoryService historyService;

    private HistoryAdapter adapter;
    private ExpandableListView listView;

    View historyLayout;


   /**
    * Host activity set in onAttach. The adapter posts all its group swaps through it, and dialogs
    * and screen launches use it, so it must be set before onCreate builds the adapter.
    */
   private ScreenHome home;


    /**
     * Selectable contacts plus entries from the history manager's call history, rebuilt on each
     * onResume.
     */
    private List<DialItem> dialItems;
    private List<DialItem> filteredItems;

    /**
     * Reset to false when the slide-down animation ends.
     */
    private boolean animating;

    private Animation slideUpAnim;
    private Animation slideDownAnim;


    private FloatingActionButton fab;

    private ItemCache itemCache = new ItemCache();

    /**
     * Opens the detail history for the tapped party row. The bundle carries the row's event id,
     * its day key and every event of that party in the same day group.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // evt is the first event listed for this party in the group, as chosen by getEvent.
            NgnHistoryEvent evt = adapter.getEvent(groupPosition, childPosition);

            // take a last chance to mark an unseen missed event
            Bundle b = new Bundle();
            b.putLong("event_id", evt.getDBId());
            b.putString("date", formatEventDate(evt));
            // getEventsForParty also drops the party from the group's missed set, so the
            // missing-call label disappears on the next redraw. Events still Missed are then
            // switched to Seen and saved, and the adapter is notified only if at least one
            // changed.
            List<NgnHistoryEvent> evts = adapter.getEventsForParty(evt);
            if (markMissedSeen(evts))
                adapter.notifyDataSetChanged();
            // takeEventsForParty builds an ArrayList, which is why this cast to Serializable
            // holds.
            b.putSerializable("events", (Serializable) evts);
            // reload when the clicked group is not today's
            HistoryAdapter.HistoryGroup obj = adapter.groups.get(groupPosition);
            // Group dates use the same DATE_FORMAT as this key, so a plain string compare tells
            // today's group from the others. For any other day the groups are rebuilt with no
            // filter and with missed entries kept.
            String formattedDate = McuUtils.DATE_FORMAT.format(Calendar.getInstance().getTime());
            if (!obj.date.equals(formattedDate))
                adapter.reload((String) null, false);

            //show the detail history
            BaseScreen.startScreen(home, ScreenDetailHistory.class, b);
            return true;
        }
    };

    /**
     * Starting values only; reload overwrites both with today's and yesterday's formatted dates
     * before grouping.
     */
    private String todayKey = "day_today";

    private String yesterdayKey = "day_yesterday";


    /**
     * Child-row views cached as the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {

        TextView remoteName;
        ImageView typeIcon;
        TextView dateText;
        ImageView avatar;
        TextView missingText;
        View bottomRow;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast requires the host activity to be a ScreenHome.
        home = (ScreenHome) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        historyService = AppEngine.getInstance().getHistoryService();
        // Both observers stay registered until onDestroy, and every change to the history map or
        // notification from the history manager arrives in update.
        historyService.getCallHistory().addObserver(this);
        AppEngine.getInstance().getHistoryManager().addObserver(this);

        // The constructor already runs reload, so the groups fill in later, when the posted swap
        // runs on the UI thread.
        adapter = new HistoryAdapter(home);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.screen_tab_history, null);

        listView = (ExpandableListView) root.findViewById(R.id.list_history);
        listView.setDivider(null);
        historyLayout = root.findViewById(R.id.layoutHistory);

        listView.setOnChildClickListener(childClickListener);

        // Header taps are consumed so groups cannot be collapsed. Together with expandAllGroups
        // after every re-bind, this keeps every day open.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // consume clicks on group headers so groups stay expanded
                return true;
            }
        });

        listView.setAdapter(adapter);
        UiHelper.inflateEmptyState(inflater, listView, getString(R.string.label_history_empty),
                R.drawable.empty_history);
        // Expands whatever groups exist now; update, refresh and the filter's publishResults
        // expand them again after later loads.
        expandAllGroups();

        slideUpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_top);
        slideDownAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_to_bottom);
        slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fab = (FloatingActionButton) root.findViewById(R.id.fabbuttonV2);
        // In the offline-only configuration the dial button is hidden, though its click listener
        // below is still attached.
        if (AppConfig.isOfflineOnly()) {
            fab.setVisibility(View.GONE);
        }


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreen.startScreen(home, ScreenDial.class);
                home.overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.hold);
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume. If the history manager returns no call history, the call-log
        // icon on home is hidden and only contacts make up the list.
        dialItems = DialItem.fromRawList(home.getSelectableContacts());
        List<DialItem> remoteSystems = DialItem.fromRawList(AppEngine.getInstance().getHistoryManager().fetchCallHistory(false));
        if (remoteSystems == null || remoteSystems.isEmpty()) {
            home.setCallLogIconVisible(false);
        } else {
            dialItems.addAll(remoteSystems);
        }
        // A separate list that starts out holding the same items as dialItems.
        filteredItems = new ArrayList<DialItem>(dialItems);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        historyService.getCallHistory().deleteObserver(this);
        AppEngine.getInstance().getHistoryManager().deleteObserver(this);

    }

    /**
     * Rebuilds the groups with no filter and with missed entries kept, then re-binds the adapter
     * and re-expands every group on the UI thread. Does nothing until onCreate has made the
     * adapter.
     */
    public void refresh() {

        if (adapter == null)
            return;

        // reload posts its own group swap through runOnUiThread. The runnable below is queued
        // after that swap, so the re-bind sees the new groups.
        adapter.reload((String) null, false);

        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HistoryTabFragment.this.adapter.notifyDataSetChanged();
                if (HistoryTabFragment.this.listView != null) {
                    HistoryTabFragment.this.listView.setAdapter(adapter);
                    expandAllGroups();
                    HistoryTabFragment.this.listView.invalidate();
                }
            }
        });
    }

    /**
     * Gives the event's day key in the format used for the history map keys and HistoryGroup.date,
     * so the result can be matched against a group's date.
     */
    private String formatEventDate(NgnHistoryEvent evt) {
        long time = evt.getStartTime();
        return McuUtils.DATE_FORMAT.format(new Date(time));
    }

    /**
     * Switches every Missed event in the list to Seen, saves each one through the history service,
     * and returns whether at least one changed. Example: statuses Missed, Incoming, Missed cause
     * two updates and return true, and an empty list returns false.
     */
    private boolean markMissedSeen(List<NgnHistoryEvent> events) {
        boolean markedOne = false;
        for (NgnHistoryEvent evt : events) {
            if (evt.getStatus() == NgnHistoryEvent.StatusType.Missed) {
                evt.setStatus(NgnHistoryEvent.StatusType.Seen);
                historyService.updateEvent(evt);
                markedOne = true;
            }
        }
        return markedOne;
    }

    /**
     * Asks before wiping the call history, and shows the dialog only while the adapter holds at
     * least one day group. Yes clears the service's history and empties the list; Cancel passes no
     * listener.
     */
    public void confirmClear() {
        // prevent the confirmation dialog if the call to this is too early
        if (home == null) return;

        if (!isRefreshable()) {

            DialogHelper.showTwoButtonDialog(home, 0,
                    getString(R.string.confirm), getString(R.string.confirm_clear_history),
                    getString(R.string.string_yes_dialog),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            adapter.clearHistory();
                        }
                    },
                    getString(R.string.string_cancel), null);
        }
    }

    @Override
    public void onTabReset() {

    }


    /**
     * Search text from the tab goes to a fresh filter. performFiltering turns an empty string into
     * null, which reloads the full list.
     */
    @Override
    public void onTabEvent(String event) {

        adapter.getFilter().filter(event);
    }

    /**
     * True when there is no adapter yet or it holds no day groups; confirmClear uses the negation
     * to decide whether there is anything to clear.
     */
    @Override
    public boolean isRefreshable() {
        return adapter == null || adapter.getGroupCount() == 0;
    }

    /**
     * Synchronized so notifications from the two observed sources rebuild the groups one at a
     * time. A change to the call-history map reloads with missed entries kept. A history-manager
     * Bundle whose "type" is "call" and "code" is 0 reloads with missed entries removed, and any
     * other Bundle is ignored. A null adapter is replaced by a new one, whose constructor loads
     * with missed entries removed.
     */
    @Override
    public synchronized void update(Observable o, Object arg) {
        boolean relNeeded = false;
        if (o instanceof ObservableMap) {
            if (adapter == null)
                adapter = new HistoryAdapter(home);
            else
                adapter.reload((String) null, false);
            relNeeded = true;
        } else if (o instanceof HistoryManager) {
            // For the history manager, arg must be a Bundle with a non-null "type" string.
            Bundle bundle = (Bundle) arg;
            String type = bundle.getString("type");
            int code = bundle.getInt("code");
            if (type.equals("call") && code == 0) {
                if (adapter == null)
                    adapter = new HistoryAdapter(home);
                else
                    adapter.reload((String) null, true);
                relNeeded = true;
            }
        }
        // The re-bind is queued after reload's own posted swap, so notifying and expanding act on
        // the rebuilt groups. Groups are expanded again after setAdapter.
        if (relNeeded) {
            home.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HistoryTabFragment.this.adapter.notifyDataSetChanged();
                    if (HistoryTabFragment.this.listView != null) {
                        HistoryTabFragment.this.listView.setAdapter(adapter);
                        expandAllGroups();
                        HistoryTabFragment.this.listView.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Needs listView, which exists only after onCreateView.
     */
    private void expandAllGroups() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }


    /**
     * Backs the list: each group is one day (HistoryGroup) and each child is one remote party
     * within that day. groups is the shared state. It is cleared and refilled only inside
     * runOnUiThread while its monitor is held, and the view callbacks read it directly.
     */
    private class HistoryAdapter extends BaseExpandableListAdapter implements Filterable {

        private List<HistoryGroup> groups;

        private LayoutInflater inflater;

        private ContactService contacts;

        private Map<String, List<HistoryGroup>> groupIndex;

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getEvent(groupPosition, childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupTitle(groupPosition);
        }

        /**
         * Stores the inflater and contact service, then runs a first reload with missed entries
         * removed; groups fills once the posted swap runs.
         */
        public HistoryAdapter(Context context) {

            this.inflater = LayoutInflater.from(context);
            this.contacts = AppEngine.getInstance().getContactService();

            groups = new ArrayList<>();
            groupIndex = new HashMap<>();
            reload((String) null, true);
        }

        /**
         * Builds the day groups for the given filter and swaps them into groups on the UI thread.
         * If the history manager reports no calls, it only clears groups. Otherwise each date
         * key's events are filtered and empty days are skipped. Today's and yesterday's lists are
         * set aside, and every other day becomes a group. Those groups are sorted newest first,
         * then yesterday and today go to the front. Example: keys today, three days ago and
         * yesterday end up ordered today, yesterday, three days ago.
         */
        private synchronized void reload(String filter, boolean removeMissed) {

            if (AppEngine.getInstance().getHistoryManager().fetchCallHistory(removeMissed).size() == 0) {
                home.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (groups) {
                            groups.clear();
                        }
                        synchronized (HistoryAdapter.this) {
                            HistoryAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                return;
            }

            ObservableMap<String, List<NgnHistoryEvent>> items = historyService.getCallHistory();
            Calendar calendar = Calendar.getInstance();
            // Recomputed on each reload, so the labels follow the current date.
            todayKey = McuUtils.DATE_FORMAT.format(calendar.getTime());
            calendar.add(Calendar.DATE, -1);
            yesterdayKey = McuUtils.DATE_FORMAT.format(calendar.getTime());

            final List<HistoryGroup> groupList = new ArrayList<>();

            // An empty map leaves groupList empty, which the UI step below handles like no history
            // by hiding the call-log icon.
            if (items.size() != 0) {

                List<NgnHistoryEvent> today = null, yesterday = null;

                Iterator<Map.Entry<String, List<NgnHistoryEvent>>> it = items.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, List<NgnHistoryEvent>> pairs = it.next();
                    String key = pairs.getKey();
                    List<NgnHistoryEvent> dayEvents = filterEvents(pairs.getValue(), filter);
                    if (dayEvents.isEmpty()) {
                        continue;
                    }
                    if (key.equals(todayKey)) {
                        today = dayEvents;
                    } else if (key.equals(yesterdayKey)) {
                        yesterday = dayEvents;
                    } else {
                        HistoryGroup group = new HistoryGroup(McuUtils.formatDateKey(pairs.getKey()),
                                pairs.getKey(), dayEvents);
                        groupList.add(group);
                    }
                }

                // Parses each group's date key with DATE_FORMAT and orders later dates first;
                // equal dates compare as 0.
                Collections.sort(groupList, new Comparator<HistoryGroup>() {
                    @Override
                    public int compare(final HistoryGroup object1, final HistoryGroup object2) {
                        return compareGroupDates(object1, object2);
                    }

                    public int compareGroupDates(HistoryGroup h1, HistoryGroup h2) {
                        Date date1, date2;
                        try {
                            date1 = McuUtils.DATE_FORMAT.parse(h1.date);
                            date2 = McuUtils.DATE_FORMAT.parse(h2.date);
                            return compareDates(date1, date2);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                            return -1;
                        }
                    }

                    private int compareDates(Date d1, Date d2) {
                        return d1.getTime() > d2.getTime() ? -1 : d1.getTime() == d2.getTime() ? 0 : 1;     // newest first
                    }
                });

                // Yesterday is inserted at the front before today, so today ends up at index 0 and
                // yesterday at index 1.
                if (yesterday != null) {
                    HistoryGroup group = new HistoryGroup(DateTimeUtils.getYesterdayText(), yesterdayKey, yesterday);
                    groupList.add(0, group);
                }
                if (today != null) {
                    HistoryGroup group = new HistoryGroup(DateTimeUtils.getTodayText(), todayKey, today);
                    groupList.add(0, group);
                }

            }

            // The swap runs on the UI thread while holding the groups lock, because getGroupCount,
            // getChildView and the other getters read groups there. The call-log icon on home
            // follows whether any group was built.
            home.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (groups) {
                        groups.clear();

                        if (!groupList.isEmpty()) {
                            groups.addAll(groupList);
                            home.setCallLogIconVisible(true);
                        } else {
                            home.setCallLogIconVisible(false);
                        }
                    }

                    synchronized (HistoryAdapter.this) {
                        HistoryAdapter.this.notifyDataSetChanged();
                    }

                }
            });

        }

        // Keeps the events whose party or contact name contains the filter; a null filter keeps all.
        private List<NgnHistoryEvent> filterEvents(List<NgnHistoryEvent> events, String filter) {
            // A null filter returns the same list object. Matching ignores case: the filter "ANN"
            // becomes "ann" and keeps an event whose contact display name is "Joanne", even when
            // the party string itself does not contain it.
            if (filter == null) {
                return events;
            }
            String text = filter.toLowerCase();
            List<NgnHistoryEvent> result = new ArrayList<>();
            for (NgnHistoryEvent evt : events) {
                NgnContact contact = contacts.findContact(evt.getRemoteParty());
                if (evt.getRemoteParty().toLowerCase().contains(text)
                        || (contact != null && contact.getDisplayName() != null && contact.getDisplayName().toLowerCase().contains(text))) {
                    result.add(evt);
                }
            }
            return result;
        }

        /**
         * Clears the service's history and empties groups at once on the calling thread; the
         * confirm dialog calls it from its button handler on the UI thread.
         */
        public void clearHistory() {

            historyService.clearCallHistory();
            home.setCallLogIconVisible(false);
            synchronized (groups) {
                groups.clear();
            }
            synchronized (HistoryAdapter.this) {
                HistoryAdapter.this.notifyDataSetChanged();
            }
        }

        /**
         * Ids are plain positions and hasStableIds reports false.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Picks the first event the day's list held for that party. Any out-of-range position, or
         * any other exception, yields null.
         */
        public NgnHistoryEvent getEvent(int groupPosition, int childPosition) {
            // each child row shows the first event of its party
            try {
                String toKey = groups.get(groupPosition).partyOrder.get(childPosition);
                NgnHistoryEvent evt = groups.get(groupPosition).eventsByParty.get(toKey).get(0);
                return evt;
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * Binds one party row: the type icon from the shown event's status, its clock time, the
         * missing-call label when the party had a Missed event that day, the contact name with the
         * party's event count, and the avatar.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.screen_tab_history_item_av, parent, false);

                holder = new ViewHolder();
                holder.typeIcon = (ImageView) convertView
                        .findViewById(R.id.screen_tab_history_item_av_imageView_type);
                holder.remoteName = (TextView) convertView
                        .findViewById(R.id.screen_tab_history_item_av_textView_remote);
                holder.dateText = (TextView) convertView
                        .findViewById(R.id.screen_tab_history_item_av_textView_date);
                holder.avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
                holder.missingText = (TextView) convertView.findViewById(R.id.tvMissingCall);
                holder.bottomRow = convertView.findViewById(R.id.bottom_row);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NgnHistoryEvent evt = getEvent(groupPosition, childPosition);
            // getEvent returns null for a position no longer in groups, and the recycled row is
            // then returned unchanged.
            if (evt == null)
                return convertView;

            // Failed calls reuse the outgoing icon, and Seen keeps the missed icon, so marking
            // calls seen removes only the label, not the icon.
            switch (evt.getStatus()) {
                case Outgoing:
                    holder.typeIcon.setImageResource(R.drawable.call_outgoing);
                    break;
                case Incoming:
                    holder.typeIcon.setImageResource(R.drawable.call_incoming);
                    break;
                case Failed:
                    holder.typeIcon.setImageResource(R.drawable.call_outgoing);
                    break;
                case Seen:
                case Missed:
                    holder.typeIcon.setImageResource(R.drawable.call_missed);
                    break;
                default:
                    break;
            }

            String date = DateTimeUtils.formatClock(new Date(evt.getStartTime()), false);
            holder.dateText.setText(date);

            // The label follows the group's missedParties set. That set is filled when the group
            // is built and loses a party once its row is tapped.
            holder.missingText.setVisibility(
                    groups.get(groupPosition).hasMissed(evt.getRemoteParty()) ? View.VISIBLE : View.GONE);

            NgnContact contact = contacts.findContact(evt.getRemoteParty());

            // Example: a party with three calls that day shows "Name (3)", and a single call shows
            // just the name.
            int numEvents = groups.get(groupPosition).eventsByParty.get(evt.getRemoteParty()).size();
            StringBuilder sbCountNames = new StringBuilder();
            sbCountNames.append(contact.getDisplayName());
            if (numEvents > 1) {
                sbCountNames.append(" (").append(numEvents).append(")");
            }
            holder.remoteName.setText(sbCountNames.toString());

            UiHelper.loadContactAvatar(contact, holder.avatar);
            // The bottom row is made invisible under the last party of each day and shown under
            // every other party.
            holder.bottomRow.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ?
                    View.INVISIBLE : View.VISIBLE);

            return convertView;
        }

        /**
         * One child per distinct party in the day, not one per event; 0 when the position is out
         * of range.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            try {
                return groups.get(groupPosition).eventsByParty.size();
            } catch (Exception ex) {
                return 0;
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public String getGroupTitle(int groupPosition) {
            try {
                return groups.get(groupPosition).title;
            } catch (Exception ex) {
                return "";
            }
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        /**
         * Headers are recycled. An empty title, which getGroupTitle also returns for an
         * out-of-range position, leaves whatever text the recycled view already had.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.view_list_header_selector, parent, false);
            }

            String title = getGroupTitle(groupPosition);

            if (TextUtils.isEmpty(title)) {
                return convertView;
            }
            TextView dateView = (TextView) convertView.findViewById(R.id.view_list_header_title);
            dateView.setText(title);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            return true;
        }

        /**
         * Returns a new Filter on each call. performFiltering runs reload on the filter's worker
         * thread and returns empty results, because the data change comes from reload's posted
         * swap. publishResults then notifies and re-expands every group.
         */
        @Override
        public Filter getFilter() {

            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                    HistoryAdapter.this.notifyDataSetChanged();
                    home.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            expandAllGroups();
                        }
                    });
                }

                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    if (constraint == null || constraint.length() == 0)
                        constraint = null; // an empty constraint means no filter

                    reload((String) constraint, true);

                    return new Filter.FilterResults();
                }
            };
        }

        // loads the party's events and clears its missed mark
        public List<NgnHistoryEvent> getEventsForParty(NgnHistoryEvent evt) {
            return takeEventsForParty(evt, true);
        }

        /**
         * Collects the party's events from the first group whose date matches the event's day key,
         * and optionally removes the party from that group's missed set. If no group matches, the
         * list is empty. The result is a new ArrayList filled from the group's list for that
         * party.
         */
        public List<NgnHistoryEvent> takeEventsForParty(NgnHistoryEvent evt, boolean clearMissing) {

            List<NgnHistoryEvent> hashToEvents = new ArrayList<>();
            long time = evt.getStartTime();
			String key = McuUtils.DATE_FORMAT.format(new Date(time));

            for (HistoryGroup hg : groups) {
                if (hg.date.equals(key)) {
                    hashToEvents.addAll(hg.eventsByParty.get(evt.getRemoteParty()));
                    if (clearMissing) hg.missedParties.remove(evt.getRemoteParty());
                    break;
                }
            }
            return hashToEvents;
        }

        /**
         * One day of history: header title, date key, the raw events, those events bucketed by
         * remote party, the order in which parties first appear, and the parties that had a Missed
         * event.
         */
        private class HistoryGroup {

            public String title;
            public String date;
            public List<NgnHistoryEvent> events;
            public Map<String, List<NgnHistoryEvent>> eventsByParty;
            public Set<String> missedParties;

            private List<String> partyOrder;

            public HistoryGroup(String title, String date, List<NgnHistoryEvent> events) {

                this.title = title;
                this.date = date;
                this.events = events;
                this.partyOrder = new ArrayList<>();
                this.eventsByParty = groupByParty();
            }

            /**
             * Walks the events once. When the party changes, the running list is stored and the
             * new party's list is fetched, so non-adjacent calls from the same party still merge.
             * A party seen for the first time is appended to partyOrder. Example: parties A, A, B,
             * A give partyOrder [A, B], with A mapped to [e1, e2, e4] and B mapped to [e3].
             */
            private Map<String, List<NgnHistoryEvent>> groupByParty() {
                Map<String, List<NgnHistoryEvent>> eventsByParty = new HashMap<>();
                List<NgnHistoryEvent> evtGroup = null;
                // Starting marker compared against the first event's party, so that the first
                // event opens a list.
                String lastKey = "@_#_@";

                // missedParties has no initializer and this runs from the constructor, so the set
                // is created here.
                if (missedParties == null) this.missedParties = new HashSet<>();

                for (NgnHistoryEvent evt : this.events) {
                    String str = evt.getRemoteParty();
                    // each history group keeps the missed parties set, to allow showing
                    // a missed icon on parties have missed calls
                    if (evt.getStatus() == NgnHistoryEvent.StatusType.Missed)
                        missedParties.add(str);
                    if (!str.equals(lastKey)) {
                        if (evtGroup != null) eventsByParty.put(lastKey, evtGroup);
                        evtGroup = eventsByParty.get(str);
                        if (evtGroup == null) {
                            partyOrder.add(str);
                            evtGroup = new ArrayList<>();
                        }
                    }
                    evtGroup.add(evt);
                    lastKey = str;
                }
                // The last party's list is stored after the loop, because inside it lists are
                // stored only when the party changes.
                if (evtGroup != null)
                    eventsByParty.put(lastKey, evtGroup);

                return eventsByParty;
            }

            public boolean hasMissed(String remoteParty) {
                return missedParties.contains(remoteParty);
            }

        }
    }

    public class ItemCache {
        ItemMap<DialItem, String> items = new ItemMap<DialItem, String>() {

        };
    }

    interface ItemMap<T, E> {

    }

}
