/*
 * Builds and caches a grouped, text-filtered view of the contact directory for lists that show
 * group rows with their members. A filter run reads contacts and group maps from the contact
 * service, or from its own last result when asked to narrow it. It then produces two parallel
 * lists: group contacts in groups and their member lists in contactGroups. Each run also stores
 * the group-to-members and id-to-contact maps that the lookup methods read later. Background
 * wrappers run filtering and per-group sorting off the caller's thread and notify a listener when
 * done, and reset discards the whole shared instance.
 */
package com.pelnerio.norlevan.contacts;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.util.AsyncTaskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.DebugLog;

public class ContactLoader {
    /**
     * Flat list of every contact in the last filtered result; a cached run (start true) groups
     * this list again instead of asking the service.
     */
    private List<NgnContact> filteredContacts;
    private List<NgnContact> filteredGroups;
    /**
     * Group user id to member list, and user id to contact, as stored by the last filter run;
     * getGroupMembers and getContactById read these.
     */
    private Map<String, List<NgnContact>> contactsByGroup;
    private Map<String, NgnContact> contactsById;
    private ContactService contactService;
    
    /**
     * Kept parallel to groups: entry i of groups is the group contact whose members are list i
     * here.
     */
    private List<List<NgnContact>> contactGroups;
    private List<NgnContact> groups;
    private boolean initialized = false;
    
    private static ContactLoader instance;

    private ContactLoader() {
        filteredContacts = new ArrayList<NgnContact>();
        filteredGroups = new ArrayList<NgnContact>();
        contactsByGroup = new HashMap<String, List<NgnContact>>();
        contactsById = new HashMap<String, NgnContact>();

        contactService = AppEngine.getInstance().getContactService();
        contactGroups = new ArrayList<List<NgnContact>>();
        groups = new ArrayList<NgnContact>();
    }

    /**
     * Lazily creates the one shared loader; after reset clears the static field, the next call
     * builds a fresh instance with empty lists.
     */
    public static ContactLoader getInstance() {
        if (instance == null) {
            instance = new ContactLoader();
        }
        return instance;
    }

    /**
     * Every list and map is nulled, so getters on this old instance return null and the lookup
     * methods cannot be used until a filter run stores new maps.
     */
    public void reset() {
        synchronized (this) {
            groups = null;
            contactGroups = null;
            initialized = false;
            filteredContacts = null;
            filteredGroups = null;
            contactsByGroup = null;
            contactsById = null;
            instance = null;
        }
    }

    public List<NgnContact> getGroups() {
        return groups;
    }

    public List<List<NgnContact>> getContactGroups() {
        return contactGroups;
    }

