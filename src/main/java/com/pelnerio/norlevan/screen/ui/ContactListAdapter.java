/*
 * Backs an expandable contact picker: groupContacts supplies the header rows and childContacts,
 * index for index, the rows under each header, and both lists are swapped in by setData,
 * loadContact or addGroup. A separate selection model sits in groupHeaders and groupedContacts,
 * two LinkedHashMaps sharing one key per group, with checkedKeys holding ticked group ids and
 * contactCount holding a running total. Checkbox clicks and the public select methods change that
 * model through addContact and removeContactFromGroup. filterGroups then collapses fully selected
 * subgroups into their parents, and the listeners and linkedAdapter are told. fullGroups, from the
 * contact service, gives each group's complete member list, which decides whether a group counts
 * as full.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.contacts.ContactLoader;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.service.remote.RosterSync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.ContactService;

/**
 * Also registered as an Observer, so contact change events can trigger a redraw on the UI thread.
 */
public class ContactListAdapter extends BaseExpandableListAdapter implements Observer {

    /**
     * View type ids for child rows; getChildTypeCount returns 2, so both values must stay in the
     * range 0 to 1.
     */
    private final int contactType = 1;
    private final int groupType = 0;

    private Activity activity;
    private LayoutInflater inflater;

    /**
     * One inner list per entry of groupContacts, at the same index; getChildrenCount and
     * getContact turn any bad index into 0 or null.
     */
    public List<List<NgnContact>> childContacts;
    public List<NgnContact> groupContacts;

    /**
     * User ids selected before this adapter was built; their rows show a ticked, disabled checkbox
     * and are not put into groupedContacts.
     */
    public Set<String> selectedUserIds;
    private ContactLoader contactRepository;
    /**
     * When true, getGroupView hands back an empty FrameLayout instead of a header.
     */
    private boolean emptyMode;
    /**
     * User ids of groups whose own checkbox is ticked; addContact adds a group once its selected
     * list matches its full size in fullGroups.
     */
    private Set<String> checkedKeys;

    /**
     * Filled by selectRecursive and rebuilt on every selectGroup call.
     */
    private List<NgnContact> pendingContacts;
    /**
     * Running total of selected entries: addContact raises it and removeContactFromGroup lowers it
     * for non-group items; clearSelection sets it back to 0.
     */
    private int contactCount;
    public BaseAdapter linkedAdapter;
    /**
     * Saved positions for pushPosition and popPosition, last in first out.
     */
    private Stack<Integer> positionStack;
    /**
     * The signed-in user, whose contact row is always shown ticked and disabled.
     */
    private String currentUserId;
    private boolean filtering;
    private boolean selectable = false;
    /**
     * Written each time a group row is bound; it reflects whichever group row was drawn last, and
     * it is read when a group checkbox is clicked.
     */
    public AtomicBoolean loading = new AtomicBoolean(false);
    public String filterText = "";
    /**
     * Gates update(); see that method for the one case that still refreshes while this is false.
     */
    private boolean updatesEnabled = true;
    private NgnContact currentContact;
    private boolean dataLoaded = false;
    /**
     * Selection model: group key to the contacts picked under it. groupHeaders uses the same keys
     * for the header contact, and the two maps are added to and removed from together.
     */
    private Map<String, List<NgnContact>> groupedContacts;
    private Map<String, NgnContact> groupHeaders;
    private Map<String, NgnContact> allContacts;
    /**
     * Complete member lists per group user id, from the contact service; a group counts as fully
     * selected when its list in groupedContacts is as long as this one.
     */
    private Map<String, List<NgnContact>> fullGroups;

    int headerLayout = 0;

    /**
     * Flattens the selection into a list with one entry per getKey(), in map key order, leaving
     * out group entries. Each repeat key adds to the static duplicateCount, which getUniqueCount
     * subtracts. Example: A=[x,y] and B=[y,g] where g is a group give [x,y] and duplicateCount 1.
     */
    public static List<NgnContact> buildContactList(Map<String, NgnContact> groupHeaders, Map<String, List<NgnContact>> groupedContacts) {
        List<NgnContact> contactList = new ArrayList<NgnContact>();
        Set<String> ids = new HashSet<String>();
        // Reset on every call, so the count only covers the maps passed in most recently.
        duplicateCount = 0;

        for (String key : groupedContacts.keySet()) {
            List<NgnContact> contacts = groupedContacts.get(key);
            // Writes both maps to the Crashlytics log when a key maps to no list.
            if (contacts == null)
                Crashlytics.log("map.get(key) is null with keyID is " + groupHeaders.get(key).getUserId() + "map is: " + describeGroups(groupHeaders, groupedContacts));
            for (NgnContact c : contacts) {
                // Groups are skipped without being counted; only a contact key that was already
                // seen adds to duplicateCount.
                if (c.isGroup() || ids.contains(c.getKey())){
                    if(ids.contains(c.getKey()))
                        duplicateCount ++;
                    continue;
                }
                ids.add(c.getKey());
                contactList.add(c);
            }
        }
        return contactList;
    }

