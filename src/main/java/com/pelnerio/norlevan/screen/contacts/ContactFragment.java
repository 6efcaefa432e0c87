/*
 * Shows the contact tab as an expandable list that ContactLoader fills and ContactListAdapter
 * renders. The user can search it, drill into a group, and long-press to enter a multi-select mode
 * whose selection starts an instant meeting. Loads and searches go through
 * filterContactsInBackground, and its completion callback pushes groups into the adapter, expands
 * them and refreshes the footer. The fragment observes ContactService's CUG contacts: a Boolean
 * true argument reloads everything, and an NgnContact argument removes that contact. The hosting
 * ScreenHome receives title, selection-count and tab-clickability updates, and UI work is posted
 * to it. A footer row imports phone contacts through PhoneImportTask.
 */
package com.pelnerio.norlevan.screen.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.contacts.ContactLoader;
import com.pelnerio.norlevan.customview.fab.FloatingActionButton;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingTask;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenAddContact;
import com.pelnerio.norlevan.screen.ScreenDetailContact;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenPhoneContacts;
import com.pelnerio.norlevan.screen.ui.ContactListAdapter;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.LogUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.ContactService;

public class ContactFragment extends MoreTabFragment implements Observer {

    /**
     * Host activity, set in onAttach. Most callbacks dereference it without a null check, so they
     * assume the fragment is attached.
     */
    private ScreenHome home;

    private ContactListAdapter adapter;
    private ExpandableListView contactList;
    private FloatingActionButton newContactFab;
    private FloatingActionButton meetingFab;
    private TextView footerCountText, localContactText;
    private Button syncButton;

    // contact that was long-pressed to enter selection mode
    private NgnContact lastLongClickedContact;

    /**
     * Static, so it is shared by every instance of this fragment. onCreate resets it to 0, which
     * means a saved scroll position only carries over when the view is rebuilt for the same
     * fragment instance.
     */
    private static int lastScrollPosition;

    /**
     * The previous non-empty search text, or null when no search is active. onTabEvent compares it
     * with the new text to choose the flag it passes to searchContacts.
     */
    private String searchQuery = null;

    private final ContactService contactService;

    private RelativeLayout localContactsLayout;
    private ContactLoader contactManager;