    /**
     * Rebuilds groups and contactGroups for the given text. When start is false it starts over
     * from service data, and when true it narrows the previous run's result. selfContact, when
     * given, limits the source to that contact's groups with no separate personal list.
     */
    @SuppressLint("DefaultLocale")
    public void filterContacts(CharSequence text, boolean start, NgnContact selfContact) {
        synchronized (this) {
            List<NgnContact> inputContactList;
            Map<String, List<NgnContact>> dbmap;

            // A fresh run drops the previous filtered lists, so the findGroupContact lookups below
            // search an empty list.
            if (!start) {
                filteredContacts = new ArrayList<NgnContact>();
                filteredGroups = new ArrayList<NgnContact>();
                if (selfContact != null) {
                    inputContactList = new ArrayList<NgnContact>();
                    dbmap = contactService.getContactGroups(selfContact);
                } else {
                    inputContactList = contactService.getCugContacts().getItems();
                    dbmap = contactService.getContactsByGroup();
                }
            } else {
                // Cached run: reuse the last result, so typing more characters filters the
                // previous matches rather than the full directory.
                inputContactList = filteredContacts;
                dbmap = contactsByGroup;
            }
            Map<String, NgnContact> dbGroupmap = contactService.getContactsById();

            List<List<NgnContact>> personalBuffList = null;
            synchronized (inputContactList) {
                personalBuffList = ContactGroupManager.groupContacts(inputContactList, text);
            }
            Map<String, List<NgnContact>> CUGContactsBuffMaps = null;
            synchronized (dbmap) {
                CUGContactsBuffMaps = ContactGroupManager.filterGroupedContacts(dbmap, text);
            }

            List<NgnContact> personalGroupBuffList = new ArrayList<NgnContact>();
            // Each list from groupContacts must hold at least one contact, because its first
            // element is the key used to find the matching group contact; personalGroupBuffList
            // ends up index-aligned with personalBuffList.
            for (int i = 0, len = personalBuffList.size(); i < len; i++) {
                List<NgnContact> tempContactBuffList = personalBuffList.get(i);
                NgnContact group = tempContactBuffList.get(0);
                NgnContact tempBuffGroup = ContactGroupManager.findGroupContact(group, filteredGroups);
                personalGroupBuffList.add(tempBuffGroup);
            }

            DebugLog.logContact("ContactLoader personalGroupBuffList size = " + personalGroupBuffList.size() + " personalContactBuffList = " + personalBuffList.size() + " filterText = " + text);

            List<NgnContact> listRootCUG = new ArrayList<NgnContact>();
            NgnContact rootGroup = null;

            if (TextUtils.isEmpty(text)) {
                // no filter: put the first root group on top
                Set<String> keys = dbmap.keySet();
                // The first key, in the map's own iteration order, whose contact is a root group
                // wins; later roots are ignored. With empty text nothing is written back to
                // filteredContacts or filteredGroups, so they keep what the branch above left.
                for (String groupKey : keys) {
                    NgnContact group = dbGroupmap.get(groupKey);
                    if (group != null && group.isGroupRoot()) {
                        listRootCUG = dbmap.get(group.getUserId());
                        rootGroup = (group);
                        DebugLog.logContact("ContactLoader ROOT group = " + groupKey + " listRootCUG " + listRootCUG.size());
                        break;
                    }
                }
            } else {
                filteredGroups = new ArrayList<NgnContact>();
                if (!start) {
                    // Each entry is inserted at index 0 in both lists, which keeps them parallel
                    // but puts the map's entries on top in reverse iteration order. For entries A
                    // then B, both lists start B, A, followed by the personal groups.
                    for (Map.Entry<String, List<NgnContact>> ce : CUGContactsBuffMaps.entrySet()) {
                        DebugLog.logContact("ContactLoader CUGContactsBuffMaps key = " + ce.getKey());
                        personalGroupBuffList.add(0, dbGroupmap.get(ce.getKey()));
                        personalBuffList.add(0, ce.getValue());
                    }
                    // collectGroups reads the contactsById field, so it is set to this run's map
                    // first.
                    contactsById = dbGroupmap;
                    filteredGroups = collectGroups(dbmap);
                } else {
                    // Cached run: filteredGroups becomes the same list object that is later
                    // published as groups, so adding the root group there also changes
                    // filteredGroups.
                    filteredGroups = personalGroupBuffList;
                }
                // In a cached run filteredContacts is the list that was just grouped, so it is
                // emptied and refilled with the flattened matches for the next narrowing.
                filteredContacts.clear();
                for (List<NgnContact> c : personalBuffList) {
                    filteredContacts.addAll(c);
                }
            }

            // Re-entering the monitor already held by the outer block; the publish step below
            // swaps in the new lists as one unit.
            synchronized (this) {
                if (!initialized) {
                    contactGroups = new ArrayList<List<NgnContact>>();
                    groups = new ArrayList<NgnContact>();
                } else {
                    contactGroups.clear();
                    groups.clear();
                }
                // The freshly built lists replace the old fields, so callers that kept a list from
                // an earlier getGroups call do not see this run's result in it.
                contactGroups = personalBuffList;
                groups = personalGroupBuffList;
                // Inserting the root at index 0 in both lists keeps groups and contactGroups
                // aligned with the root row first.
                if (rootGroup != null) {
                    groups.add(0, rootGroup);
                    contactGroups.add(0, listRootCUG);
                }

                DebugLog.logContact("ContactLoader contacts = " + contactGroups.size() + " groups = " + groups.size() + " dbmap = " + dbmap.size() + " dbGroupmap = " + dbGroupmap.size());

                for (int i = 0; i < groups.size(); i++) {
                    DebugLog.logContact("ContactLoader group = " + groups.get(i).getUserId());
                }
                for (List<NgnContact> contactss : contactGroups) {
                    DebugLog.logContact("ContactLoader contact = " + (contactss.isEmpty() ? -1 : contactss.get(0).getGroupId()));
                }

                // Saved so a following cached run and the lookup methods use this run's maps.
                contactsByGroup = dbmap;
                contactsById = dbGroupmap;
            }

        }

    }