    public List<NgnContact> getVisibleContacts() {
        // Gives an empty list whenever contactCount is 0, even if the maps still hold entries.
        return contactCount > 0 ? buildContactList(groupHeaders, groupedContacts) : new ArrayList<NgnContact>();
    }

    /**
     * Selection-mode adapter that puts each given contact into the selection model through
     * addContact, which also raises contactCount from 0.
     */
    public ContactListAdapter(Activity activity, List<NgnContact> selectionList) {

        this.initialize(activity);
        this.contactRepository = ContactLoader.getInstance();
        this.contactCount = 0;
        this.selectable = true;

        if (selectionList == null || selectionList.isEmpty())
            return;

        // An empty or null list leaves the selection empty but selectable still true.
        for (NgnContact item : selectionList) {
            this.addContact( groupHeaders, groupedContacts, item);
        }

    }

    /**
     * Records the given users as preselected only: their ids go into selectedUserIds and
     * contactCount is set to the list size, but the selection maps stay empty.
     */
    public ContactListAdapter(Activity activity, boolean selectable, List<NgnContact> selectedList) {

        this.initialize(activity);
        this.contactRepository = ContactLoader.getInstance();

        this.selectable = selectable;
        if (selectedList == null || selectedList.isEmpty()) {
            this.contactCount = 0;
            return;
        }


        for (NgnContact item : selectedList) {
            this.selectedUserIds.add(item.getUserId());
        }

        this.contactCount = selectedList.size();
    }

    /**
     * Static, so it is shared by every adapter instance and holds the result of the latest
     * buildContactList call anywhere.
     */
    public static int duplicateCount;

    /**
     * Read-only form: not selectable and nothing preselected.
     */
    public ContactListAdapter(Activity activity) {
        this(activity, false, null);
        this.contactRepository = ContactLoader.getInstance();
        this.contactCount = 0;
    }

    /**
     * Height comes from the section_gap_size dimension; it is set on each newly inflated group
     * header.
     */
    private AbsListView.LayoutParams sectionGapParams;

