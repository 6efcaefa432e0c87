/*
 * Combines a slide-up dial pad with a searchable list of contacts and call-history events. Each
 * change to the typed number starts a background QuerySearchTask that substring-matches user ids
 * and replaces the adapter's items with the result. Changes posted by the call-history map, or
 * successful call events from HistoryManager, re-run the search with the current dial pad text.
 * Tapping a history result starts a HistorySearchTask for that party and day, marks its missed
 * calls as seen and opens ScreenDetailHistory. The dialer and the floating button take turns being
 * visible, driven by the slide animations and the animating flag.
 */
package com.pelnerio.norlevan.screen;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.customview.TypingEditText;
import com.pelnerio.norlevan.customview.dialer.DialItem;
import com.pelnerio.norlevan.customview.dialer.DialerView;
import com.pelnerio.norlevan.customview.fab.FloatingActionButton;
import com.pelnerio.norlevan.mcu.McuUtils;
import com.pelnerio.norlevan.screen.ui.ContactListAdapter;
import com.pelnerio.norlevan.screen.ui.CallHistoryAdapter2;
import com.pelnerio.norlevan.service.HistoryManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.utils.ObservableMap;

public class ScreenDial extends BaseScreen implements Observer {

    private ExpandableListView expandableList;
    private DialerView dialerView;
    private FloatingActionButton dialFab;
    private CallHistoryAdapter2 dialAdapter;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    /**
     * True from the start of the slide-out animation until its end callback, so repeated hide
     * requests start only one animation.
     */
    private boolean animating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_dial);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Two sources are observed; update tells them apart by type. Both registrations are undone
        // in onDestroy.
        AppEngine.getInstance().getHistoryService().getCallHistory().addObserver(this);
        AppEngine.getInstance().getHistoryManager().addObserver(this);

        expandableList = (ExpandableListView) findViewById(R.id.expLv);
        dialerView = (DialerView) findViewById(R.id.dv);
        dialFab = (FloatingActionButton) findViewById(R.id.fab);

        dialAdapter = new CallHistoryAdapter2(this, new ArrayList<DialItem>());

        expandableList.setDivider(null);
        expandableList.setAdapter(dialAdapter);
        expandableList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scrolling the list to rest while the dialer is open slides the dialer away so
                // the results can be seen.
                if (scrollState == SCROLL_STATE_IDLE && dialerView.getVisibility() == View.VISIBLE)
                    toggleDialer();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The returned value's class depends on the item type: Contact and Unknown items
                // hold an NgnContact, History items an NgnHistoryEvent.
                DialItem item = dialAdapter.getItem(groupPosition, childPosition);
                switch (item.getType()) {
                    case Contact: {
                        final NgnContact contact = (NgnContact) item.getValue();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(NgnContact.class.getSimpleName(), contact);
                        startScreen(ScreenDial.this, ScreenDetailContact.class, bundle);
                        break;
                    }
                    case History: {
                        final NgnHistoryEvent event = (NgnHistoryEvent) item.getValue();
                        final HistorySearchTask task = new HistorySearchTask();
                        task.remoteParty = event.getRemoteParty();
                        // The formatted day is both the key into the call-history map used by
                        // HistorySearchTask and the "date" extra ScreenDetailHistory passes to
                        // findCallEvent, so both must use McuUtils.DATE_FORMAT.
                        task.date = McuUtils.DATE_FORMAT.format(new Date(event.getStartTime()));
                        task.listener = new SearchCallback() {
                            @Override
                            public void onResult(List<DialItem> events) {
                                List<NgnHistoryEvent> history = new ArrayList<NgnHistoryEvent>();
                                for (DialItem item : events)
                                    history.add((NgnHistoryEvent)item.getValue());
                                // Missed events are marked Seen before the detail screen opens.
                                // The list is refreshed only if something changed, because the
                                // adapter shows these same event objects.
                                if (markMissedAsSeen(history))
                                    dialAdapter.notifyDataSetChanged();
                                Bundle bundle = new Bundle();
                                // These three extras are what ScreenDetailHistory reads:
                                // "event_id" and "date" to find the event, and "events" to fill
                                // its list.
                                bundle.putLong("event_id", event.getDBId()); // Database ID
                                bundle.putString("date", task.date);
                                bundle.putSerializable("events", (Serializable) history);
                                startScreen(ScreenDial.this, ScreenDetailHistory.class, bundle);
                            }
                        };
                        task.execute();
                        break;
                    }
                    case Unknown:
                        Bundle bundle = new Bundle();
                        // An unknown entry is added by user id through ScreenAddContact, which
                        // differs from ScreenDetailHistory's use of ScreenUserAddContact.
                        bundle.putString("contact_id", ((NgnContact)item.getValue()).getUserId());
                        startScreen(ScreenDial.this, ScreenAddContact.class, bundle);
                        break;
                }
                return true;
            }
        });

        dialerView.setOnDialingChanged(new DialerView.DialingListener() {
            @Override
            public void onTextInput(String number) {
                search(number);
            }

            @Override
            public void onHideRequested(String number) {
                hideDialer();
            }

            @Override
            public void onTextDeleted(String number) {
                search(number);
            }

            @Override
            public void onCallRequested(String number) {
                placeCall(number, false);
            }

            @Override
            public void onVideoCallRequested(String number) {
                placeCall(number, true);
            }
        });
        // Returning true consumes touches that reach the dialer view itself, so they are not
        // handled further.
        dialerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        dialFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDialer();
            }
        });

        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_to_top);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_top_to_bottom);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialerView.setVisibility(View.GONE);
                dialFab.setVisibility(View.VISIBLE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The screen opens with the dial pad showing and the floating button hidden, the same
        // state showDialer produces.
        dialerView.setVisibility(View.VISIBLE);
        dialFab.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppEngine.getInstance().getHistoryService().getCallHistory().deleteObserver(this);
        AppEngine.getInstance().getHistoryManager().deleteObserver(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open dialer; only a second back leaves the screen, with the same
        // slide-down transition as the home button.
        if (dialerView.getVisibility() == View.VISIBLE)
            hideDialer();
        else {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.slide_top_to_bottom);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, R.anim.slide_top_to_bottom);
            return true;
        }
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The call-history map triggers a refresh on any change. HistoryManager triggers one only
        // for a "call" notification with code 0.
        boolean ok = false;
        if (observable instanceof ObservableMap)
            ok = true;
        else if (observable instanceof HistoryManager){
            Bundle args = (Bundle) data;
            ok = args.getString("type").equals("call") && args.getInt("code") == 0;
        }
        if (ok)
            searchFromDialpad();
    }

    /**
     * Returns true if at least one event changed. Each changed event is persisted through
     * updateEvent.
     */
    private boolean markMissedAsSeen(List<NgnHistoryEvent> history) {
        boolean update = false;
        for (NgnHistoryEvent event : history)
            if (event.getStatus() == NgnHistoryEvent.StatusType.Missed) {
                event.setStatus(NgnHistoryEvent.StatusType.Seen);
                AppEngine.getInstance().getHistoryService().updateEvent(event);
                update = true;
            }
        return update;
    }

    /**
     * Does nothing while the dialer is INVISIBLE, since only VISIBLE and GONE are handled.
     */
    private void toggleDialer(){
        if(dialerView.getVisibility() == View.VISIBLE)
            hideDialer();
        else if(dialerView.getVisibility() == View.GONE)
            showDialer();
    }

    private void searchFromDialpad() {
        TypingEditText dialPad = (TypingEditText) dialerView.findViewById(R.id.editText_dialpad);
        // With an empty pad there is nothing to refresh, and the list is left as it is.
        if (dialPad != null && dialPad.getText().length() > 0)
            search(dialPad.getEditableText().toString());
    }

    private void placeCall(String number, boolean video) {
        // A leading "0" is added when missing, e.g. "912345" becomes "0912345", while "0912345" is
        // dialed unchanged.
        if (!number.substring(0, 1).equals("0"))
            number = "0" + number;
        CallManager.makeCall(this, number, video ? NgnMediaType.AudioVideo : NgnMediaType.Audio);
    }

    private void search(String number) {
        // Clearing the input empties the list at once rather than starting a search that would
        // match everything.
        if (!TextUtils.isEmpty(number)) {
            QuerySearchTask task = new QuerySearchTask();
            task.query = number;
            task.listener = new SearchCallback() {
                @Override
                public void onResult(List<DialItem> items) {
                    dialAdapter.setItems(items);
                }
            };
            task.execute();
        } else
            dialAdapter.setItems(new ArrayList<DialItem>());
    }

    private void hideDialer() {
        // request UI update after animation done
        if (!animating) {
            // The flag is cleared in the slide-out listener's onAnimationEnd, which is also where
            // the dialer is set to GONE and the button shown.
            animating = true; // avoid UI update multiple times
            dialerView.startAnimation(slideOutAnimation);
        }
    }

    private void showDialer() {
        // The dialer is made visible right after starting the slide-in, so it animates from its
        // hidden position.
        dialFab.setVisibility(View.GONE);
        dialerView.startAnimation(slideInAnimation);
        dialerView.setVisibility(View.VISIBLE);
    }

    //==============================================================================================

    public interface SearchCallback {
        void onResult(List<DialItem> result);
    }

    /**
     * A template for background searches: doInBackground calls loadItems, which calls
     * buildFilteredList, which keeps the items from collectItems for which matches returns true.
     * onPostExecute then hands the result to the listener on the UI thread. Subclasses choose the
     * source and the test.
     */
    private static abstract class SearchTask extends AsyncTask<Void, Void, List<DialItem>> {
        SearchCallback listener;

        //------------------------------------------------------------------------------------------

        @Override
        protected List<DialItem> doInBackground(Void... params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(List<DialItem> items) {
            deliverResult(items);
        }

        //------------------------------------------------------------------------------------------

        protected void deliverResult(List<DialItem> result) {
            // The listener may be null, in which case the result is dropped.
            super.onPostExecute(result);
            if (listener != null)
                listener.onResult(result);
        }

        protected List<DialItem> loadItems(Void... params) {
            return buildFilteredList();
        }

        //------------------------------------------------------------------------------------------

        private List<DialItem> buildFilteredList() {
            // Items keep the source order, so in allItems results every contact comes before any
            // history event.
            List<DialItem> items = collectItems();
            int cnt = items.size();
            List<DialItem> filteredItems = new ArrayList<DialItem>();
            for (int i = 0; i < cnt; i++) {
                DialItem item = items.get(i);
                if (matches(item))
                    filteredItems.add(item);
            }
            return filteredItems;
        }

        protected List<DialItem> allItems() {
            // Contacts first, then the whole call history as returned by HistoryManager.
            List<DialItem> items = new ArrayList<DialItem>();
            items.addAll(contactItems());
            items.addAll(historyItems());
            return items;
        }

        protected List<DialItem> contactItems() {
            return DialItem.fromRawList(contacts());
        }

        protected List<DialItem> historyItems() {
            return DialItem.fromRawList(history());
        }

        //------------------------------------------------------------------------------------------

        protected abstract List<DialItem> collectItems();

        protected abstract boolean matches(DialItem item);

        //------------------------------------------------------------------------------------------

        protected List<NgnContact> contacts() {
            ContactService contactService = AppEngine.getInstance().getContactService();
            // The contact-service list is extended with everything ContactGroupManager returns for
            // an empty query, so a person in both sources can appear twice.
            List<NgnContact> list = ContactListAdapter.buildContactList(contactService.getContactsById(), contactService.getContactsByGroup());
            list.addAll(ContactGroupManager.searchContacts(""));
            return list;
        }

        protected List<NgnHistoryEvent> history() {
            return AppEngine.getInstance().getHistoryManager().fetchCallHistory(false);
        }
    }

    /**
     * Matches by plain substring on the user id, e.g. query "123" matches "0912345".
     */
    private static class QuerySearchTask extends SearchTask {
        String query;

        @Override
        protected List<DialItem> collectItems() {
            return allItems();
        }

        @Override
        protected boolean matches(DialItem item) {
            DialItem.Type type = item.getType();
            if (type == DialItem.Type.Contact) {
                NgnContact contact = (NgnContact) item.getValue();
                return contact.getUserId().contains(query);
            }
            else if (type == DialItem.Type.History) {
                NgnHistoryEvent event = (NgnHistoryEvent) item.getValue();
                // A history event is matched through the user id of the contact found for its
                // remote party, not through the raw remote-party string.
                NgnContact contact = AppEngine.getInstance().getContactService().findContact(event.getRemoteParty());
                return contact.getUserId().contains(query);
            }
            return false;
        }
    }

    /**
     * Collects the events of one remote party on one day for the history detail screen.
     */
    private static class HistorySearchTask extends SearchTask {
        String remoteParty;
        String date;

        @Override
        protected List<DialItem> collectItems() {
            return historyItems();
        }

        @Override
        protected boolean matches(DialItem item) {
            NgnHistoryEvent event = (NgnHistoryEvent) item.getValue();
            if (event.getRemoteParty().equals(remoteParty))
                return true;
            return false;
        }

        @Override
        protected List<DialItem> historyItems() {
            // The call-history map is keyed by formatted day, so only that day's list is scanned;
            // an absent day gives an empty result.
            ObservableMap<String, List<NgnHistoryEvent>> eventsByContact = AppEngine.getInstance().getHistoryService().getCallHistory();
            if (eventsByContact.containsKey(date))
                return DialItem.fromRawList(eventsByContact.get(date));
            return new ArrayList<DialItem>();
        }
    }
}
