/*
 * Shows the user's scheduled chat messages in an expandable list grouped by scheduled time, and
 * lets the user select and cancel them. On create, the screen registers a broadcast receiver and
 * starts FetchMessagesTask. That task sends a Get schedule packet through IMService, waits up to
 * 15 seconds on the retrieve request, parses the returned XML list into ScheduledEvent objects and
 * hands the timestamp groups to ScheduleAdapter when it finishes. Tapping a row toggles its id in
 * the adapter's selection set and shows or hides the remove button. The button starts
 * DeleteMessagesTask with a copy of that set; on success the adapter drops those events and
 * MessageHistory cancels each one. A chat engine broadcast with code 2 removes a single message id
 * from the list in the same way.
 */
package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.ScheduleMessage;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.UiHelper;
import org.norlevan.ngn.services.ContactService;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScreenScheduledEventExplorer extends BaseScreen {

    /**
     * Canonical class name, handed to the BaseScreen constructor together with
     * SCREEN_TYPE.SCHEDULED_MESSAGE.
     */
    private static final String screenName = ScreenScheduledEventExplorer.class
            .getCanonicalName();
    /**
     * Resolved when the screen object is constructed; parseEvents uses it to turn each recipient's
     * bare id into a contact display name.
     */
    private ContactService contacts = getCore().getContactService();

    // ////////////////// List View and Adapters //////////////////
    private ExpandableListView listView;
    /**
     * Built in onCreate before the receiver is registered; the receiver still returns early if it
     * is null.
     */
    private ScheduleAdapter adapter;
    /**
     * Kept GONE whenever the adapter's selection is empty and shown with a slide-up animation when
     * the first row is selected.
     */
    private Button removeButton;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver messageReceiver;
    /**
     * Last task started by loadScheduledEvents or deleteMessages; typed as TaskCallback so
     * deleteMessages can attach its success action before casting back to execute it.
     */
    private TaskCallback pendingTask;

    public ScreenScheduledEventExplorer() {
        super(SCREEN_TYPE.SCHEDULED_MESSAGE, screenName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_scheduled_message_events);
        // The up arrow enabled here is handled by the android.R.id.home case in
        // onOptionsItemSelected, which finishes the screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        removeButton = (Button) findViewById(R.id.remove);
        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the adapter's live selection set; deleteMessages copies it before handing
                // it to the task.
                Set<String> ids = adapter.getSelectedIds();
                deleteMessages(ids);
            }
        });
        listView = (ExpandableListView) findViewById(android.R.id.list);
        UiHelper.showEmptyState(this, listView, getString(R.string.label_messages_empty),
                R.drawable.empty_messages);
        adapter = new ScheduleAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                // Groups stay expanded; clicks on headers are consumed
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                // Selection is kept in two places, the event's flag that drives the checkbox and
                // the adapter's id set that drives deletion, so both are changed together here.
                ScheduledEvent event = adapter.getEvent(groupPosition, childPosition);
                event.toggleSelected();
                adapter.setSelected(event.messageId, event.selected);

                // The animation plays only on the change from no selection to some; selecting a
                // second row finds the button already VISIBLE and leaves it alone.
                if (adapter.getSelectedIds().size() > 0) {
                    if (removeButton.getVisibility() == View.GONE) {
                        Animation slideUp = AnimationUtils.loadAnimation(getBaseContext(),
                                R.anim.push_up_in);
                        removeButton.setVisibility(View.VISIBLE);
                        removeButton.startAnimation(slideUp);
                    }
                } else {
                    removeButton.setVisibility(View.GONE);
                }
                // Rebinds the visible rows so the toggled checkbox is drawn.
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        registerMessageReceiver();

        // First fetch; the refresh menu item starts the same load again.
        loadScheduledEvents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The one item of the shared single_menu layout becomes the refresh action by getting the
        // refresh icon here.
        getMenuInflater().inflate(R.menu.single_menu, menu);
        MenuItem item = menu.findItem(R.id.menu1);
        item.setIcon(R.drawable.actionbar_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu1) {
            // A new fetch whose result replaces the adapter's groups and clears any selection
            // through setGroups.
            loadScheduledEvents();
            return true;
        } else if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Code required to communicate with Chat Engine.
     */

    /** Listens for scheduled message broadcasts from the chat engine */
    void registerMessageReceiver() {
        // Reacts only to broadcasts whose extras carry code 2, removing the event named by
        // message_id; other codes and broadcasts without a code are ignored.
        messageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle bundle = intent.getExtras();
                if (bundle.containsKey("code")) {
                    int code = bundle.getInt("code");
                    if (code == 2) {
                        final String messageId = bundle.getString("message_id");
                        if (adapter == null) {
                            return;
                        }
                        // Adapter data and views are changed on the UI thread, the same thread
                        // used by the click handlers and the tasks' completion callbacks.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                synchronized (adapter) {
                                    // A one-element set lets the single id go through
                                    // removeEvents, which also drops it from the selection and
                                    // removes its group if that group becomes empty.
                                    Set<String> ids = new TreeSet<String>();
                                    ids.add(messageId);
                                    adapter.removeEvents(ids);
                                    // Every remaining group is expanded again, so the list stays
                                    // fully open after groups shift position. For example,
                                    // removing the only event of group 0 makes the old group 1 the
                                    // new group 0.
                                    int numGroups = adapter.getGroupCount();
                                    for (int i = 0; i < numGroups; i++) {
                                        listView.expandGroup(i);
                                    }

                                    // The removed id may have been selected, so the button state
                                    // is recomputed from what is still selected.
                                    if (adapter.getSelectedIds().size() > 0) {
                                        if (removeButton.getVisibility() == View.GONE) {
                                            Animation slideUp = AnimationUtils.loadAnimation(
                                                    getBaseContext(), R.anim.push_up_in);
                                            removeButton.setVisibility(View.VISIBLE);
                                            removeButton.startAnimation(slideUp);
                                        }
                                    } else {
                                        removeButton.setVisibility(View.GONE);
                                    }
                                }
                            }

                        });
                    }
                }
            }
        };

        // Only the chat engine's SHOW_SCHEDULED_ACTION reaches the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ChatEngine.SHOW_SCHEDULED_ACTION);
        UiHelper.registerAppReceiver(this, messageReceiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with registerReceiver in registerMessageReceiver, called from onCreate. The receiver
        // exists for the whole life of the screen.
        unregisterReceiver(messageReceiver);
    }

    /**
     * One scheduled message parsed from the fetched XML. messageId is the key for selection,
     * deletion and broadcast removal. timestamp holds the raw numeric text used both as the
     * grouping key and for the header date.
     */
    private class ScheduledEvent implements Comparable<Object> {
        String messageId;
        String recipient;
        String text;
        String timestamp;
        ScheduledEventType type;

        /**
         * Toggled by row clicks and mirrored in ScheduleAdapter.selectedIds.
         */
        boolean selected = false;

        public void toggleSelected() {
            selected = !selected;
        }

        @Override
        public int compareTo(Object obj) {
            ScheduledEvent other = (ScheduledEvent) obj;
            return compareTimestamp(other);
        }

        /**
         * Parses both timestamps as long, so a missing or non-numeric timestamp throws. It returns
         * 1 when this event's time is not after the other's and 0 otherwise; for example, 100
         * against 200 gives 1, and 300 against 200 gives 0.
         */
        public int compareTimestamp(ScheduledEvent other) {
            long first = Long.parseLong(timestamp);
            long second = Long.parseLong(other.timestamp);
            if (first <= second) {
                return 1;
            }
            return 0;
        }

        public String toString() {
            return super.toString();
        }
    }

    /**
     * Chosen from the text of a file/type element: message maps to Text, photo to Photo and video
     * to Video, while any other value leaves the type null.
     */
    private enum ScheduledEventType {
        Text, Photo, Video,
    }

    /**
     * Caches a row's four child views so getChildView can rebind recycled rows without looking
     * them up again.
     */
    private class EventViewHolder {
        public EventViewHolder(View view) {
            recipientView = (TextView) view.findViewById(R.id.event_to);
            descriptionView = (TextView) view.findViewById(R.id.event_desc);
            typeIcon = (ImageView) view.findViewById(R.id.event_type);
            checkBox = (CheckBox) view.findViewById(R.id.event_check);
        }

        TextView recipientView, descriptionView;
        CheckBox checkBox;
        ImageView typeIcon;

        /**
         * Photo and Video rows replace the body text set just above with a fixed label; Text rows
         * keep the message text and only get the plain messaging icon.
         */
        void bind(ScheduledEvent event) {
            recipientView.setText(event.recipient);
            descriptionView.setText(event.text);
            checkBox.setChecked(event.selected);
            ScheduledEventType type = event.type;
            if (type == ScheduledEventType.Photo) {
                typeIcon.setImageResource(R.drawable.action_messaging_image);

                descriptionView.setText(R.string.message_highlight_sent_photo);

            } else if (type == ScheduledEventType.Video) {
                typeIcon.setImageResource(R.drawable.action_messaging_video);
                descriptionView.setText(R.string.message_highlight_sent_video);

            } else if (type == ScheduledEventType.Text) {
                typeIcon.setImageResource(R.drawable.action_messaging);
            }
        }
    }

    /**
     * Holds parallel lists: eventGroups[i] holds one group's events, and groupTitles[i] holds its
     * header text built from that group's first timestamp. getGroupCount reads the title list, so
     * every change to eventGroups must rebuild groupTitles.
     */
    private class ScheduleAdapter extends BaseExpandableListAdapter {
        LayoutInflater inflater;

        List<List<ScheduledEvent>> eventGroups;
        List<String> groupTitles;
        Set<String> selectedIds;

        public ScheduleAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
            eventGroups = new ArrayList<List<ScheduledEvent>>();
            groupTitles = new ArrayList<String>();
            selectedIds = new TreeSet<String>();
        }

        /**
         * Replaces the shown data with a fetched group list, dropping any selection and hiding the
         * remove button. Each group must be non-empty, because its title comes from group.get(0).
         */
        public void setGroups(List<List<ScheduledEvent>> groups) {
            groupTitles.clear();
            eventGroups.clear();
            selectedIds.clear();
            removeButton.setVisibility(View.GONE);
            // Keeps the caller's list itself, so later removeEvents calls change that list in
            // place.
            eventGroups = groups;
            for (List<ScheduledEvent> group : eventGroups) {
                groupTitles.add(formatDate(group.get(0).timestamp));

            }
            notifyDataSetChanged();
        }

        /**
         * Walks groups and events from the end, so removing index j or i never shifts an index
         * still to be visited. Groups left empty are dropped, titles are rebuilt and the given ids
         * leave the selection. Returns the removed events in that backward order; ids not in the
         * list are ignored.
         */
        public List<ScheduledEvent> removeEvents(Set<String> ids) {
            List<ScheduledEvent> removedList = new ArrayList<ScheduledEvent>();
            for (int i = eventGroups.size() - 1; i >= 0; i--) {
                List<ScheduledEvent> group = eventGroups.get(i);
                for (int j = group.size() - 1; j >= 0; j--) {
                    ScheduledEvent event = group.get(j);
                    if (ids.contains(event.messageId)) {
                        removedList.add(group.remove(j));
                    }
                }
                if (group.size() == 0) {
                    eventGroups.remove(i);
                }
            }
            groupTitles.clear();
            // When ids is the selection set itself, as in the delete success path, this empties
            // it.
            selectedIds.removeAll(ids);
            for (List<ScheduledEvent> group : eventGroups) {
                groupTitles.add(formatDate(group.get(0).timestamp));

            }
            notifyDataSetChanged();

            return removedList;
        }

        /**
         * Divides the numeric timestamp by 1000 before treating it as milliseconds, so
         * 1500000000000000 becomes 1500000000000 ms. The result is shown in the device's default
         * time zone as dd/MM/yyyy HH:mm.
         */
        private String formatDate(String timestamp) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            formatter.setTimeZone(TimeZone.getDefault());
            long timestampLong = Long.parseLong(timestamp);
            Date date = new Date(timestampLong / 1000);
            return formatter.format(date);
        }

        /**
         * Set semantics make selecting an already selected id, or clearing an unselected one,
         * harmless.
         */
        public void setSelected(String id, boolean selected) {
            if (selected) {
                selectedIds.add(id);
            } else {
                selectedIds.remove(id);
            }
        }

        /**
         * Returns the live set, not a copy, so holders see later changes.
         */
        public Set<String> getSelectedIds() {
            return selectedIds;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getEvent(groupPosition, childPosition);
        }

        public ScheduledEvent getEvent(int groupPosition, int childPosition) {
            return eventGroups.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are plain positions, consistent with hasStableIds returning false.
            return childPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            EventViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_scheduled_message_item, null);
                // Creates a ViewHolder and store references to the child views of each row.
                holder = new EventViewHolder(convertView);
                convertView.setTag(holder);
                // Padding in pixels, applied once when the row is inflated; recycled rows keep it.
                convertView.setPadding(8, 2, 8, 2);
            } else {
                holder = (EventViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            ScheduledEvent eventItem = getEvent(groupPosition, childPosition);
            holder.bind(eventItem);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return eventGroups.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupTitle(groupPosition);
        }

        public String getGroupTitle(int groupPosition) {
            return groupTitles.get(groupPosition);
        }

        @Override
        public int getGroupCount() {

            // The count comes from the titles, which setGroups and removeEvents keep in step with
            // eventGroups.
            return groupTitles.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * The header shows the group's title followed by its current child count, for example the
         * formatted time and then " (2)" for two events.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            // Recycled headers are reused as is; only the title text is rebound.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_list_header_selector, null);
            }
            TextView t = (TextView) convertView.findViewById(R.id.view_list_header_title);
            String title = getGroupTitle(groupPosition);
            int size = getChildrenCount(groupPosition);
            t.setText(title + " (" + size + ")");
            return convertView;
        }

        @Override
        public boolean hasStableIds() {

            return false;
        }

    }

    /**
     * Lets deleteMessages attach a success action to whichever task pendingTask holds.
     */
    public interface TaskCallback {
        void setOnFinished(Runnable runnable);
    }

    /**
     * Static nested class, so it holds the Activity explicitly to build its dialog, read strings
     * and show the failure toast.
     */
    public static class DeleteMessagesTask extends AsyncTask<Void, Void, Boolean> implements
            TaskCallback {

        Set<String> messageIds;

        ProgressDialog progressDialog;
        /**
         * Milliseconds to wait for the chat engine's reply to the delete packet.
         */
        private final int timeout = 15000;
        Activity activity;

        public DeleteMessagesTask(Activity activity, Set<String> messageIds) {
            super();
            this.activity = activity;
            this.setMessageIds(messageIds);
        }

        public void setMessageIds(Set<String> messageIds) {
            this.messageIds = messageIds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable dialog blocks the screen until onDeleteResult dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.cancelling));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return performDelete(params);
        }

        /**
         * Sends one Delete packet carrying all ids, then waits on the delete request for up to
         * timeout ms and reads its extras. Only a bundle with code 1 counts as success; a missing
         * bundle, any other code or an exception gives false.
         */
        protected Boolean performDelete(Void... params) {
            ScheduleMessage message;
            message = new ScheduleMessage();
            message.setAction(ScheduleMessage.ActionType.Delete);
            StringBuilder sb = new StringBuilder();
            // Each id is prefixed with a comma, and the first comma is cut off below; for example,
            // {a, b} builds ",a,b" and sends "a,b". substring(1) runs outside the try, so the set
            // must be non-empty, which deleteMessages enforces.
            for (String id : messageIds) {
                sb.append(",");
                sb.append(id);
            }
            String idValues = sb.toString().substring(1);
            message.setIds(idValues);
            try {
                IMService.sendPacket(message);
                ScheduleMessage.ScheduleRequest request = ScheduleMessage.getDeleteRequest();
                // wait needs the request's monitor. It returns on notify, on timeout or
                // spuriously, and the extras are read in every case.
                synchronized (request) {
                    request.wait(timeout);
                }
                Bundle bundle = request.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("code")) {
                        int code = bundle.getInt("code");
                        if (code == 1) {
                            // Success
                            return true;
                        }
                    }
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleteResult(result);
        }

        /**
         * Runs on the UI thread. It dismisses the dialog, then runs the success action on success;
         * on failure it runs failureAction if set, or else shows a short failure toast.
         */
        protected void onDeleteResult(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {

                if (successAction != null) {
                    successAction.run();
                }
            } else if (failureAction != null) {
                failureAction.run();
            } else {
                Toast.makeText(activity, R.string.sm_delete_failed, Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * setOnFinished sets only successAction; while failureAction is null, a failed delete
         * falls through to the toast.
         */
        Runnable successAction;
        Runnable failureAction;

        @Override
        public void setOnFinished(Runnable runnable) {
            this.successAction = runnable;

        }

        /**
         * Hands this same task object to AsyncTaskUtil.executeParallel again with no params.
         */
        public void retry() {
            AsyncTaskUtil.executeParallel(this, new Void[0]);
        }

    }

    /**
     * Inner class, so it updates the screen's adapter and listView directly when it finishes.
     * eventsByTimestamp and groups are filled in the background by parseResponse and read on the
     * UI thread in onFetchResult.
     */
    private class FetchMessagesTask extends AsyncTask<Void, Void, Boolean> implements TaskCallback {

        Map<String, List<ScheduledEvent>> eventsByTimestamp;
        List<List<ScheduledEvent>> groups;
        ProgressDialog progressDialog;
        private final int timeout = 15000;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ScreenScheduledEventExplorer.this);
            progressDialog.setMessage(getString(R.string.string_buddy_waiting));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return fetchInBackground(params);
        }

        /**
         * Without a ChatEngine instance, no packet is sent and the result is false. Otherwise it
         * sends a Get packet and waits up to timeout ms on the retrieve request. It succeeds only
         * if that request holds a bundle that parseResponse accepts.
         */
        protected Boolean fetchInBackground(Void... params) {
            ScheduleMessage message;
            message = new ScheduleMessage();
            message.setAction(ScheduleMessage.ActionType.Get);
            try {
                if (ChatEngine.getInstance() != null) {
                    IMService.sendPacket(message);
                    ScheduleMessage.ScheduleRequest request = ScheduleMessage
                            .getRetrieveRequest();
                    synchronized (request) {
                        request.wait(timeout);
                    }
                    Bundle bundle = request.getExtras();
                    if (bundle != null) {
                        if (parseResponse(bundle)) {
                            return true;
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFetchResult(result);
        }

        /**
         * loadScheduledEvents sets no success action, so on success the parsed groups replace the
         * adapter's data; on failure, with no failure action, a short toast is shown instead.
         */
        protected void onFetchResult(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {

                if (successAction != null) {
                    successAction.run();
                } else {
                    // Populate listView from the fetched groups
                    adapter.setGroups(groups);
                    // Every group is expanded here, because group clicks are consumed and the user
                    // cannot open them.
                    int numGroups = adapter.getGroupCount();
                    for (int i = 0; i < numGroups; i++) {
                        listView.expandGroup(i);
                    }
                }
            } else if (failureAction != null) {
                failureAction.run();
            } else {
                Toast.makeText(getApplicationContext(), R.string.sm_get_failed, Toast.LENGTH_SHORT)
                        .show();
            }

        }

        /**
         * Reads the list string, parses it into events, buckets them by timestamp and builds the
         * group list. Any exception during parsing or grouping is printed and turns into false,
         * and groups is then left as it was.
         */
        boolean parseResponse(Bundle bundle) {
            String listValue = bundle.getString("list");

            // A fresh TreeMap keyed by the timestamp string. Keys order as strings, so groups come
            // out in the string order of their timestamps, which matches numeric order when all
            // timestamps have the same number of digits.
            eventsByTimestamp = new TreeMap<String, List<ScheduledEvent>>();

            try {
                ArrayList<ScheduledEvent> eventList = parseEvents(listValue);
                for (ScheduledEvent event : eventList) {
                    groupEvent(event);
                }
                groups = buildGroups();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Wrapping the fragment in a body root turns a run of sibling message elements into one
         * document the pull parser accepts.
         */
        private ArrayList<ScheduledEvent> parseEvents(String stringInput) throws IOException,
                XmlPullParserException {

            ArrayList<ScheduledEvent> eventList = new ArrayList<ScheduledEvent>();
            String xmlInput = "<body>" + stringInput + "</body>";
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xmlInput));

            // Moves to the root, checks that it is body and then moves to its first child. An
            // empty list leaves the parser on the root's end tag, so the loop below never runs and
            // no events are returned.
            xpp.nextTag();
            xpp.require(XmlPullParser.START_TAG, null, "body");
            xpp.nextTag();

            // Outer Loop
            while (xpp.getEventType() == XmlPullParser.START_TAG) {
                // The outer loop continues while the parser sits on a start tag. The inner loop
                // ends by calling next() past the message's end tag, so parsing goes on only if
                // the next event is another start tag.
                ScheduledEvent event = new ScheduledEvent();

                String name = xpp.getName();
                int type = xpp.getEventType();

                if (name.equals("message")) {
                    if (type == XmlPullParser.START_TAG) {
                        // The id attribute becomes messageId, or null if the attribute is absent.
                        event.messageId = xpp.getAttributeValue(null, "id");
                        xpp.nextTag();
                        boolean done = false;
                        // Walks the message's children one event at a time until the message's end
                        // tag; text events match no case and are simply stepped over by the next()
                        // call at the bottom.
                        while (!done) {
                            name = xpp.getName();
                            type = xpp.getEventType();
                            switch (type) {
                                case XmlPullParser.START_TAG:

                                    if (name.equals("body")) {
                                        // nextText leaves the parser on the inner body end tag,
                                        // which the next() below steps past.
                                        event.text = xpp.nextText();
                                    } else if (name.equals("x")) {
                                        // Reads the x children with nextTag until the closing x. A
                                        // to child gives the recipient's display name, a timestamp
                                        // child is kept as raw text, and any other child is
                                        // skipped with nextText.
                                        boolean xDone = false;
                                        while (!xDone) {
                                            xpp.nextTag();
                                            name = xpp.getName();
                                            switch (type = xpp.getEventType()) {
                                                case XmlPullParser.START_TAG:
                                                    String text;
                                                    if (name.equals("to")) {
                                                        // The bare id returned by ChatUtils.getBareId is
                                                        // looked up as a contact number.
                                                        text = ChatUtils.getBareId(xpp.nextText());
                                                        event.recipient = contacts
                                                                .getContactByNumber(text)
                                                                .getDisplayName();
                                                    } else if (name.equals("timestamp")) {
                                                        text = xpp.nextText();
                                                        event.timestamp = text;
                                                    } else {
                                                        xpp.nextText();
                                                    }
                                                    break;
                                                case XmlPullParser.END_TAG:
                                                    if (name.equals("x")) {
                                                        xDone = true;
                                                    }
                                                    break;
                                            }
                                        }
                                    } else if (name.equals("file")) {

                                        // The same pattern applies to file: only its type child is
                                        // read, and it sets the event type; other children are
                                        // skipped with nextText.
                                        boolean fileDone = false;
                                        while (!fileDone) {
                                            xpp.nextTag();
                                            name = xpp.getName();
                                            type = xpp.getEventType();

                                            String text;
                                            switch (type) {
                                                case XmlPullParser.START_TAG:

                                                    if (name.equals("type")) {
                                                        text = xpp.nextText();
                                                        if ("message".equals(text)) {
                                                            event.type = ScheduledEventType.Text;
                                                        } else if ("photo".equals(text)) {
                                                            event.type = ScheduledEventType.Photo;
                                                        } else if ("video".equals(text)) {
                                                            event.type = ScheduledEventType.Video;
                                                        }
                                                    } else {
                                                        xpp.nextText();
                                                    }
                                                    break;
                                                case XmlPullParser.END_TAG:
                                                    if (name.equals("file")) {
                                                        fileDone = true;
                                                    }
                                                    break;
                                            }
                                        }
                                    } else {
                                        if (type == XmlPullParser.END_TAG) {
                                            xpp.nextText();
                                        }

                                    }

                                    break;
                                case XmlPullParser.END_TAG:

                                    // Only the message's own end tag ends the loop; end tags of
                                    // body, x or file pass through.
                                    if (name.equals("message")) {
                                        done = true;
                                    }
                                    break;
                            }

                            xpp.next();

                        }
                        // Events are added with whatever fields were found. groupEvent keys a
                        // TreeMap by timestamp, so a message without one makes parseResponse fail.
                        eventList.add(event);
                    } else if (type == XmlPullParser.END_TAG) {
                        xpp.require(XmlPullParser.END_TAG, null, "message");

                    }
                }

            }

            return eventList;
        }

        /**
         * Appends the event to its timestamp's bucket and re-sorts that bucket by messageId string
         * order, so events scheduled for the same time appear in id order. For example, ids m2
         * then m1 at one timestamp end up as m1, m2.
         */
        private void groupEvent(ScheduledEvent event) {

            List<ScheduledEvent> list = eventsByTimestamp.get(event.timestamp);
            if (list == null) {
                list = new ArrayList<ScheduledEvent>();
            }
            list.add(event);
            if (list.size() > 1) {
                Collections.sort(list, new Comparator() {

                    @Override
                    public int compare(Object obj1, Object obj2) {
                        ScheduledEvent event1 = (ScheduledEvent) obj1;
                        ScheduledEvent event2 = (ScheduledEvent) obj2;
                        return compareMessageIds(event1, event2);
                    }

                    public int compareMessageIds(ScheduledEvent event1, ScheduledEvent event2) {
                        return event1.messageId.compareTo(event2.messageId);
                    }
                });
            }
            eventsByTimestamp.put(event.timestamp, list);
        }

        /**
         * Copies the map's bucket lists into a new list in key order; the lists themselves are the
         * same objects the map holds.
         */
        private List<List<ScheduledEvent>> buildGroups() {
            List<List<ScheduledEvent>> groups = new ArrayList<List<ScheduledEvent>>();

            Collection<List<ScheduledEvent>> values = eventsByTimestamp.values();
            groups.addAll(values);

            return groups;
        }

        /**
         * As in DeleteMessagesTask, setOnFinished sets only successAction.
         */
        Runnable successAction;
        Runnable failureAction;

        @Override
        public void setOnFinished(Runnable runnable) {
            this.successAction = runnable;

        }

    }

    /**
     * Each call starts a new fetch in parallel. When a fetch succeeds, its groups replace whatever
     * the adapter shows and clear the selection.
     */
    private void loadScheduledEvents() {

        pendingTask = new FetchMessagesTask();
        AsyncTaskUtil.executeParallel((FetchMessagesTask) pendingTask, new Void[0]);
    }

    /**
     * Rejects a null or empty set, which the task's id joining cannot handle. The task gets its
     * own copy of the ids.
     */
    private void deleteMessages(Set<String> ids) {
        Set<String> messageIds = ids;

        if (messageIds == null || messageIds.size() == 0) {
            throw new IllegalStateException("No message id to delete!");
        }
        pendingTask = new DeleteMessagesTask(this, new TreeSet<String>(ids));
        pendingTask.setOnFinished(new Runnable() {

            @Override
            public void run() {
                // Removes whatever the adapter's selection holds when the delete succeeds, then
                // hides the button. Only events actually found in the list are returned, so only
                // those are cancelled in MessageHistory.
                List<ScheduledEvent> results = adapter.removeEvents(adapter.getSelectedIds());
                removeButton.setVisibility(View.GONE);
                MessageHistory history = MessageHistory.getInstance();
                for (ScheduledEvent event : results) {
                    history.cancelMessage(event.messageId);
                }
            }
        });

        AsyncTaskUtil.executeParallel((DeleteMessagesTask) pendingTask, new Void[0]);
    }


}