    /**
     * Must run first in each constructor because it creates every collection the other methods
     * use. It also reads the signed-in user and takes the contact service's by-group and by-id
     * maps.
     */
    private void initialize(Activity activity) {

        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.childContacts = new ArrayList<List<NgnContact>>();
        this.groupContacts = new ArrayList<NgnContact>();

        this.checkedKeys = new TreeSet<String>();
        this.selectedUserIds = new TreeSet<String>();

        this.groupedContacts = new LinkedHashMap<String, List<NgnContact>>();
        this.groupHeaders = new LinkedHashMap<String, NgnContact>();

        this.positionStack = new Stack<Integer>();
        this.currentUserId = ProfileManager.getInstance().getContact().getUserId();

        ContactService svc = AppEngine.getInstance().getContactService();
        this.fullGroups = svc.getContactsByGroup();
        this.allContacts = svc.getContactsById();
        this.headerLayout = R.layout.view_list_header_selector;

        // The CM layout flag swaps both the header layout here and the child layouts in
        // getChildView.
        if (EsfpProject.useCmLayouts()) {
            this.headerLayout = R.layout.view_group_title_cm;
        }

        sectionGapParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.section_gap_size));

    }

    public void setData(List<NgnContact> groups, List<List<NgnContact>> childs) {
        setData(groups, childs, null);
    }

    /**
     * Replaces the shown lists on the UI thread when an activity is set. A null filterText keeps
     * the current filter.
     */
    public void setData(final List<NgnContact> groups, final List<List<NgnContact>> childs, final String filterText) {

        // runOnUiThread runs at once on the UI thread and posts otherwise, so the lines after this
        // block may run before the lists are swapped.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (filterText != null)
                        ContactListAdapter.this.filterText = filterText;

                    ContactListAdapter.this.groupContacts = groups;
                    ContactListAdapter.this.childContacts = childs;
                    notifyDataSetChanged();
                }
            });
        } else {


            if (filterText != null)
                this.filterText = filterText;

            this.groupContacts = groups;
            this.childContacts = childs;
            notifyDataSetChanged();
        }

        // Runs on the calling thread each time data is set, without waiting for the swap above.
        RosterSync.getInstance().syncPresences();

        // From here on, canRemoveContacts reports true.
        dataLoaded = true;

    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setUpdatesEnabled(boolean updateFlag) {
        this.updatesEnabled = updateFlag;
    }

    public boolean isUpdatesEnabled() {
        return this.updatesEnabled;
    }

    public NgnContact getCurrentContact() {
        return currentContact;
    }

    public void setCurrentContact(NgnContact currentContact) {
        this.currentContact = currentContact;
    }

    /**
     * Gives 0 when the stack is empty, so callers can't tell an empty stack from a saved position
     * 0.
     */
    public int popPosition() {
        if (positionStack != null & positionStack.size() > 0) {
            return positionStack.pop();
        }
        return 0;

    }

    public void pushPosition(int pos) {
        positionStack.add(pos);
    }

    public boolean isFiltering() {
        return filtering;
    }

    /**
     * Turning filtering off also clears filterText, so rows are bound with no query afterwards.
     */
    public void setFiltering(boolean filtering) {
        this.filtering = filtering;

        if (!filtering) {
            filterText = "";
        }
    }

    private ListChangeListener listChangeListener;
    private SortedListListener sortedListListener;

    public void setListChangeListener(ListChangeListener listChangeListener) {
        this.listChangeListener = listChangeListener;
    }

    public void setSortedListListener(SortedListListener listener) {
        this.sortedListListener = listener;
    }

    /**
     * Asks ContactLoader to sort the group holding this contact in the background. When that
     * finishes, both shown lists are taken from the loader and the view is refreshed.
     */
    public void loadContact(NgnContact contact) {
        ContactLoader.getInstance().sortContainingGroupAsync(contact, new ContactLoader.ContactLoadListener() {
            @Override
            public void onComplete() {
                ContactListAdapter.this.groupContacts = ContactLoader.getInstance().getGroups();
                ContactListAdapter.this.childContacts = ContactLoader.getInstance().getContactGroups();
                ContactListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    // Shows only the given group with its sorted members.
    public void addGroup(NgnContact group, List<NgnContact> members) {
        if (group == null)
            return;

        if (members == null)
            members = new ArrayList<NgnContact>();

        // Sorts the caller's list in place while holding its lock; if the sort throws, the trace
        // is printed and the members are shown in their current order.
        synchronized (members) {
            try {
                Collections.sort(members, ContactLoader.getSortComparator());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // These are the same list objects last passed to setData, so clearing them empties the
        // caller's lists as well.
        this.groupContacts.clear();
        this.childContacts.clear();
        this.groupContacts.add(group);
        this.childContacts.add(members);
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.getContact(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Tells the list whether to recycle a group-row or contact-row view. A bad index writes the
     * group's children to the log and falls back to contactType.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        try {
            NgnContact contact = this.childContacts.get(groupPosition).get(childPosition);
            return contact.isGroup() ? groupType : contactType;

        } catch (Exception ex) {
            logChildren(groupPosition, childPosition);
        }
        return contactType;

    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View childView,
                             ViewGroup parent) {

        // Type is worked out before the contact so a view can be inflated even when the contact
        // lookup gives null.
        int type = this.getChildType(groupPosition, childPosition);

        final NgnContact contact = this.getContact(groupPosition, childPosition);

        ContactItemViewHolder holder;

        // The list only hands back views of the same child type, so a recycled view's tag holds a
        // holder bound for that type.
        if (childView == null) {
            holder = new ContactItemViewHolder();
            if (type == contactType) {

                if (EsfpProject.useCmLayouts()) {
                    childView = inflater.inflate(R.layout.view_contact_info_cm, parent, false);

                } else {
                    childView = inflater.inflate(R.layout.view_contact_info, parent, false);

                }

                holder.bindContactViews(childView);
            } else {

                if (EsfpProject.useCmLayouts()) {
                    childView = inflater.inflate(R.layout.view_contact_group_cm, parent, false);

                } else {
                    childView = inflater.inflate(R.layout.view_contact_group, parent, false);
                }

                holder.bindGroupViews(childView);
            }

            childView.setTag(holder);
        } else {
            holder = (ContactItemViewHolder) childView.getTag();
        }

        // Bad positions give an unbound view instead of throwing.
        if (contact == null)
            return childView;

        if (type == groupType) { // Group Handling


            String count = "";


            // The count waits until the full member list is loaded. Example: getGroupUserCount 5
            // and ContactLoader.countGroups giving 2 need at least 7 entries; otherwise the row
            // shows the loading text and sets loading.
            if (fullGroups != null) {
                List<NgnContact> childList = fullGroups.get(contact.getUserId());
                int loadedGroups = ContactLoader.countGroups(childList);
                if (childList != null && childList.size() >= contact.getGroupUserCount() + loadedGroups) {
                    count = "" + (contact.getGroupUserCount() + contact.getSubgroupUserCount());
                    loading.set(false);
                } else {
                    count = activity.getString(R.string.text_loading);
                    loading.set(true);
                }
            } else {
                // Without the by-group map, the counts on the group contact are shown directly.
                count = "" + (contact.getGroupUserCount() + contact.getSubgroupUserCount());
            }

            holder.groupNameView.setText(contact.getDisplayName() + " (" + count + ")");

            if (!selectable) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);

                // A group's tick comes from checkedKeys, not from its members' state.
                if (checkedKeys.contains(contact.getUserId())) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

                // Set again on every bind so the listener always uses this row's contact. The
                // selection is applied even while loading; the toast only warns that members may
                // be missing.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CheckBox cb = (CheckBox) v;
                        final boolean selected = cb.isChecked();
                        selectGroup(contact, selected);

                        if (loading.get()) {
                            Toast.makeText(activity, R.string.string_contact_list_loading_please_wait, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

        } else { // Contact Handling
            // Must be set before setContact, which may use the query while binding.
            holder.filterQuery = filterText;
            holder.setContact(contact);
            holder.titleView.setText(contact.getTitle());
            if (!selectable) {
                holder.checkBox.setVisibility(View.GONE);

            } else {

                // Preselected users can't be unticked here.
                if (selectedUserIds.contains(contact.getUserId())) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setEnabled(false);
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setEnabled(true);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // Ticked only when the same user and group pair is in the selection maps.
                    if (containsContact(contact)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }


                // Comes after the branches above, so the signed-in user's row stays ticked and
                // disabled whatever else applied.
                if (contact.getUserId().equals(currentUserId)) {
                    holder.checkBox.setEnabled(false);
                    holder.checkBox.setChecked(true);

                }

            }
        }

        // Hides the bottom row on the last child of each group.
        holder.bottomRowView.setVisibility((childPosition == this.getChildrenCount(groupPosition) - 1) ? View.INVISIBLE : View.VISIBLE);


        return childView;
    }

    public boolean isSelected(String userId) {
        return this.selectedUserIds.contains(userId);

    }

    /**
     * Linear scan of every selected group. A match needs both user id and group id, so the same
     * user picked under another group doesn't count.
     */
    public boolean containsContact(NgnContact contact) {
        for (String key : groupedContacts.keySet()) {

            List<NgnContact> lst = groupedContacts.get(key);
            for (int i = 0; i < lst.size(); i++) {
                if (lst.get(i).getUserId().equals(contact.getUserId()) &&
                        lst.get(i).getGroupId().equals(contact.getGroupId())) {
                    return true;
                }
            }

        }
        return false;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void toggleSelectable() {
        this.setSelectable(!this.selectable);
    }

    /**
     * Any change of mode empties checkedKeys, groupedContacts and contactCount.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        this.clearSelection();
    }

    /**
     * Returns null for any bad group or child index.
     */
    public NgnContact getContact(int groupPosition, int childPosition) {
        try {
            return this.childContacts.get(groupPosition).get(childPosition);

        } catch (Exception ex) {
            return null;
        }
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            return this.childContacts.get(groupPosition).size();
        } catch (Exception ex) {

            return 0;
        }

    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.getGroupContact(groupPosition);
    }

    public NgnContact getGroupContact(int groupPosition) {
        try {
            return this.groupContacts.get(groupPosition);
        } catch (Exception ex) {

            return null;
        }

    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        try {
            return this.groupContacts.size();
        } catch (Exception ex) {
            return 0;
        }

    }

    /**
     * Headers show the group's label and a count; in emptyMode a bare FrameLayout keeps the group
     * row in place with no content.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (emptyMode) {
            if (convertView == null) {
                convertView = new FrameLayout(activity);
            }

            return convertView;
        }

        GroupHeaderHolder holder;

        if (convertView == null) {
            // Inflated with no parent, so the layout params are set by hand right after.
            convertView = inflater.inflate(this.headerLayout, null);

            convertView.setLayoutParams(sectionGapParams);

            holder = new GroupHeaderHolder();
            holder.headerTitleView = (TextView) convertView.findViewById(R.id.view_list_header_title);
            convertView.setTag(holder);
        } else {
            holder = (GroupHeaderHolder) convertView.getTag();
        }

        NgnContact group = this.getGroupContact(groupPosition);

        if (group == null) {
            return convertView;
        }

        // CUG groups show the user counts from the group contact; other groups show how many child
        // rows are loaded.
        String count = "" + (group.getType() == NgnContact.Type.Cug ? group.getGroupUserCount() + group.getSubgroupUserCount() : this.getChildrenCount(groupPosition));

        // Label form: a group name "Sales", a display name "East" and count 4 give "Sales > East
        // (4)"; if either name is empty, only the other is shown.
        if (TextUtils.isEmpty(group.getGroupName())) {
            holder.headerTitleView.setText(group.getDisplayName() + " (" + count + ")");
        } else {
            if (TextUtils.isEmpty(group.getDisplayName())) {
                holder.headerTitleView.setText(group.getGroupName() + " (" + count + ")");
            } else {
                holder.headerTitleView.setText(group.getGroupName() + " > " + group.getDisplayName() + " (" + count + ")");
            }

        }


        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    /**
     * Only NgnContact payloads count. While updates are off, a refresh still happens when the
     * changed contact has the same user id as the first group row.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data == null) {
            return;
        }

        if (data instanceof NgnContact) {
            final NgnContact ngnContact = (NgnContact) data;
            boolean refresh = isUpdatesEnabled();

            if (!isUpdatesEnabled()) {
                NgnContact c1 = (groupContacts != null) && groupContacts.size() > 0 ? groupContacts.get(0) : null;
                if (c1 != null) {
                    if (c1.getUserId().equals(ngnContact.getUserId()) || c1.getUserId().equals(ngnContact.getUserId())) {

                        refresh = true;
                    }
                }

            }

            if (refresh) {

                // Observers may be called off the UI thread, so the redraw is posted to it.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });

            }
        }
    }

    /**
     * Gathers every member under the group, nested ones included, and applies them as one batch.
     * Returns false when the group has no members to apply.
     */
    public boolean selectGroup(final NgnContact group, final boolean ticked) {

        pendingContacts = new LinkedList<>();

        selectRecursive(group, ticked);
        if (!pendingContacts.isEmpty()) {
            return applyFilter(pendingContacts, ticked);
        }

        return false;
    }

    /**
     * Depth first: each member, nested groups included, is queued before its own members. On a
     * deselect, propagateSelection also unticks the group and its parents.
     */
    private void selectRecursive(NgnContact group, boolean selected) {
        propagateSelection(group, selected);

        List<NgnContact> members = this.contactRepository.getGroupMembers(group);
        if (members != null) {
            for (NgnContact member : members) {
                pendingContacts.add(member);

                if (member.isGroup()) {
                    selectRecursive(member, selected);
                }
            }
        }

    }

    public interface ListChangeListener {
        public void onListChanged(List<NgnContact> list);
    }

    public interface SortedListListener {
        public void onSortedList(List<NgnContact> list);
    }

    /**
     * Unticking removes each item from the selection. Ticking skips items already selected, adds
     * plain contacts first and then groups, and marks each added group as checked. filterGroups
     * then collapses full groups before the listeners and linkedAdapter are told. Always returns
     * true.
     */
    public boolean applyFilter(final List<NgnContact> selectedList, final boolean isTicked) {

        final List<NgnContact> filteredList = new LinkedList<NgnContact>();
        final List<NgnContact> commandsList = new LinkedList<NgnContact>();

        for (NgnContact item : selectedList) {
            if (!isTicked || containsContact(item)) { // unselected, or already in the selection
                if (!isTicked) {
                    removeContactFromGroup(groupHeaders, groupedContacts, item);
                }
                continue;
            }

            if (item.isGroup()) {
                commandsList.add(item);
            } else {
                // Leaves out a contact already filed under its own user id, the key that
                // addContact uses for non-CUG entries.
                if (!isInGroup(groupedContacts, item)) {
                    filteredList.add(item);
                }

            }
        }


        if (isTicked) {
            for (NgnContact item : filteredList) {
                addContact(groupHeaders, groupedContacts, item);
            }

            for (NgnContact item : commandsList) {
                addContact(groupHeaders, groupedContacts, item);
                checkedKeys.add(item.getUserId());
            }
        }

        // Also copies any new keys it makes into the adapter's own maps; see pruneGroups.
        Map<String, List<NgnContact>> sortedGroups = filterGroups(groupHeaders, groupedContacts);

        if (listChangeListener != null) {
            // The change listener gets a deduplicated list from the full maps, and the sorted
            // listener gets the collapsed view below.
            List<NgnContact> builtList = buildContactList(groupHeaders, groupedContacts);
            listChangeListener.onListChanged(builtList);
        }

        if (sortedListListener != null) {
            List<NgnContact> sortedList = flattenAndSort(sortedGroups);
            sortedListListener.onSortedList(sortedList);
        }

        if (linkedAdapter != null) {
            linkedAdapter.notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Joins all lists in key order, then moves groups ahead of contacts. Collections.sort is
     * stable, so order inside each kind is kept. Example: [c1,g1,c2,g2] becomes [g1,g2,c1,c2].
     */
    public List<NgnContact> flattenAndSort(Map<String,List<NgnContact>> map) {

        List<NgnContact> flattedList = new ArrayList<NgnContact>();

        Set<String> keys = map.keySet();

        Iterator<String> iterator = keys.iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            flattedList.addAll(map.get(key));
        }

        Collections.sort(flattedList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareContacts((NgnContact) lhs, (NgnContact) rhs);
            }

            public int compareContacts(NgnContact c1, NgnContact c2) {
                if (c1.isGroup() && !c2.isGroup())
                    return -1;

                if (!c1.isGroup() && c2.isGroup())
                    return 1;

                return 0;
            }
        });

        return flattedList;

    }

    /**
     * Groups go through selectGroup so their members and parent ticks are cleared too.
     */
    public void deselectContact(NgnContact contact) {
        if(!contact.isGroup()) {
            selectContact(contact, false);
        }else {
            selectGroup(contact,false);
        }
    }

    /**
     * Deselecting a Norlevan contact also drops the entry keyed by its key. Listeners are notified
     * afterwards in both cases.
     */
    public void selectContact(NgnContact contact, boolean selected) {

        // Adds only when the same user and group pair isn't selected yet.
        if (selected) {
            if (!containsContact(contact)) {
                addContact(groupHeaders, groupedContacts, contact);

            }
        } else {
            removeContactFromGroup(groupHeaders, groupedContacts, contact);
            // Norlevan contacts also have any entry under their own key dropped from both maps.
            if(contact.getType() == NgnContact.Type.Norlevan){
                groupHeaders.remove(contact.getKey());
                groupedContacts.remove(contact.getKey());
                contactCount--;

            }
        }

        Map<String, List<NgnContact>> sortedGroups = filterGroups(groupHeaders, groupedContacts);

        if (listChangeListener != null) {
            List<NgnContact> list = buildContactList(groupHeaders, groupedContacts);
            listChangeListener.onListChanged(list);
        }

        if (sortedListListener != null) {
            List<NgnContact> sortedList = flattenAndSort(sortedGroups);
            sortedListListener.onSortedList(sortedList);
        }

        if (linkedAdapter != null) {
            linkedAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Acts only on a deselect: if the contact is a group its tick is cleared, then the walk goes
     * up through getGroupId. Example: a contact in group B under A unticks B, then A, and stops at
     * A's group id "0" or at an id missing from allContacts.
     */
    public void propagateSelection(NgnContact contact, boolean selected) {
        if (contact != null) {
            if (!selected && contact.isGroup()) {
                this.setChecked(contact.getUserId(), selected);

            }
            if (!selected && !TextUtils.isEmpty(contact.getGroupId()) && !"0".equals(contact.getGroupId())) {
                propagateSelection(getContactById(contact.getGroupId()), false);
            }
        }
    }

    /**
     * Looks up the contact service's by-id map taken in initialize.
     */
    private NgnContact getContactById(String contactId) {

        return this.allContacts.get(contactId);

    }

    /**
     * Runs pruneGroups again until the key set and every list size stop changing. Each pass can
     * fold a full subgroup into its parent, which may make the parent full. Example: once B under
     * A is full, pass one puts B in A's list; if A is now full, pass two folds A.
     */
    private Map<String, List<NgnContact>> filterGroups(Map<String, NgnContact> groupHeaders, Map<String, List<NgnContact>> groupedContacts) {
        if (groupedContacts == null)
            return null;

        Map<String, List<NgnContact>> sortedGroups = pruneGroups(groupHeaders, groupedContacts);
        do {
            // sameSizes returns true when either map is empty, which also ends the loop.
            if (!sameSizes(sortedGroups, groupedContacts)) {
                groupedContacts = copyGroups(sortedGroups);
                sortedGroups = pruneGroups(groupHeaders, groupedContacts);
            }
        }
        while (!sameSizes(sortedGroups, groupedContacts));

        return sortedGroups;
    }

    /**
     * Works on a shallow copy. Each non-root group whose selected list is as long as its full list
     * is replaced by a single entry for the group itself in its parent, after its subgroup entries
     * are removed. Keys new to the copy are then written into the adapter's own maps.
     */
    private Map<String, List<NgnContact>> pruneGroups(Map<String, NgnContact> groupHeaders, Map<String, List<NgnContact>> groupedContacts) {
        Map<String, List<NgnContact>> clonedMap = copyGroups(groupedContacts);
        List<NgnContact> fullGroups = new LinkedList<NgnContact>();
        for (Map.Entry<String, List<NgnContact>> entry : groupedContacts.entrySet()) {
            if(this.fullGroups != null && entry.getValue()!= null && this.fullGroups.get(entry.getKey())!= null && entry.getValue().size() == this.fullGroups.get(entry.getKey()).size() && !groupHeaders.get(entry.getKey()).isGroupRoot()) {
                fullGroups.add(groupHeaders.get(entry.getKey()));

            }
        }


        // Walks the full groups from last to first.
        for (int i = fullGroups.size() - 1; i >= 0; i--) {
            removeSubgroups(groupHeaders, clonedMap, fullGroups.get(i));
            if (clonedMap.containsKey(fullGroups.get(i).getUserId())) {
                clonedMap.remove(fullGroups.get(i).getUserId());
                addContact(groupHeaders, clonedMap, fullGroups.get(i));
            }
        }

        // Falls back to the input map when the copy ends up empty.
        if (clonedMap != null && !clonedMap.isEmpty()) {
            for (String key : clonedMap.keySet()) {
                if (!this.groupedContacts.containsKey(key)) {
                    this.groupHeaders.put(key, groupHeaders.get(key));
                    this.groupedContacts.put(key, clonedMap.get(key));
                }
            }

            return clonedMap;

        } else
            return groupedContacts;
    }

    /**
     * Removes the entries of every nested subgroup from clonedMap, deepest first. A subgroup's
     * header is dropped only when the adapter's own groupedContacts has no entry for it.
     */
    private void removeSubgroups(Map<String, NgnContact> groupHeaders, Map<String, List<NgnContact>> clonedMap, NgnContact contact) {
        if (clonedMap == null || contact == null)
            return;

        List<NgnContact> list = clonedMap.get(contact.getUserId());
        if (list == null)
            return;

        for (NgnContact item : list) {
            if (item.isGroup()) {
                removeSubgroups(groupHeaders, clonedMap, item);
                if (!this.groupedContacts.containsKey(item.getUserId()))
                    groupHeaders.remove(item.getUserId());
                clonedMap.remove(item.getUserId());
            }
        }

    }


    /**
     * Shallow: a new LinkedHashMap in the same key order, holding the same list objects. Changes
     * to a list show up in both maps.
     */
    private Map<String, List<NgnContact>> copyGroups(Map<String, List<NgnContact>> groupedContacts) {
        if (groupedContacts == null)
            return null;

        Map<String, List<NgnContact>> clonedGroups = new LinkedHashMap<String, List<NgnContact>>();

        for (String key : groupedContacts.keySet()) {
            clonedGroups.put(key, groupedContacts.get(key));
        }

        return clonedGroups;
    }

    /**
     * True when both maps have equal keys and equal list sizes per key; null or empty on either
     * side also gives true. Example: {A:3,B:1} against {A:3} is false on map size alone.
     */
    private boolean sameSizes(Map<String, List<NgnContact>> map1, Map<String, List<NgnContact>> map2) {

        if (map1 == null || map2 == null || map1.size() == 0 || map2.size() == 0)
            return true;

        if (map1.size() != map2.size())
            return false;

        Map<String, Object> clonedMap = new HashMap<String, Object>();

        for (String key : map1.keySet()) {
            clonedMap.put(key, String.valueOf(map1.get(key).size()));
        }
        Map<String, Object> clonedMap2 = new HashMap<String, Object>();

        for (String key : map2.keySet()) {
            clonedMap2.put(key, String.valueOf(map2.get(key).size()));
        }


        if (!clonedMap.equals(clonedMap2)) {
            return false;
        }

        return true;
    }

    /**
     * Same as isDataLoaded: true after the first setData.
     */
    public boolean canRemoveContacts() {
        return dataLoaded;
    }

    // Drops a removed contact from the shown rows and from the selection.
    public void removeContact(NgnContact contact) {
        // Takes the user out of every shown child list by user id, then out of the selection if
        // picked.
        for (List<NgnContact> list : childContacts)
            removeContact(list, contact);
        if (containsContact(contact))
            deselectContact(contact);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first row with the matching user id in this list.
     */
    private void removeContact(List<NgnContact> listContact, NgnContact contact) {
        if (contact == null || listContact == null)
            return;

        for (int i = 0; i < listContact.size(); i++) {

            if (contact.getUserId().equals(listContact.get(i).getUserId())) {
                listContact.remove(i);
                return;
            }
        }
    }


    /**
     * For non-CUG contacts: appends to the entry whose header has the contact's user id. CUG
     * contacts always give false.
     */
    private boolean addToExistingGroup(Map<String, NgnContact> groupHeaders, Map<String, List<NgnContact>> groupedContacts, NgnContact contact) {

        if(contact.getType() == NgnContact.Type.Cug)
            return false;

        for(String key: groupedContacts.keySet()){
            if(groupHeaders.get(key).getUserId().equals(contact.getUserId())){
                groupedContacts.get(key).add(contact);
                return true;
            }
        }


        return false;
    }

    /**
     * Two paths. Non-CUG items join the entry whose header has their own user id, or start one
     * with a new Phone-type header built from their group name; each adds 1 to contactCount. CUG
     * items go under their parent group from allContacts. Nothing is added when that parent isn't
     * known.
     */
    private void addContact(Map<String, NgnContact> heders, Map<String, List<NgnContact>> groups, NgnContact item) {

        if (groups == null || item == null)
            return;

        if(item.getType() != NgnContact.Type.Cug){ // phone contact group
            if(addToExistingGroup(heders,groups,item)){
                contactCount++;
                return;
            }

            NgnContact newGroup = new NgnContact(item.getUserId(),
                    item.getGroupName(), item.getGroupName(), NgnContact.Type.Phone);

            List<NgnContact> contacts = new LinkedList<NgnContact>();
            contacts.add(item);

            heders.put(newGroup.getUserId(), newGroup);
            groups.put(newGroup.getUserId(), contacts);
            contactCount++;
            return;
        }

        // Real Cug
        NgnContact group = getContactById(item.getGroupId());


        for (String key : groups.keySet()) {
            // Entries are matched by header user id, not by map key.
            if (group!=null&& heders.get(key).getUserId().equals(group.getUserId())) {
                List<NgnContact> list = groups.get(key);

                for (int i = 0; i < list.size(); i++) {
                    // A user already under this parent is not added again and not counted.
                    if (list.get(i).getUserId().equals(item.getUserId()))
                        return;
                }
                list.add(item);
                if (!item.isGroup()) {
                    contactCount++;

                }


                if (groups.get(group.getUserId()) == null)
                    Crashlytics.log("map.get(fatherGroup) is null with fatherGroup is " + group.getUserId() + "map is: " + describeGroups(heders, groups));
                if (this.fullGroups.get(group.getUserId()) == null)
                    Crashlytics.log("cugMap.get(fatherGroup) is null with fatherGroup is " + group.getUserId() + "map is: " + describeGroups(this.groupHeaders, this.fullGroups));

                // Example: if the parent's full list has 3 members and the selection already holds
                // 2, adding the third makes the sizes equal and the parent becomes checked.
                if (this.fullGroups.get(group.getUserId()) != null && groups.get(group.getUserId()).size() == this.fullGroups.get(group.getUserId()).size())
                    checkedKeys.add(item.getGroupId());


                return;
            }
        }
        // The parent has no entry yet, so a new one is started with this item as its only member.
        if (group != null) {
            List<NgnContact> list = new LinkedList<NgnContact>();
            list.add(item);
            if (!item.isGroup()) {
                contactCount++;
            }


            heders.put(group.getUserId(), group);
            groups.put(group.getUserId(), list);


            if (this.fullGroups.get(group.getUserId()) != null && groups.get(group.getUserId()).size() == this.fullGroups.get(group.getUserId()).size())
                checkedKeys.add(item.getGroupId());
        }



    }

    /**
     * Finds the entry keyed by the item's group id. If that group was fully selected, the group is
     * first removed from its own parent, so a partial group no longer counts there as whole. The
     * group is then unticked once partial and dropped when empty.
     */
    private void removeContactFromGroup(Map<String, NgnContact> groupHeaders, Map<String, List<NgnContact>> groupedContacts, NgnContact item) {

        if (groupedContacts == null)
            return;

        for (String key : groupedContacts.keySet()) {
            if (key.equals(item.getGroupId())) {

                if (this.fullGroups != null && groupedContacts.get(key)!=null && this.fullGroups.get(key)!= null && groupedContacts.get(key).size() == this.fullGroups.get(key).size() )
                    removeContactFromGroup(groupHeaders, groupedContacts, groupHeaders.get(key));

                removeContact(groupedContacts.get(key), item);
                if (!item.isGroup())
                    contactCount--;

                NgnContact cug = getContactById(item.getGroupId());
                if (cug != null && this.fullGroups.get(cug.getUserId()) != null && groupedContacts.get(cug.getUserId()).size() < this.fullGroups.get(cug.getUserId()).size()) {
                    checkedKeys.remove(cug.getUserId());
                }


                if (groupedContacts.get(key).size() == 0) {
                    groupHeaders.remove(key);
                    groupedContacts.remove(key);
                }
                // Returns right after the map may have changed, so the key iteration is not
                // continued.
                return;
            }

        }

    }


    /**
     * Checks the entry keyed by the contact's own user id for that same user id; false when there
     * is no such entry or it is empty.
     */
    private boolean isInGroup(Map<String, List<NgnContact>> map, NgnContact contact) {
        NgnContact known = getContactById(contact.getUserId());

        if (known != null && map.get(known.getUserId()) != null && !map.get(known.getUserId()).isEmpty()) {

            for (NgnContact c : map.get(known.getUserId())) {
                if (c.getUserId().equals(contact.getUserId()))
                    return true;

            }
            return false;
        } else {
            return false;
        }
    }

    public Map<String, List<NgnContact>> getGroupedContacts() {
        return this.groupedContacts;
    }

    public Map<String, NgnContact> getGroupHeaders() {
        return this.groupHeaders;
    }

    /**
     * Selected total minus the duplicates found by the latest buildContactList call. Example: 5
     * selected with 1 duplicate gives 4; an empty selection first sets contactCount to 0.
     */
    public int getUniqueCount(){
        if(groupedContacts == null || groupedContacts.isEmpty())
            contactCount = 0;
        return contactCount - duplicateCount;
    }


    public void setChecked(String key, boolean checked) {

        if (checked)
            checkedKeys.add(key);
        else if (checkedKeys.contains(key)) {
            checkedKeys.remove(key);
        }

    }

    /**
     * groupHeaders and selectedUserIds are not touched here.
     */
    public void clearSelection() {
        this.checkedKeys.clear();
        this.contactCount = 0;
        groupedContacts.clear();
    }

    /**
     * Redraws the linked adapter right away so it matches the current selection.
     */
    public void setLinkedAdapter(BaseAdapter linkedAdapter) {
        this.linkedAdapter = linkedAdapter;
        linkedAdapter.notifyDataSetChanged();
    }

    /**
     * Builds text for the Crashlytics log: one GROUP line per key, with its members indented under
     * it.
     */
    public static  String describeGroups(Map<String, NgnContact> heders, Map<String, List<NgnContact>> groups){
        if(groups == null){
            return "MAP null roi!";
        }

        if(groups.isEmpty()){
            return "MAP empty roi!";
        }

        String desc = "";

        for(Map.Entry<String,List<NgnContact>> item : groups.entrySet()){
            desc += "\nGROUP: " + describeContact(heders.get(item.getKey()));
            desc += describeContacts(item.getValue());
        }

        return desc;


    }

    public static  String describeContacts(List<NgnContact> contacts){
        String desc = "";
        for(NgnContact item : contacts){
            desc = desc + "\n   >> Contact: " + describeContact(item);
        }

        return desc;
    }

    /**
     * Prefixes c_ for contacts and g_ for groups, followed by user id, display name and group id.
     */
    private static  String describeContact(NgnContact item){
        if(item == null)
            return "a group no contact(s)";
        if(!item.isGroup())
            return "c_" + item.getUserId() + "_" + item.getDisplayName() + "_(" + item.getGroupId() + ")";
        else
            return "g_" + item.getUserId() + "_" + item.getDisplayName() + "_____(" + item.getGroupId() + ")";
    }

    /**
     * Writes the children of the group at a failing position to Crashlytics. Exceptions while
     * building the message are ignored, so whatever was built is still logged.
     */
    private void logChildren(int groupPosition, int childPosition) {

        StringBuilder logMessage = new StringBuilder("");
        try {
            String message = "groupPosition = " + groupPosition + ", childPosition = " + childPosition;

            logMessage.append(message);
            logMessage.append("\n ");

            message = "";
            List<NgnContact> childList = this.childContacts.get(groupPosition);

            if (childList != null) {
                for (int i = 0; i < childList.size(); i++) {
                    NgnContact child = childList.get(i);
                    if (child != null) {

                        message = message + "\n " + describeContact(child);

                        logMessage.append(message);

                    } else {
                        logMessage.append(" \n get(childPosition) " + i + " is null");
                    }
                }
            } else {
                logMessage.append(" \n get(groupPosition) is null");
            }
        } catch (Exception e) {

        }
        Crashlytics.log(logMessage.toString());
    }

}