    /**
     * Same flow as filterContacts, but it always reads the groups of selfContact. With empty text
     * it takes the very first group key as the top group without checking that it is a root.
     */
    public void filterContactsSimple(CharSequence text, boolean start, NgnContact selfContact) {
        synchronized (this) {
            List<NgnContact> inputContactList;
            Map<String, List<NgnContact>> dbmap;

            if (!start) {
                filteredContacts = new ArrayList<NgnContact>();
                filteredGroups = new ArrayList<NgnContact>();
                inputContactList = new ArrayList<NgnContact>();
                dbmap = contactService.getContactGroups(selfContact);
            } else {
                inputContactList = filteredContacts;
                dbmap = contactsByGroup;
            }
            Map<String, NgnContact> dbGroupmap = contactService.getContactsById();

            List<List<NgnContact>> personalBuffList = null;
            synchronized (inputContactList) {
                personalBuffList = ContactGroupManager.groupContacts(inputContactList, text);
            }
            Map<String, List<NgnContact>> CUGContactsBuffMaps = null;
            synchronized (dbmap) {
                CUGContactsBuffMaps = ContactGroupManager.filterGroupedContacts(dbmap, text);
            }

            List<NgnContact> personalGroupBuffList = new ArrayList<NgnContact>();
            for (int i = 0, len = personalBuffList.size(); i < len; i++) {
                List<NgnContact> tempContactBuffList = personalBuffList.get(i);
                NgnContact group = tempContactBuffList.get(0);
                NgnContact tempBuffGroup = ContactGroupManager.findGroupContact(group, filteredGroups);
                personalGroupBuffList.add(tempBuffGroup);
            }

            List<NgnContact> listRootCUG = new ArrayList<NgnContact>();
            NgnContact rootGroup = null;

            if (text != null && !text.toString().isEmpty()) {
                filteredGroups = new ArrayList<NgnContact>();
                if (!start) {
                    for (Map.Entry<String, List<NgnContact>> ce : CUGContactsBuffMaps.entrySet()) {
                        personalGroupBuffList.add(0, dbGroupmap.get(ce.getKey()));
                        personalBuffList.add(0, ce.getValue());
                    }
                    contactsById = dbGroupmap;
                    filteredGroups = collectGroups(dbmap);
                } else {
                    filteredGroups = personalGroupBuffList;
                }
                filteredContacts.clear();
                for (List<NgnContact> c : personalBuffList) {
                    filteredContacts.addAll(c);
                }
            } else {
                // no filter: only the first group key is looked at
                Set<String> keys = dbmap.keySet();
                // The loop breaks after its first pass whether or not the key had a contact in
                // dbGroupmap, so at most one key is examined.
                for (String groupKey : keys) {
                    NgnContact group = dbGroupmap.get(groupKey);
                    if (group != null) {
                        listRootCUG = dbmap.get(group.getUserId());
                        rootGroup = (group);
                    }
                    break;
                }
            }

            synchronized (this) {
                if (!initialized) {
                    contactGroups = new ArrayList<List<NgnContact>>();
                    groups = new ArrayList<NgnContact>();
                } else {
                    contactGroups.clear();
                    groups.clear();
                }
                contactGroups = personalBuffList;
                groups = personalGroupBuffList;
                if (rootGroup != null) {
                    groups.add(0, rootGroup);
                    contactGroups.add(0, listRootCUG);
                }

                DebugLog.logContact("ContactLoader contacts = " + contactGroups.size() + " groups = " + groups.size() + " dbmap = " + dbmap.size() + " dbGroupmap = " + dbGroupmap.size());
                contactsByGroup = dbmap;
                contactsById = dbGroupmap;
            }

        }

    }

    /**
     * Looks up the member list by the group's user id in the map from the last run; an unknown id
     * gives null.
     */
    public List<NgnContact> getGroupMembers(NgnContact contact) {
        return contactsByGroup.get(contact.getUserId());
    }

    public NgnContact getContactById(String userId) {
        return contactsById.get(userId);
    }

    /**
     * Maps every group key to its contact through the contactsById field, so that field must
     * already hold the current id map; a key with no contact adds a null entry.
     */
    private List<NgnContact> collectGroups(Map<String, List<NgnContact>> contactByGroupMap) {
        List<NgnContact> groups = new ArrayList<NgnContact>();
        Set<String> keys = contactByGroupMap.keySet();
        for (String groupUserId : keys) {
            groups.add(contactsById.get(groupUserId));
        }
        return groups;
    }