    /**
     * Both services are fetched at construction, so AppEngine and ContactLoader must be ready
     * before the fragment is instantiated.
     */
    public ContactFragment() {
        contactService = AppEngine.getInstance().getContactService();
        contactManager = ContactLoader.getInstance();
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        if (a != null) {
            // The cast throws ClassCastException if the host is not a ScreenHome.
            home = (ScreenHome) a;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with deleteObserver in onDestroy. The adapter is created in the
        // same step, so update() and the view callbacks find it non-null.
        contactService.getCugContacts().addObserver(this);

        adapter = new ContactListAdapter(getActivity());
        lastScrollPosition = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.screen_tab_contacts, null);

        contactList = (ExpandableListView) view.findViewById(android.R.id.list);
        contactList.setDivider(null);
        contactList.setGroupIndicator(null);
        contactList.setOnChildClickListener(childClickListener);
        contactList.setOnItemLongClickListener(longClickListener);
        // Every path returns true, which consumes the click, so tapping a group header never
        // toggles its expansion. Groups stay expanded because refreshGroups expands each one.
        contactList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                if (EsfpProject.isAddFriendDisabled()) {
                    return true;
                }

                if (adapter != null && !adapter.isUpdatesEnabled() && !adapter.isFiltering()) {
                    return true;
                }

                return true;
            }
        });

        // While a finger is on the list, the home tabs are made unclickable, and they become
        // clickable again on up or cancel. Returning false leaves the event to the list, so
        // scrolling and item clicks still work.
        contactList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        home.setTabsClickableDelayed(false);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        home.setTabsClickableDelayed(true);
                        break;
                    }
                }
                return false;
            }
        });
        // Reports the size of each changed list to home as the selection count, using the same
        // first argument 1 that this class passes to setSelectionMode.
        adapter.setListChangeListener(new ContactListAdapter.ListChangeListener() {

            @Override
            public void onListChanged(List<NgnContact> list) {
                home.updateSelectionCount(1, list.size());
            }
        });

        // The footer is added before setAdapter; older Android versions require footers to be
        // added before the adapter is set.
        addFooter(inflater);

        contactList.setAdapter(adapter);
        // The initial load has no query. Its completion callback fills the adapter and expands the
        // groups.
        loadContacts(null, false);

        int emptyStateMsgRes = EsfpProject.isAddFriendDisabled()
                ? R.string.label_contacts_empty_no_addfriend_feature
                : R.string.label_contacts_empty;



        UiHelper.showEmptyState(home, contactList, getString(emptyStateMsgRes), R.drawable.empty_contacts);

        // Restores the position saved by handleContactClick when the view is recreated within the
        // same fragment instance.
        contactList.smoothScrollToPosition(lastScrollPosition);

        meetingFab = (FloatingActionButton) view.findViewById(R.id.fabbutton);
        meetingFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases. When not in selection mode, a hint is shown. When nothing is
                // selected, a warning is shown. Otherwise a meeting is started with the selected
                // user IDs.
                if (!adapter.isSelectable()) {
                    Toast.makeText(home, R.string.quick_start_meeting_hint, Toast.LENGTH_SHORT).show();
                }
                else if (adapter.getUniqueCount() == 0) {
                    Toast.makeText(home, R.string.no_contact_selected, Toast.LENGTH_SHORT).show();
                }
                else {
                    // get user Ids
                    List<NgnContact> contacts = adapter.getVisibleContacts();
                    // The TreeSet drops duplicate user IDs and sorts them. For example, contacts
                    // with IDs b, a, b become {a, b}, so each person is invited once and in a
                    // stable order.
                    Set<String> participantIds = new TreeSet<>();
                    for (NgnContact contact : contacts) {
                        participantIds.add(contact.getUserId());
                    }

                    // start meeting
                    startMeeting(participantIds);
                    // Leaves selection mode in the fragment, then tells home, so both sides agree
                    // that nothing is selected.
                    exitSelectionMode();
                    home.setSelectionMode(1, false);
                }

            }
        });

        newContactFab = (FloatingActionButton) view.findViewById(R.id.fabNewContact);

        // The new-contact button is hidden unless AppConfig.isNotStaging() is true; only in that
        // case does it open ScreenAddContact.
        if(!AppConfig.isNotStaging()){
            newContactFab.setVisibility(View.GONE);
        }else {
            newContactFab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    BaseScreen.startScreen(getActivity(), ScreenAddContact.class);
                }
            });
        }

        return view;
    }

    public void showContact(NgnContact contact) {
        home.setTitleContact(contact);
    }

    public int getSelectedCount() {
        return adapter.getUniqueCount();
    }

    /**
     * Returns the head of the adapter's groupContacts, or null when the adapter or that list is
     * absent or empty.
     */
    public NgnContact getFirstContact() {
        if (adapter != null && adapter.groupContacts != null && adapter.groupContacts.size() > 0) {
            return adapter.groupContacts.get(0);
        }
        return null;
    }

    public boolean isAdapterEmpty() {
        return adapter == null || adapter.isUpdatesEnabled();
    }

    /**
     * Goes back one level. It takes the parent group of the first contact shown, using its group
     * ID. If that parent is missing or is the root, the full list is reloaded with updates
     * enabled. Otherwise the parent's members are shown again, and the scroll position that
     * handleContactClick pushed is popped.
     */
    public void restoreSelection() {
        if (adapter == null) {
            return;
        }

        NgnContact contact = null;

        if (adapter.groupContacts.size() > 0) {
            NgnContact c = adapter.groupContacts.get(0);
            contact = contactManager.getContactById(c.getGroupId());
        }

        if (contact == null || contact.isGroupRoot()) {
            adapter.setUpdatesEnabled(true);
            adapter.setCurrentContact(null);
            loadContacts(null, false);
            showContact(null);
        } else {
            adapter.addGroup(contact, contactManager.getGroupMembers(contact));
            adapter.setCurrentContact(contact);
            updateFooter();
            contactList.setSelection(adapter.popPosition());
            showContact(contact);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the local contact count on return, because an import or ScreenPhoneContacts
        // may have changed it. localContactsLayout is set in addFooter during onCreateView, so it
        // is non-null here.
        if(localContactsLayout.getVisibility() == View.VISIBLE) {

            localContactText.setText(
                    getString(R.string.local_contact) + " (" + contactService.getContactsObservable().size() + ")");

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addObserver in onCreate. Without it, the service would keep this destroyed
        // fragment and keep calling update().
        contactService.getCugContacts().deleteObserver(this);

    }

    @Override
    public void onTabReset() {
        refreshView();
    }

    @Override
    public void onTabEvent(String text) {
        if (adapter == null) {
            return;
        }

        // When the feature is on, the new-contact button stays untouched during selection.
        // Otherwise it shows only when text is null, so an empty string hides it even though the
        // search is treated as cleared.
        if (EsfpProject.isAddFriendDisabled()) {
            // adding contacts is not available in this build
            newContactFab.setVisibility(View.GONE);
        } else {
            if (!isSelecting()) {
                newContactFab.setVisibility(text == null ? View.VISIBLE : View.GONE);
            }
        }

        // Normalises an empty string to null, so both no text and cleared text mean "no search".
        String searchText = TextUtils.isEmpty(text) ? null : text;

        adapter.setFiltering(searchText != null);
        // Passes true when the new text extends the previous query and false otherwise. For
        // example, "jo" followed by "joh" gives true, and "jo" followed by "j" or by null gives
        // false.
        if (searchText != null && searchQuery != null && searchText.startsWith(searchQuery)) {
            searchContacts(searchText, true);
        } else {
            searchContacts(searchText, false);
        }
        // Saved only after the search has been started, so the comparison above always uses the
        // previous text.
        searchQuery = searchText;
    }

    @Override
    public boolean isRefreshable() {
        // The tab counts as refreshable when no adapter exists yet or it holds no groups.
        return adapter == null || adapter.getGroupCount() == 0;
    }

    public boolean isSelecting() {
        return adapter != null && adapter.isSelectable();
    }

    /**
     * Must be called only while selecting: toggleSelectable flips the mode, so calling it outside
     * selection mode would turn selection on. The meeting button is hidden and detached from the
     * list, undoing the attach made on long-press. Then the new-contact button is restored
     * according to the add-friend flag.
     */
    public void exitSelectionMode() {
        // clear the selected flags of the grouped contacts
        contactManager.clearSelection(adapter.getGroupedContacts());
        adapter.toggleSelectable();
        adapter.notifyDataSetChanged();
        meetingFab.setHidden(true);
        meetingFab.setVisibility(View.INVISIBLE);
        meetingFab.detachFromListView(contactList);
        if (EsfpProject.isAddFriendDisabled()) {
            newContactFab.setVisibility(View.GONE);
        } else {
            newContactFab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the non-interactive footer that holds the displayed-contact count and the local
     * contacts row. It keeps references to their views for updateFooter, onResume and the import
     * flow.
     */
    private void addFooter(LayoutInflater inflater) {

        View w = inflater.inflate(R.layout.view_contact_list_footer, null);
        // Disabling the footer stops the list from treating it as a clickable or long-clickable
        // row.
        w.setClickable(false);
        w.setLongClickable(false);
        w.setEnabled(false);

        footerCountText = (TextView) w.findViewById(R.id.contact_list_footer_displaying);
        localContactText = (TextView) w.findViewById(R.id.tvLocalContact);
        syncButton = (Button) w.findViewById(R.id.btSyncLocalContact);
        // Once the import flag is set and the service exposes a contacts observable, the sync
        // button is hidden and the row shows the local contact count instead.
        if (AppEngine.getDefaultConfigService().getBooleanOrDefault("GENERAL_PHONE_CONTACT_IMPORT", false)) {
            if (contactService.getContactsObservable() != null) {
                syncButton.setVisibility(View.GONE);
                localContactText.setText(getString(R.string.local_contact) + " (" + contactService.getContactsObservable().size() + ")");
            }
        }
        localContactsLayout = (RelativeLayout) w.findViewById(R.id.rlLocalContacts);

        // Outside staging the local contacts row is always hidden. On staging it is made visible
        // only when the import flag is set; otherwise its visibility from the layout is left
        // unchanged.
        if (!AppConfig.isStaging()) {
            localContactsLayout.setVisibility(View.GONE);
        } else {
            if (AppEngine.getDefaultConfigService().getBooleanOrDefault("GENERAL_PHONE_CONTACT_IMPORT", false)) {
                localContactsLayout.setVisibility(View.VISIBLE);
            }
        }


        localContactsLayout.setOnClickListener(localContactsClickListener);
        syncButton.setOnClickListener(syncClickListener);

        this.contactList.addFooterView(w);

        Animation animation;
        AnimationSet set = new AnimationSet(true);
        animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        set.addAnimation(animation);
    }

    /**
     * Runs the phone import on the parallel executor. The empty argument array is passed through,
     * but importPhoneContacts does not read it.
     */
    private View.OnClickListener syncClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            AsyncTaskUtil.executeParallel(new PhoneImportTask(), new String[0]);
        }
    };


    /**
     * Acts only after an import has hidden the sync button. It then sets the import flag, opens
     * the phone contacts screen and refreshes the count shown in the row.
     */
    private View.OnClickListener localContactsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (syncButton.getVisibility() == View.GONE) {

                AppEngine.getDefaultConfigService().putBoolean("GENERAL_PHONE_CONTACT_IMPORT", true, true);
                Intent intent = new Intent(getActivity(), ScreenPhoneContacts.class);
                startActivity(intent);
                localContactText.setText(getString(R.string.local_contact) + " (" + contactService.getContactsObservable().size() + ")");
                syncButton.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Synchronized on the fragment, but this only serialises starting the background filter, not
     * its completion callback. The query is passed down as the filter, and asyncAdjustLayout is
     * passed through unchanged.
     */
    synchronized void loadContacts(final String query, boolean asyncAdjustLayout) {
        contactManager.filterContactsInBackground(query, asyncAdjustLayout, new ContactLoader.ContactLoadListener() {

            @Override
            public void onComplete() {

                // The callback can arrive after the fragment has detached or the activity has
                // finished. Returning early avoids getString, which throws IllegalStateException
                // when the fragment is not attached.
                if(!isAdded() || AppEngine.isActivityFinished(home)) {
                    return;
                }
                adapter.setData(contactManager.getGroups(), contactManager.getContactGroups());
                // If the user had drilled into a group and there is no query, the group is looked
                // up again by user ID in the reloaded data and its members are shown again. If the
                // lookup returns null, the full list set just above remains.
                if (adapter.getCurrentContact() != null && TextUtils.isEmpty(query)) {
                    NgnContact newContact = contactManager.getContactById(adapter.getCurrentContact().getUserId());

                    if (newContact != null) {
                        adapter.setUpdatesEnabled(false);
                        adapter.addGroup(newContact, contactManager.getGroupMembers(newContact));
                        updateFooter();
                        showContact(newContact);
                    }
                }
                home.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        int emptyStateMsgRes = EsfpProject.isAddFriendDisabled()
                                ? R.string.label_contacts_empty_no_addfriend_feature
                                : R.string.label_contacts_empty;

                        UiHelper.showEmptyState(home, contactList, getString(emptyStateMsgRes),R.drawable.empty_contacts);
                        refreshGroups();
                        // Pops the position pushed when a group was opened, so the list returns to
                        // where the user left it.
                        contactList.setSelection(adapter.popPosition());
                    }
                });
            }
        }, null);
    }

    /**
     * Unlike loadContacts, the current contact is passed to the loader, except when
     * EsfpProject.isHaj() is true, in which case null is passed. The query is also passed to
     * setData.
     */
    private synchronized void searchContacts(final String query, boolean asyncAdjustLayout) {
        NgnContact contact = null;
        if (!EsfpProject.isHaj()) {
            contact = adapter.getCurrentContact();
        }

        contactManager.filterContactsInBackground(query, asyncAdjustLayout, new ContactLoader.ContactLoadListener() {

            @Override
            public void onComplete() {
                adapter.setData(contactManager.getGroups(), contactManager.getContactGroups(), query);
                refreshGroups();

                // Same re-resolution as in loadContacts. Here refreshGroups has already updated
                // the footer, so the group branch does not update it again.
                if (adapter.getCurrentContact() != null && TextUtils.isEmpty(query)) {
                    NgnContact newContact = contactManager.getContactById(adapter.getCurrentContact().getUserId());
                    if (newContact != null) {
                        adapter.setUpdatesEnabled(false);
                        adapter.addGroup(newContact, contactManager.getGroupMembers(newContact));
                        showContact(newContact);
                    }
                }
            }
        }, contact);
    }

    /**
     * Expands every group, because group clicks are consumed and cannot expand them. The footer is
     * updated only when at least one group exists.
     */
    private void refreshGroups() {
        int groupCount = adapter.getGroupCount();
        if (contactList != null) {
            for (int i = 0; i < groupCount; i++) {
                contactList.expandGroup(i);
            }
        }

        if (groupCount > 0) {
            // If the footer has not been built, a detached footer is inflated only so that
            // footerCountText is non-null for updateFooter. That view is never added to the list.
            if (footerCountText == null) {
                View view = home.getLayoutInflater()
                        .inflate(R.layout.view_contact_list_footer, null);

                view.setClickable(false);
                view.setLongClickable(false);
                view.setEnabled(false);
                footerCountText = ((TextView) view.findViewById(R.id.contact_list_footer_displaying));
            }

            updateFooter();
        }
    }

    /**
     * Observer callback for ContactService's CUG contacts. A Boolean argument chooses whether to
     * reload, and an NgnContact argument asks for that contact to be removed. Any other argument,
     * null, or Boolean false does nothing. The calling thread is not known here, so all UI work is
     * posted with runOnUiThread.
     */
    @Override
    public void update(Observable observable, final Object arg) {
        boolean reloadData = false;
        boolean updateLocalData = false;

        if (arg != null && arg instanceof Boolean) {
            reloadData = (Boolean) arg;
        } else if (arg != null && arg instanceof NgnContact) {
            updateLocalData = true;
        }

        if (reloadData) {
            home.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    loadContacts(null, false);

                    if (adapter.isFiltering()) {
                        // After a reload while a search is active, the search is run again with
                        // home's current search text in lower case, so the filtered view reflects
                        // the new data.
                        searchContacts(home.getSearchText().toLowerCase(), false);
                    }
                }
            });
        } else if (updateLocalData) {
            // Removal is posted only when the adapter allows it. Otherwise the contact stays until
            // the next reload.
            if (adapter != null && adapter.canRemoveContacts()) {
                home.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        adapter.removeContact((NgnContact) arg);
                    }
                });
            }
        }
    }

    /**
     * Called on tab reset. Outside selection mode it forces the adapter to be non-selectable,
     * redraws, and restores the new-contact button according to the add-friend flag.
     */
    public void refreshView() {
        if (!isSelecting()) {
            adapter.setSelectable(false);
            adapter.notifyDataSetChanged();
            if (EsfpProject.isAddFriendDisabled()) {
                newContactFab.setVisibility(View.GONE);
            } else {
                newContactFab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The count comes from getUniqueCount, and the plural resource uses it both as the quantity
     * and as the format argument; for example, 3 gives the resource's "many" form filled with 3.
     * Zero hides the text.
     */
    private void updateFooter() {
        int count = adapter.getUniqueCount();

        if (count > 0) {
            String str = home.getResources().getQuantityString(R.plurals.numberOfDisplayingContacts, count, count);
            footerCountText.setVisibility(View.VISIBLE);
            footerCountText.setText(str);
        } else {
            footerCountText.setVisibility(View.GONE);
        }

        // The local contacts row appears only on the unfiltered top-level list on staging. Opening
        // a group or searching hides it.
        if (adapter.isUpdatesEnabled() && !adapter.isFiltering()) {
            if (AppConfig.isStaging()) {
                localContactsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            localContactsLayout.setVisibility(View.GONE);
        }
    }

    private void startMeeting(Set<String> participantIds) {
        // When AppConfig.isNotHidden() is false, a notice is shown and no meeting is created.
        if (!AppConfig.isNotHidden()) {
            new AlertDialog.Builder(home)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.warn_mcu_trial)
                    .setNegativeButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // prepare meeting data
        String participantField = "";
        // Each ID is followed by the Normal role ID, and the pieces are comma-joined; substring(1)
        // then strips the leading comma. For example, IDs a and b give "a,<Normal id>,b,<Normal
        // id>". An empty set would leave "" and substring(1) would throw, so callers must pass at
        // least one ID; the button handler only gets here when getUniqueCount() is above zero.
        for (String id : participantIds) {
            participantField += "," + id + "," + MCUMeetingParticipant.Role.Normal.getRoleId();
        }
        participantField = participantField.substring(1);

        // start meeting
        MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
        meeting.setPartiesSequence(participantField);
        // The task runs with home as its context. setFinishOnError(false) is passed so that an
        // error does not finish the screen.
        MCUMeetingTask task = new MCUMeetingTask(home);
        task.setFinishOnError(false);
        task.setMeeting(meeting);
        task.execute();
    }

    /**
     * In selection mode, a tap on a group opens the group and a tap on the user's own number opens
     * its details. Any other tap toggles that contact's checkbox, subject to the participant
     * limit. Outside selection mode, groups open and contacts show their details.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
            NgnContact contact = adapter.getContact(groupPosition, childPosition);

            if (adapter.isSelectable()) {
                if (contact.isGroup()) {
                    handleContactClick(contact, false);
                } else if (AppEngine.getInstance().isSameNumber(contact.getUserId())) {
                    handleContactClick(contact, true);
                } else {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.contact_item_checkbox);
                    // A new check is refused once the unique count equals AppConfig.getLogLevel(),
                    // and the toast shows that value plus one. For example, with the value 5 and
                    // five contacts selected, tapping a sixth unchecked contact shows 6 and leaves
                    // the selection unchanged.
                    if (!cb.isChecked() && adapter.getUniqueCount() == AppConfig.getLogLevel()) {
                        Toast.makeText(
                                getActivity(),
                                String.format(getActivity().getString(R.string.mcu_meeting_limit_participant),
                                        AppConfig.getLogLevel() + 1), Toast.LENGTH_SHORT
                        ).show();
                        return true;
                    }
                    cb.toggle();
                    adapter.selectContact(contact, cb.isChecked());
                    // Unchecking also clears the contact through propagateSelection, so a
                    // selection made with its group does not remain.
                    if (!cb.isChecked()) {
                        adapter.propagateSelection(contact, false);
                    } else {
                        contactManager.getContactById(contact.getGroupId());
                    }

                    // Removing the last selection leaves selection mode. Otherwise the meeting
                    // button is shown again if it had been hidden.
                    if (adapter.getUniqueCount() == 0) {
                        exitSelectionMode();
                        home.setSelectionMode(1, false);
                    } else if (!meetingFab.isShown()) {
                        meetingFab.setVisibility(View.VISIBLE);
                        meetingFab.setHidden(false);
                    }
                }
            } else { // else navigate
                LogUtils.logContactError("ContactFragment", contact, adapter, groupPosition, childPosition);
                handleContactClick(contact, !contact.isGroup());
            }
            return true;
        }

        // Opening a group records it as the current contact and pushes the first visible position
        // for restoreSelection to pop. It also disables adapter updates, which is the state that
        // restoreSelection and isAdapterEmpty read. A detail view instead receives the contact,
        // serialised under the simple class name "NgnContact".
        private void handleContactClick(NgnContact contact, boolean isDetail) {
            if (!isDetail) {
                adapter.setCurrentContact(contact);
                adapter.pushPosition(contactList.getFirstVisiblePosition());
                adapter.setUpdatesEnabled(false);
                adapter.addGroup(contact, contactManager.getGroupMembers(contact));
                updateFooter();
                showContact(contact);
                home.updateBackButtonVisibility();
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putSerializable(NgnContact.class.getSimpleName(), contact);
                BaseScreen.startScreen(home, ScreenDetailContact.class, bundle);
            }
            // Saved in both cases, so onCreateView can scroll back here if the view is rebuilt.
            lastScrollPosition = contactList.getFirstVisiblePosition();
        }
    };

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int itemIndex, long id) {

            int groupPosition;
            int childPosition;
            boolean result = false;

            // The id is read as a packed expandable-list position. Only child rows react, and only
            // while the search bar is hidden. Returning false leaves the long-press unhandled.
            if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && !home.isSearchVisible()) {
                if (adapter.isSelectable()) {
                    return false;
                }

                childPosition = ExpandableListView.getPackedPositionChild(id);
                groupPosition = ExpandableListView.getPackedPositionGroup(id);
                if (groupPosition < 0 || groupPosition > adapter.getGroupCount()) {
                    return false;
                }

                lastLongClickedContact = adapter.getContact(groupPosition, childPosition);

                // Enters selection mode; this is the toggle that exitSelectionMode flips back.
                adapter.toggleSelectable();

                if (lastLongClickedContact.isGroup()) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.contact_item_checkbox);
                    // selectGroup reports false when the group cannot be fully selected. If the
                    // adapter is still loading, a wait message is shown instead of the
                    // participant-limit message; in the limit case the checkbox is toggled.
                    boolean res = adapter.selectGroup(lastLongClickedContact, true);
                    if (adapter.loading.get()) {
                        Toast.makeText(getActivity(), R.string.string_contact_list_loading_please_wait, Toast.LENGTH_SHORT).show();
                    }
                    else if (!res) {
                        Toast.makeText(
                                getActivity(),
                                String.format(getActivity().getString(R.string.mcu_meeting_limit_participant),
                                        AppConfig.getLogLevel() + 1), Toast.LENGTH_SHORT
                        ).show();

                        cb.toggle();
                    }
                } else {
                    adapter.selectContact(lastLongClickedContact, true);
                    if (view != null) {
                        CheckBox cb = (CheckBox) view.findViewById(R.id.contact_item_checkbox);
                        cb.toggle();
                    }
                }

                adapter.notifyDataSetChanged();
                home.setSelectionMode(1, true);

                // Only a group selection pushes an explicit count to home here.
                if (lastLongClickedContact.isGroup()) {
                    int count = adapter.getUniqueCount();
                    home.updateSelectionCount(1, count);
                }

                meetingFab.setVisibility(View.VISIBLE);
                meetingFab.setHidden(false);
                // The meeting button is attached to the list's scrolling until exitSelectionMode
                // detaches it, and the new-contact button is hidden for the whole selection mode.
                meetingFab.attachToListView(contactList);
                newContactFab.setVisibility(View.GONE);
                result = true;
            }

            return result;
        }
    };

    /**
     * Imports phone contacts off the UI thread. onPreExecute shows a non-cancelable spinner on the
     * UI thread, doInBackground calls the service on a worker thread, and onPostExecute returns to
     * the UI thread to finish.
     */
    class PhoneImportTask extends AsyncTask<String, View, Integer> {

        ProgressDialog pd;

        @Override
        protected Integer doInBackground(String... params) {
            return importPhoneContacts(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onImportFinished(result);
        }

        protected Integer importPhoneContacts(String... params) {

            // Maps the service's boolean result to 1 for true and 0 for false.
            boolean isSyncing = contactService.importPhoneContacts();
            if (isSyncing) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Whatever the result, it dismisses the spinner if shown and sets the import flag. It then
         * opens the phone contacts screen, refreshes the footer count and hides the sync button,
         * the same steps as the local contacts row click.
         */
        protected void onImportFinished(Integer result) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            AppEngine.getDefaultConfigService().putBoolean("GENERAL_PHONE_CONTACT_IMPORT", true, true);
            Intent intent = new Intent(getActivity(), ScreenPhoneContacts.class);
            startActivity(intent);
            localContactText.setText(getString(R.string.local_contact) + " (" + contactService.getContactsObservable().size() + ")");
            syncButton.setVisibility(View.GONE);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(getActivity());
            pd.setMessage(getString(R.string.string_matching_contact));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
            super.onPreExecute();
        }
    }

}
