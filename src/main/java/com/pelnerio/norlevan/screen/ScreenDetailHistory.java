/*
 * Shows the call history of one remote party for one day, with that party's contact card and
 * buttons to call, chat or add the party as a contact. onCreate resolves the event to show from
 * the intent extras, falling back to saved instance state, and throws if neither yields one. It
 * then fills the list from the serialized "events" extra and looks up the contact for the event's
 * remote party. While the screen is alive it observes the call-history map, so new calls with the
 * same party on the same day are merged into the list. The trash menu item deletes every listed
 * event and closes the screen.
 */
package com.pelnerio.norlevan.screen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.screen.ui.CallHistoryAdapter;
import com.pelnerio.norlevan.screen.ui.ContactItemBinder;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.utils.IdentityUtils;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.utils.ObservableMap;

public class ScreenDetailHistory extends BaseScreen implements Observer {
    private static String screenName = ScreenDetailHistory.class.getCanonicalName();
    /**
     * Defines which remote party and which day this screen is about; update compares incoming
     * events against its remote party and start time.
     */
    private NgnHistoryEvent historyEvent;
    private CallHistoryAdapter historyAdapter;
    private View actionOneView;
    private View actionTwoView;
    private View actionThreeView;
    private View actionFourView;
    /**
     * Resolved from the event's remote party in onCreate; supplies the title, the contact card and
     * the SIP id for the add-contact action.
     */
    private NgnContact contact;
    private ContactItemBinder contactHolder = new ContactItemBinder();
    /**
     * Shared by all action views, which are told apart by the ids assigned in setupActionViews
     * rather than their layout ids. Network and login are checked before any action runs.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a network the click is dropped with no message to the user.
            if(!NetworkUtils.isNetworkAvailable(ScreenDetailHistory.this)){
                return;
            }

            if(!AppEngine.isLoggedIn()) {
                new AlertDialog.Builder(ScreenDetailHistory.this).setTitle(getString(R.string.string_message)).setMessage(getString(R.string.string_not_login))
                        .setPositiveButton(getString(R.string.string_ok), null).show();
                return;
            }
            switch (v.getId()) {
                case R.id.view_action_1:
                    // Outside expert mode the bundle stays null, so the call is placed with no
                    // extra "X-Expert" entry.
                    Bundle bundle = null;
                    if (EsfpProject.isExpertMode()){
                        bundle = new Bundle();
                        bundle.putString("X-Expert", "1");
                    }
                    CallManager.makeCallWithBundle(ScreenDetailHistory.this,
                            historyEvent.getRemoteParty(),
                            NgnMediaType.AudioVideo, bundle);
                    break;
                case R.id.view_action_2:
                	// Expert mode turns this button into a video call; otherwise it places an
                	// audio-only call.
                	if(EsfpProject.isExpertMode()){
                		CallManager.makeCall(ScreenDetailHistory.this,
                                historyEvent.getRemoteParty(),
                                NgnMediaType.Video);
                	}
                	else{
                		CallManager.makeCall(ScreenDetailHistory.this,
                                historyEvent.getRemoteParty(),
                                NgnMediaType.Audio);
                	}
                    break;
                case R.id.view_action_3:
                    // The chat address is built from only the user part of the remote party,
                    // passed through ChatUtils.toUserJid.
                    ScreenChat.startChat(ScreenDetailHistory.this, ChatUtils.toUserJid(IdentityUtils.getUserPart(historyEvent.getRemoteParty())));
                    break;
                case R.id.view_action_4:
                    // This id is only assigned in setupActionViews when the contact is not stored yet,
                    // so this branch runs only for unknown parties.
                    ScreenUserAddContact.start(ScreenDetailHistory.this, contact.getSipId());
                    break;
            }
        }
    };

    private HistoryService historyService;
    private final ContactService contactService;

    /**
     * Both services are taken from getCore() once, at construction time, and reused by every later
     * call on this screen.
     */
    public ScreenDetailHistory(){
        super(SCREEN_TYPE.DETAIL_HIS, screenName);
        historyService = getCore().getHistoryService();
        this.contactService = getCore().getContactService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_detail_history);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Registered here and removed in onDestroy, so update receives call-history changes only
        // while the activity exists.
        AppEngine.getInstance().getHistoryService().getCallHistory().addObserver(this);

        // take parameters
        Bundle extras = getIntent().getExtras();
        // Stays -1 only when there are no extras; it then appears as "eventId = -1" in the error
        // message below.
        long eventId = -1;
        if (extras != null){
            eventId = extras.getLong("event_id");
            String date = extras.getString("date");
            // Any exception from the lookup is swallowed, so the code falls through to the
            // saved-state fallback.
            try {
                historyEvent = AppEngine.getInstance().getHistoryService().findCallEvent(date, eventId);
            } catch (Exception ex) {
                // empty
            }
        }
        // Used after process or configuration recreation, when the event saved in
        // onSaveInstanceState must stand in for the lookup.
        if (historyEvent == null && savedInstanceState != null) {
            NgnHistoryEvent event = (NgnHistoryEvent) savedInstanceState.getSerializable("event");
            if (event != null)
                historyEvent = event;
        }
        // Fails fast with a diagnostic instead of showing an empty screen. The message lists the
        // database ids of every event in every day of the call history, so events with ids 3 and 7
        // give "DB row IDs = 3, 7, ".
        if (historyEvent == null){
            String msg = "NOT FOUND HISTORY EVENT: Extra == null ? " + (null == extras) + ", eventId = " + eventId;
            List<NgnHistoryEvent> events = new ArrayList<>();
            for (Map.Entry<String, List<NgnHistoryEvent>> item : historyService.getCallHistory().entrySet()) {
                events.addAll(item.getValue());
            }

            String id = "";
            for (NgnHistoryEvent e : events){
                id += e.getDBId() + ", ";
            }
            msg += ", DB row IDs = " + id;
            throw new IllegalArgumentException(msg);
        }