    /**
     * Unselects every contact in every group list of the given map; the parameter hides the field
     * of the same name.
     */
    public void clearSelection(Map<String, List<NgnContact>> contactsByGroup) {
        Set<String> keys = contactsByGroup.keySet();
        for (String group : keys) {
            List<NgnContact> contacts = contactsByGroup.get(group);
            for (NgnContact contact : contacts) {
                contact.setSelected(false);
            }
        }
    }

    /**
     * Callback invoked after a background job has finished.
     */
    public static interface ContactLoadListener {

        public void onComplete();

    }

    /**
     * The method lock only covers submitting the task; the filtering itself runs later on the
     * AsyncTask worker, where filterContacts and filterContactsSimple take the lock themselves.
     */
    public synchronized void filterContactsInBackground(final String filter, final boolean cached, final ContactLoadListener listener, final NgnContact selfContact) {
        AsyncTaskUtil.executeParallel(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // A self-contact is honoured only with a non-empty filter; otherwise the
                // unrestricted directory is filtered and selfContact is dropped.
                if (selfContact != null && !TextUtils.isEmpty(filter)) {
                    filterContactsSimple(filter, cached, selfContact);
                } else {
                    filterContacts(filter, cached, null);
                }
                return null;
            }

            // AsyncTask calls this on the main thread, so the listener runs there and must not be
            // null.
            @Override
            protected void onPostExecute(Void result) {
                finish(result);
            }

            protected void finish(Void result) {
                super.onPostExecute(result);
                listener.onComplete();
            }

        }, new Void[0]);

    }

    /**
     * Uses the serial executor, so queued sorts run one after another rather than overlapping.
     */
    public synchronized void sortContainingGroupAsync(final NgnContact contact, final ContactLoadListener listener) {
        AsyncTaskUtil.executeSerial(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                sortContainingGroup(contact);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                finish(result);
            }

            protected void finish(Void result) {
                super.onPostExecute(result);
                listener.onComplete();
            }

        }, new Void[0]);

    }
    
    /**
     * Holds the loader lock and each list's own lock while sorting, so a sort does not overlap a
     * filter run or another thread that locks the same list.
     */
    private void sortContainingGroup(NgnContact contact) {
        synchronized (this) {
            if(contactGroups == null) {
                return;
            }
            // Only the first list that contains the contact (by equals) is sorted; a contact
            // appearing in several groups leaves the others untouched.
            for(List<NgnContact> group : contactGroups) {
                synchronized(group) {
                    if(group.contains(contact)) {
                        // Any exception thrown by the sort is discarded, and the list keeps
                        // whatever order it has at that point.
                        try {
                            Collections.sort(group, getSortComparator());
                        }catch(Exception ex) {
                            
                        }
                        break;
                    }
                }
            }
        }
    }

    // higher priority first
    private static Comparator<NgnContact> priorityComparator = new Comparator<NgnContact>() {

        // Subtracting the first contact's priority from the second's orders higher values first:
        // priorities 5 and 3 give compare(3, 5) = 5 - 3 = 2, so the 5 sorts ahead.
        public int compare(NgnContact c1, NgnContact c2) {
            return c2.getPriority() - c1.getPriority();
        }

    };

    // group rows first, then online contacts; the sort is stable, so the rest keep their order
    private static Comparator<NgnContact> presenceComparator = new Comparator<NgnContact>() {

        public int compare(NgnContact c1, NgnContact c2) {
            return presenceRank(c2) - presenceRank(c1);
        }

        // Rank 2 for a group, 1 for an online contact, 0 otherwise; comparing the second rank
        // minus the first places higher ranks first.
        private int presenceRank(NgnContact c) {
            return c.isGroup() ? 2 : c.getPresence() == NgnPresenceStatus.Online ? 1 : 0;
        }

    };

    /**
     * Chosen on every call from the project setting, so a change to that setting applies to the
     * next sort.
     */
    public static Comparator<NgnContact> getSortComparator() {
        if (EsfpProject.usePrioritySort()) {
            return priorityComparator;
        } else {
            return presenceComparator;
        }
    }

    /**
     * A null list counts as zero; the list's own lock is held while counting so the loop does not
     * overlap other code that locks the same list.
     */
    public static int countGroups(List<NgnContact> contacts) {
        if (contacts == null) {
            return 0;
        }
        int count = 0;
        synchronized (contacts) {
            for (NgnContact contact : contacts) {
                if (contact.isGroup()) {
                    count++;
                }
            }
        }
        return count;
    }

}