        ListView historyList = (ListView) findViewById(R.id.call_history_list);
        // This list is the one ScreenDial builds: all events of this remote party on this day.
        List<NgnHistoryEvent> events = (List<NgnHistoryEvent>) extras.getSerializable("events");
        historyAdapter = new CallHistoryAdapter(events);
        historyList.setAdapter(historyAdapter);

        View contactItem = findViewById(R.id.contact_item_main_layout);
        contactHolder.avatarView = (ImageView) contactItem.findViewById(R.id.contact_item_avatar);
        contactHolder.subtitleView = (TextView) contactItem.findViewById(R.id.contact_item_id);
        contactHolder.statusView = (TextView) contactItem.findViewById(R.id.contact_item_status_msg);

        actionOneView = findViewById(R.id.one);
        actionTwoView = findViewById(R.id.two);
        actionThreeView = findViewById(R.id.three);
        actionFourView = findViewById(R.id.four);

        // The remote party of the resolved event selects the contact, so all later steps depend on
        // the event lookup above having succeeded.
        contact = contactService.findContact(historyEvent.getRemoteParty());
        contactHolder.setContact(contact);

        setTitle(contact.getDisplayName());

        setupActionViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under "event", the key both onCreate and onRestoreInstanceState read back.
        if (historyEvent != null)
            outState.putSerializable("event", historyEvent);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        if (savedInstanceState != null){
            historyEvent = (NgnHistoryEvent) savedInstanceState.getSerializable("event");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppEngine.getInstance().getHistoryService().getCallHistory().deleteObserver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.single_menu, menu);
        // The shared single-item menu is reused as a delete action by swapping in a trash icon.
        menu.findItem(R.id.menu1).setIcon(R.drawable.actionbar_trash);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu1) {
            // Deletes exactly the events the adapter currently holds, including those merged in by
            // update, then closes the screen.
            historyService.deleteCallEvents(historyAdapter.getEvents());
            finish();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    private void setupActionViews(){
        // The ids are swapped: the first view gets the audio-or-video action and the second the
        // audio-video action with the expert header. The click listener switches on these new ids.
        actionOneView.setId(R.id.view_action_2);
        if(EsfpProject.isExpertMode()){
        	((ImageView)actionOneView).setImageResource(R.drawable.ic_es_askfor_help);
        }

        actionTwoView.setId(R.id.view_action_1);
        if(EsfpProject.isExpertMode()){
        	((ImageView)actionTwoView).setImageResource(R.drawable.ic_es_help);
        }
        
        // The text labels appear only in expert mode; otherwise only the icons are shown.
        if(!EsfpProject.isExpertMode()){
        	findViewById(R.id.action_one_text).setVisibility(View.GONE);
        	findViewById(R.id.action_two_text).setVisibility(View.GONE);
        	findViewById(R.id.action_three_text).setVisibility(View.GONE);
        	findViewById(R.id.action_four_text).setVisibility(View.GONE);
        }

        actionThreeView.setId(R.id.view_action_3);

        actionOneView.setOnClickListener(actionClickListener);
        actionTwoView.setOnClickListener(actionClickListener);
        actionThreeView.setOnClickListener(actionClickListener);

        // The add-contact action is wired up, and its container shown, only when the contact
        // service does not already hold this contact's key.
        if (!contactService.hasContact(contact.getKey())){
            actionFourView.setId(R.id.view_action_4);
            actionFourView.setOnClickListener(actionClickListener);
            ((ViewGroup) actionFourView.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((ViewGroup) actionFourView.getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ObservableMap) {
            // These default to the literal string "null", so non-Bundle data fails the
            // "call"/"add" check below without dereferencing a missing bundle.
            String act = "null", type = "null";
            Bundle bundle = null;
            if (data instanceof Bundle) {
                bundle = (Bundle) data;
                act = bundle.getString("act");
                type = bundle.getString("type");
            }
            if (type.equalsIgnoreCase("call") && act.equalsIgnoreCase("add")) {
                final NgnHistoryEvent event = (NgnHistoryEvent)bundle.getSerializable("event");
                // Only events for the same remote party whose start times fall on the same day as
                // the shown event belong in this list.
                if (event != null
                        && event.getRemoteParty().equals(historyEvent.getRemoteParty())
                        && DateTimeUtils.isSameDay(new Date(event.getStartTime()), new Date(historyEvent.getStartTime()))) {
                    // The adapter and the event status are changed on the UI thread; runOnUiThread
                    // runs the block at once if already on it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Opening this screen counts as seeing the call, so a new missed call
                            // is stored as Seen.
                            if (event.getStatus() == NgnHistoryEvent.StatusType.Missed) {
                                event.setStatus(NgnHistoryEvent.StatusType.Seen);
                                AppEngine.getInstance().getHistoryService().updateEvent(event);
                            }
                            // onTop is true only when the new event's start time equals that of
                            // the first listed event, and is passed to addOrReplaceEvent along
                            // with the event.
                            boolean onTop = false;
                            if (historyAdapter.getEvents().size() > 0) {
                                NgnHistoryEvent top = historyAdapter.getEvents().get(0);
                                if (event.getStartTime() == top.getStartTime())
                                    onTop = true;
                            }

                            historyAdapter.addOrReplaceEvent(event, onTop);
                        }
                    });
                }
            }
        }
    }
}
