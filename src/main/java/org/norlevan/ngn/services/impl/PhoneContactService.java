/*
 * Keeps the app's contact data in memory: device phone-book entries bucketed by first letter, CUG
 * contacts grouped by group id, a flat CUG list, a pending list, and a key index used for lookups.
 * loadContacts first fills these from the local database, then starts a background thread that
 * downloads group data or personal contacts, swaps the group maps under a lock on cugMap, writes
 * them back to the database and calls the load callback. start may register a content observer on
 * its own looper thread; its changes are debounced by 500 ms and handled by onPhoneContactsChanged
 * and the two AsyncTasks, which ask the server for user ids in pages of 50 numbers. Observers hear
 * about changes through ObservableList notifications, and stop unregisters the observer, quits the
 * looper and clears the CUG data and the key index.
 */
package org.norlevan.ngn.services.impl;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.doubango.tinyWRAP.SipUri;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.wifi.NgnProject;
import org.norlevan.wifi.NgnProjectChecks;
import org.norlevan.ngn.db.NgnDatabase;
import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnPhoneNumber;
import org.norlevan.ngn.services.ConfigService;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.ManagedService;
import org.norlevan.ngn.services.impl.contacts.ContactGroupParser;
import org.norlevan.ngn.services.impl.contacts.ContactTreeParser;
import org.norlevan.ngn.services.impl.contacts.RemoteContactRunner;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.ObservableList;
import org.norlevan.ngn.utils.ResultHandler;
import org.norlevan.ngn.utils.StringUtils2;
import org.norlevan.ngn.utils.IdentityUtils;

public class PhoneContactService implements ManagedService, ContactService{

    private static final String TAG = PhoneContactService.class.getCanonicalName();
    /**
     * Own contact; set from the database row matching the IMPI or from a downloaded parser result,
     * and may stay null.
     */
    private NgnContact myContact;
    /**
     * Device phone-book contacts, rebuilt by rebuildPersonalList and changed one at a time by
     * PhoneLookupTask and removePersonalContact.
     */
    protected ObservableList<NgnContact> personalList = new ObservableList<NgnContact>(false);
    /**
     * Flat contact list shown to observers; the methods below synchronize on
     * cugList.getReadOnlyItems() while they read or change it.
     */
    protected ObservableList<NgnContact> cugList = new ObservableList<NgnContact>(true);
    /**
     * Contacts added locally on top of the downloaded data; filled by syncFavorites,
     * addPendingContact and moveToPending, and emptied key by key by removeFromAdded.
     */
    protected ObservableList<NgnContact> pendingList = new ObservableList<NgnContact>(false);
    /**
     * Group user id -> that group's member contacts; writers clear and refill it inside
     * synchronized (cugMap).
     */
    private ConcurrentHashMap<String , List<NgnContact>> cugMap = new ConcurrentHashMap<String, List<NgnContact>>();
    /**
     * The three view fields are made once in the constructor and wrap the live maps, so later
     * clear and putAll calls show through them while callers cannot change them.
     */
    private Map<String, List<NgnContact>> cugMapView ;
    /**
     * Group id -> the group's own contact record, used by collectGroupMembers and when the group
     * root is saved.
     */
    private ConcurrentHashMap<String, NgnContact> cugContactMap = new ConcurrentHashMap<String, NgnContact>();
    private Map<String, NgnContact> cugContactMapView;
    /**
     * Sort letter -> the personal contacts under it; keys are the 27 characters of sortChars.
     */
    private Map<String, List<NgnContact>> personalBySortIndex = new ConcurrentHashMap<String, List<NgnContact>>();
    private Map<String, List<NgnContact>> personalBySortIndexView;
    /**
     * Key -> contact index behind getOrCreateContact, getAllContacts and isUnknownContact; filled
     * from cugList, the group maps and pending contacts, and cleared in loadContacts and stop.
     */
    private Map<String , NgnContact> contactsByKey = new ConcurrentHashMap<String, NgnContact>();
    /**
     * True while a load runs; addChangeListener queues listeners in loadCallback instead of
     * calling them while it is set.
     */
    protected boolean loading;
    /**
     * Called when the download thread finishes; addChangeListener may have wrapped several
     * listeners into one chain here.
     */
    private ResultHandler<ContactService> loadCallback;
    private NgnDatabase contactDb;
    /**
     * Created by each loadContacts call that gets past the account and registration checks; stop
     * interrupts it if it is still running.
     */
    private Thread downloadThread;
    /**
     * phoneObserver and contactLooper are both set on the thread started by start, and stop uses
     * them to unregister and shut that thread down.
     */
    protected ContentObserver phoneObserver;
    protected Looper contactLooper;
    /**
     * Posted 500 ms after a phone-book change; each new change removes the pending one first, so a
     * burst of changes leads to one refresh.
     */
    private Runnable refreshRunnable = new Runnable(){
        @Override
        public void run() {
            onPhoneContactsChanged();
        }
    };
    /**
     * Created lazily inside onChange, so it is bound to the looper of the thread started by start.
     */
    private Handler observerHandler;
    /**
     * Number of phone numbers sent per user-id request and the page size used by buildPhoneNumbers
     * and UserIdFetchTask.
     */
    private final int pageSize = 50;
    /**
     * One personalBySortIndex bucket per character: '#' and A to Z.
     */
    private String sortChars = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public PhoneContactService(){
        cugMapView = Collections.unmodifiableMap(cugMap);
        cugContactMapView = Collections.unmodifiableMap(cugContactMap);
        personalBySortIndexView = Collections.unmodifiableMap(personalBySortIndex);
    }

    /**
     * Returns true in every case. When the project check passes, a thread is started that prepares
     * its own looper, registers phoneObserver on it and then loops until stop quits the looper.
     */
    @Override
    public boolean start() {
        // Both fields set means an earlier start already got its thread running, so nothing more
        // is done.
        if (phoneObserver != null || contactLooper != null){
            return true;
        }

        if (NgnProjectChecks.isChinaMobileMode()) {
            new Thread(){
                @Override
                public void run() {
                    this.setName("Personal Contact Download Thread");
                    // Looper.prepare must come before the Handler is created, since a Handler
                    // binds to the looper of the thread that creates it; contactLooper is kept so
                    // stop can quit it.
                    Looper.prepare();
                    contactLooper = Looper.myLooper();
                    final Handler handler = new Handler();
                    // Registration is posted so it runs on this thread once loop() is running, and
                    // the observer's onChange is then delivered through handler on the same
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            phoneObserver = new ContentObserver(handler){
                                @Override
                                public void onChange(boolean selfChange) {
                                    super.onChange(selfChange);
                                    DebugLog.logContact("ON PHONE CHANGED > " + selfChange);
                                    if (observerHandler == null){
                                        observerHandler = new Handler();
                                    }else {
                                        observerHandler.removeCallbacks(refreshRunnable);
                                    }
                                    // Example: three changes 100 ms apart each cancel the pending
                                    // refresh, so onPhoneContactsChanged runs once, 500 ms after
                                    // the last change.
                                    observerHandler.postDelayed(refreshRunnable, 500);
                                }
                            };

                            // notifyForDescendants is true, so changes under any URI below the
                            // phone data URI also fire onChange.
                            NgnApplication.getContext().getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, phoneObserver);
                        }
                    });
                    // Blocks until stop quits contactLooper.
                    Looper.loop();
                }
            }.start();
        }
        return true;
    }

    @Override
    public boolean stop() {
        // A failure while tearing down the observer is only logged; the rest of the shutdown still
        // runs.
        try {
            if (phoneObserver != null){
                NgnApplication.getContext().getContentResolver().unregisterContentObserver(phoneObserver);
                phoneObserver = null;
            }
            if (contactLooper != null){
                contactLooper.quit();
                contactLooper = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        // Only a thread that is still running is interrupted, and then the account store's info is
        // saved.
        if (downloadThread != null && downloadThread.isAlive()){
            try {
                downloadThread.interrupt();
                NgnEngine.getInstance().getAccountStore().saveInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Releases the database instance obtained in loadContacts or lazily by the other methods.
        if (contactDb != null) {
            contactDb.release();
        }
        // Observers are removed before the clear, so the emptied list is not broadcast to them.
        synchronized (cugList.getReadOnlyItems()) {
            cugList.deleteObservers();
            personalList.deleteObservers();
            cugList.clear();

        }
        synchronized (cugMap) {
            cugMap.clear();
        }
        synchronized (contactsByKey) {
            contactsByKey.clear();
        }

        return true;
    }

    /**
     * Not loading: the listener runs at once. Loading: it is kept in loadCallback, and if a
     * different callback is already there both are wrapped so that the earlier one runs first.
     * Example: adding A and then B during a load gives a wrapper that calls A, then B; adding A
     * twice keeps A once.
     */
    @Override
    public synchronized void addChangeListener(final ResultHandler<ContactService> l) {
        if (!loading){
            l.handle(this);
        }else if (loadCallback != null && loadCallback != l){
            final ResultHandler<ContactService> lc = loadCallback;
            loadCallback = new ResultHandler<ContactService>(){
                @Override
                public void handle(ContactService param, Object[]... extras) {
                    lc.handle(param, extras);
                    l.handle(param, extras);
                }};
        }else {
            loadCallback = l;
        }
    }

    @Override
    public boolean loadContacts(boolean syncEnabled) {
        // Set first so listeners added from here on wait in loadCallback until the download thread
        // or the early return below clears it.
        loading = true;
        contactDb = NgnDatabase.getInstance();
        if (NgnProjectChecks.isChinaMobileMode()){
            // The phone book is read only when the stored setting is on and the caller passed
            // syncEnabled.
            boolean phoneContactImport = NgnEngine.getDefaultConfigService().getBooleanOrDefault("GENERAL_PHONE_CONTACT_IMPORT", false);
            if (phoneContactImport && syncEnabled){
                importPhoneContacts();
            }
        }
        String accountKey = contactDb.getAccountKey();

        // check to load offline contacts
        if (isValidAccount(accountKey)){
            // init some core variables
            final Map<String, List<NgnContact>> localCugMap = new LinkedHashMap<String, List<NgnContact>>();
            // The database result is built in local maps and copied into the shared ones in a
            // single locked step.
            final Map<String, NgnContact> localGroup = new LinkedHashMap<String, NgnContact>();

            final List<NgnContact> localCug = new ArrayList<NgnContact>();
            // loading cug contacts from database
            NgnContact me = loadCugFromDb(localCug, localCugMap, localGroup);
            // A null result keeps the own contact found earlier.
            if (me != null) {
                myContact = me;
            }
            // for quick fetching
            contactsByKey.clear();
            // An empty database result leaves the current group maps unchanged. For group members
            // the first contact seen for a key is indexed; contacts from localCug then overwrite
            // it in replaceCugContacts.
            if (!localCugMap.isEmpty()) {
                synchronized (cugMap) {
                    cugMap.clear();
                    cugContactMap.clear();
                    cugContactMap.putAll(localGroup);
                    cugMap.putAll(localCugMap);
                    for (List<NgnContact> childList : cugMap.values()){
                        for (NgnContact child : childList){
                            if (!contactsByKey.containsKey(child.getKey())) {
                                contactsByKey.put(child.getKey(), child);
                            }
                        }
                    }
                }
            }

            // Publishes the stored contact list right away, with a notification, before any
            // network work.
            replaceCugContacts(localCug, true);

            // Without SIP registration only the cached data is used; no download thread is created
            // and the listener queue is not run.
            if (!NgnEngine.getInstance().getSipService().isRegistered()){
                loading = false;
                DebugLog.logContact("CONTACT_SERVICE: SIP IS NOT REGISTERED....  localGroup = " + localGroup.size()
                        + " localCug = " + localCugMap.size());
                return true;
            }

            // Background refresh: in one project mode the group data is fetched on a further
            // thread, otherwise personal contacts are downloaded; then, for the default project
            // only, the group tree is fetched and stored, the callback fires and the favorites are
            // merged.
            downloadThread = new Thread(){
                @Override
                public void run() {
                    this.setName("Contact Download Thread");
                    loading = true;
                    final ConfigService configService = NgnEngine.getInstance().getAccountStore();
                    // The cached hashes go with the requests; an answer marked up to date leaves
                    // the current data in place.
                    final String cachedHash3100 = configService.getInfo().get("hash3100");
                    final String cachedHash3500 = configService.getInfo().get("hash3500");


                    if (NgnProject.isChinaMobile()) {
                        // Group data is fetched here only when nothing was loaded from the
                        // database.
                        if (cugMap.isEmpty()) {
                            // This runs on its own thread, so it can finish after the rest of the
                            // download thread, including the callback.
                            new Thread() {
                                public void run() {
                                    RemoteContactRunner runner = new RemoteContactRunner();
                                    final ContactGroupParser parser = runner.fetchGroupParser(cachedHash3100);
                                    DebugLog.logContact("CONTACT SERVICE: 3100 done, mUserContact = "
                                            + (parser.selfContact == null ? "null" : ContactGroupParser.describeContact(parser.selfContact))
                                            + ", uptodate ? " + parser.isUpToDate() + ", hash = " + parser.hash);
                                    // Up to date: the maps are kept, and no hash, account or
                                    // notification is written.
                                    if (parser.isUpToDate()) {
                                        return;
                                    }
                                    // An empty hash is not stored, so the previously cached hash
                                    // stays in use.
                                    if (!TextUtils.isEmpty(parser.hash)){
                                        configService.getInfo().put("hash3100", parser.hash);
                                        configService.saveInfo();
                                    }

                                    myContact = parser.selfContact;
                                    // An existing account gets the own contact's group name as its
                                    // position; a missing account is created with the IMPI as both
                                    // user id and name.
                                    String id = AccountStoreImpl.getIdentityImpi();
                                    AccountInfo account = configService.getAccount(id);
                                    if (account != null) {
                                        if (myContact != null) {
                                            account.setPosition(myContact.getGroupName());
                                            configService.saveAccount(account, true);
                                        }
                                    } else {
                                        account = new AccountInfo();
                                        account.setUserId(id);
                                        account.setName(id);
                                        configService.saveAccount(account);
                                    }

                                    boolean notifyCug = false;
                                    // The maps are cleared even when the parser returned no
                                    // groups; they then stay empty and observers are not told.
                                    synchronized (cugMap) {
                                        cugMap.clear();
                                        cugContactMap.clear();
                                        if (!parser.groupChildren.isEmpty()) {
                                            cugContactMap.putAll(parser.contactsById);
                                            cugMap.putAll(parser.groupChildren);
                                            for (List<NgnContact> childList : cugMap.values()){
                                                for (NgnContact child : childList){
                                                    // A key that is already indexed keeps its earlier
                                                    // contact here.
                                                    if (!contactsByKey.containsKey(child.getKey())){
                                                        contactsByKey.put(child.getKey(), child);
                                                    }
                                                }
                                            }
                                            notifyCug = true;
                                        } else {
                                            DebugLog.logContact("CONTACT_SERVICE: 3100 cugMap EMPTY");
                                        }
                                    }
                                    if (notifyCug) {
                                        cugList.setAutoNotify(true);
                                        cugList.setChangedAndNotifyObservers(Boolean.TRUE);
                                    }
                                }

                                ;
                            }.start();
                        } else {
                            DebugLog.logContact("CONTACT_SERVICE: 3100 NO NEED TO RUN NOW");
                        }
                    } else {
                        // not chinamobile
                        DebugLog.logContact("CONTACT_SERVICE: LOADING PERSONAL CONTACT....");
                        // A null result keeps the cached list and the database as they are;
                        // otherwise the list replaces cugList and the table is cleared and
                        // rewritten from it.
                        List<NgnContact> personalLoadedList = fetchPersonalFromServer();
                        if (personalLoadedList != null) {
                            replaceCugContacts(personalLoadedList, true);
                            contactDb.clearContacts();
                            synchronized (cugList.getReadOnlyItems()) {
                                contactDb.insertContacts(cugList.getReadOnlyItems());
                            }
                        }
                    }
                    // Projects other than the default stop here: loading is cleared and the
                    // callback fires, with no tree fetch and no favorites sync.
                    if (!NgnProjectChecks.isDefaultProject()) {
                        DebugLog.logContact("CONTACT_SERVICE: NOT SUPPORT LOADING CUG FOR THIS PROJECT: " + NgnProject.projectName);
                        loading = false;
                        if (loadCallback != null) {
                            loadCallback.handle(PhoneContactService.this);
                        }
                        return;
                    }
                    final RemoteContactRunner runner = new RemoteContactRunner();
                    // A null or up-to-date result keeps the current maps, but the steps below
                    // still notify observers and write the groups to the database.
                    final ContactTreeParser treeParser = runner.fetchGroupTree(cachedHash3500);
                    if (treeParser != null && !treeParser.upToDate){
                        if (!TextUtils.isEmpty(treeParser.hash)){
                            configService.getInfo().put("hash3500", treeParser.hash);
                            configService.saveInfo();
                        }
                        myContact = treeParser.selfContact;
                        synchronized (cugMap){
                            cugMap.clear();
                            cugContactMap.clear();
                            cugContactMap.putAll(treeParser.contactsById);
                            cugMap.putAll(treeParser.groupChildren);
                            for (List<NgnContact> childList : cugMap.values()){
                                for (NgnContact child : childList){
                                    // Unlike the branch above, this overwrites existing entries,
                                    // so the tree's contact replaces any earlier contact with the
                                    // same key.
                                    contactsByKey.put(child.getKey(), child);
                                }
                            }
                        }
                    }

                    // Notified in every case, also when the tree was up to date.
                    cugList.setAutoNotify(true);
                    cugList.setChangedAndNotifyObservers(Boolean.TRUE);

                    if (NgnProject.isChinaMobile()) {
                        // Only in this mode is the table emptied before the groups are written
                        // back.
                        contactDb.clearContacts();
                    }
                    Map<String, List<NgnContact>> cugMapSnapshot;
                    synchronized (cugMap) {
                        // The copy is taken under the lock so the database writes below run
                        // without holding cugMap.
                        cugMapSnapshot = new ConcurrentHashMap<String, List<NgnContact>>(cugMap);
                    }
                    // save contact groups
                    Set<String> keys = cugMapSnapshot.keySet();
                    synchronized (keys) {
                        Iterator<String> iter = keys.iterator();
                        while (iter.hasNext()) {
                            // Only the first group root met in the copy's iteration order is
                            // stored.
                            NgnContact i = cugContactMap.get(iter.next());
                            if (i != null && i.isGroupRoot()) {
                                contactDb.insertContact(i);
                                break;
                            }
                        }
                    }
                    // save contacts of groups
                    Collection<List<NgnContact>> contactGroups = cugMapSnapshot.values();
                    synchronized (contactGroups) {
                        Iterator<List<NgnContact>> iter = contactGroups
                                .iterator();
                        while (iter.hasNext()) {
                            contactDb.insertContacts(iter.next());
                        }
                    }

                    // The callback fires before the favorites are merged, after loading is
                    // cleared.
                    loading = false;
                    // syncFavorites afterwards gets localCug, the personal list that loadCugFromDb
                    // read earlier in this call.
                    if (loadCallback != null) {
                        loadCallback.handle(PhoneContactService.this);
                    }

                    // local added contacts
                    syncFavorites(localCug);
                }
            };
            DebugLog.logContact("CHECK TO LOAD, sync = "+syncEnabled+", cugContacts = " + cugMap.size() + ", cugGroups = " + cugContactMap.size());
            if (!syncEnabled){
                if (syncEnabled || cugMap.size() > 0){
                }
            }
            // downloadThread was just set to a new, unstarted thread, so this check always starts
            // it.
            if (!downloadThread.isAlive()){
                downloadThread.start();
            }
        }else {
            DebugLog.logContact("CONTACT_SERVICE: isValidAccount ");
        }
        return true;
    }

    /**
     * GET USERID FROM SERVER
     * POST x=3400, user_id, user_secret, phone = phoneNumbers
     */
    @Override
    public boolean importPhoneContacts() {
        // readAllContacts reads and closes the cursor; the buckets are then rebuilt and a
        // background task sends user-id lookups page by page from page 0. Always returns true.
        List<NgnContact> sortList = readAllContacts(queryPhoneCursor());
        rebuildPersonalList(sortList);
        new UserIdFetchTask(0).execute();
        return true;
    }

    /**
     * The list is replaced first; the buckets are then cleared and recreated empty, one per
     * sortChars character, and filled in list order. A contact whose sort index is none of those
     * characters stays in personalList but lands in no bucket, so buildPhoneNumbers never sends
     * its number.
     */
    private void rebuildPersonalList(List<NgnContact> target){
        personalList.clear();
        personalList.addAll(target);

        personalBySortIndex.clear();
        for (int i = 0; i < sortChars.length(); i++) {
            personalBySortIndex.put(sortChars.charAt(i) + "", new ArrayList<NgnContact>());
        }
        synchronized (personalList) {
            for (NgnContact c : personalList.getReadOnlyItems()) {
                if (personalBySortIndex.containsKey(c.getSortIndex())) {
                    personalBySortIndex.get(c.getSortIndex()).add(c);
                }
            }
        }
    }

    /**
     * When the phone contacts changed, if the size is smaller than current, contacts have been deleted,
     * so the whole local list is reloaded.
     * Otherwise the most recently updated contact is looked up with PhoneLookupTask.
     */
    private boolean onPhoneContactsChanged(){
        // Above SDK 17 the cursor is sorted by last-updated time, newest first, so its first row
        // is the contact that just changed. Example with 121 known contacts: 120 rows means a
        // deletion and a full rebuild, 122 rows a lookup with forceRefresh true, 121 rows an edit
        // with forceRefresh false. Always returns false.
        if (NgnApplication.getSdkInt() > 17) {
            Cursor c = queryPhoneCursor();
            int size = 0;
            if (c != null) {
                size = c.getCount();
            }
            int localSize = personalList.size();
            // readAllContacts reads c from before its first row, since getCount does not move it,
            // and closes it.
            if (size < localSize) {
                rebuildPersonalList(readAllContacts(c));
                // fetch uid
                new UserIdFetchTask(0).execute();

            } else {
                // lookup phone contact
                if (c != null && !personalBySortIndex.isEmpty() && c.moveToFirst()) {
                    NgnContact contact = readContact(c);
                    new PhoneLookupTask(contact, size > localSize).execute();
                }
            }
            if (c != null) {
                c.close();
            }
        }else{
            // Just do refresh
            importPhoneContacts();
        }
        return false;
    }

    /**
     * Finds the first contact with this phone id, removes it from personalList and then from its
     * letter bucket; returns true only when the bucket entry was removed as well.
     */
    private boolean removePersonalContact(long id){
        List<NgnContact> raw = personalList.getReadOnlyItems();
        for (int i = 0; i < raw.size(); i++){
            NgnContact c = raw.get(i);
            if (c.getPhoneId() == id){
                NgnContact removed = personalList.removeAt(i);
                if (removed != null){
                    List<NgnContact> sortedList = personalBySortIndex.get(removed.getSortIndex());
                    for (int j = 0; sortedList != null && j < sortedList.size(); j++){
                        if (sortedList.get(j).getPhoneId() == removed.getPhoneId()){
                            return sortedList.remove(j) != null;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks in the contact's letter bucket for the stored contact with the same phone id. If the
     * primary number is unchanged, its old user id is copied onto target and true is returned, so
     * no server request is needed; otherwise target's user id is set to "" and false is returned.
     * No match or no bucket also gives false.
     */
    private boolean assignUserId(NgnContact target){
        List<NgnContact> sortedList = personalBySortIndex.get(target.getSortIndex());
        if (sortedList == null){
            return false;
        }
        for (NgnContact s : sortedList){
            if (s.getPhoneId() == target.getPhoneId()){
                // Just assign userId
                boolean primaryNumberDiff = s.getPrimaryNumber().equals(target.getPrimaryNumber());
                target.setUserId(primaryNumberDiff ? s.getUserId() : "");
                return primaryNumberDiff;
            }
        }
        return false;
    }

    private JSONArray fetchUserIds(String phoneNumbers){
        // Credentials come from the config; the password is hashed with md5 unless it already
        // passes the md5 check.
        String username = NgnEngine.getInstance().getConfigService().getStringOrDefault("IDENTITY_IMPI", "");
        String password = NgnEngine.getInstance().getConfigService().getStringOrDefault("IDENTITY_PASSWORD", "");

        if (!StringUtils2.isMd5(password)){
            password = StringUtils2.md5(password);
        }

        // phoneNumbers is one number or a comma-separated list as built by buildPhoneNumbers.
        HttpUtil.PostBuilder p = new HttpUtil.PostBuilder();
        p.addParam("x", "3400").addParam("user_id", username)
                .addParam("user_secret", password)
                .addParam("phone", phoneNumbers);
        try {
            String response = HttpUtil.post(p);

            if (TextUtils.isEmpty(response)){
                return null;
            }

            // Only a reply with code 1 and a phone array is accepted; any other reply, an empty
            // reply, or a network or JSON error gives null.
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject != null
                    && jsonObject.has("code") && jsonObject.getInt("code") == 1
                    && jsonObject.has("phone")){
                return jsonObject.getJSONArray("phone");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks the buckets in the map's iteration order, skips page * pageSize contacts, then takes
     * the next pageSize contacts and joins their non-null primary numbers with commas. A contact
     * without a number still counts toward the 50. Example on page 0 with numbers a, null, b: the
     * text becomes ",a,b" and "a,b" is returned.
     */
    private String buildPhoneNumbers(int page){
        int count = 0;
        int start = page * pageSize;
        String numbers = "";
        Iterator it = personalBySortIndex.entrySet().iterator();
        while (it.hasNext()){
            List<NgnContact> group = (List<NgnContact>) ((Map.Entry) it.next()).getValue();
            for (NgnContact c : group){
                if (count < start){
                    count++;
                }else if (count - start < pageSize){
                    if (c.getPrimaryNumber() != null){
                        numbers += "," + c.getPrimaryNumber();
                    }
                    count++;
                }else{
                    break;
                }
            }
        }
        // Drops the leading comma; a page without numbers gives an empty string.
        return !numbers.isEmpty() ? numbers.substring(1) : numbers;
    }

    /**
     * Treats the placeholder keys '@' and 'DEFAULT_PROFILE' as no account.
     */
    private boolean isValidAccount(String accountKey){
        return !(accountKey.equals("@") || accountKey.equals("DEFAULT_PROFILE"));
    }

    @Override
    public Map<String, List<NgnContact>> getPhoneContactsByLetter() {
        return personalBySortIndexView;
    }

    @Override
    public ObservableList<NgnContact> getContactsObservable() {
        synchronized (personalList) {
            return personalList;
        }
    }

    @Override
    public ObservableList<NgnContact> getCugContacts() {
        return cugList;
    }

    @Override
    public ObservableList<NgnContact> getAllContacts() {
        // A new list holding the index values as they are now; later changes to the index do not
        // reach it.
        ObservableList<NgnContact> observableList = new ObservableList<NgnContact>(false);
        synchronized (contactsByKey) {
            observableList.addAll(contactsByKey.values());
        }

        return observableList;
    }

    @Override
    public NgnContact getSelfContact() {
        return myContact;
    }


    /**
     * Empty input throws. The input is normalized and parsed as a SIP URI; a non-empty uri.e() is
     * used as the lookup key, otherwise a temporary contact is built from the raw input and is not
     * indexed.
     */
    @Override
    public NgnContact findContact(String sipUriOrPhoneNumber) {
        if (TextUtils.isEmpty(sipUriOrPhoneNumber)){
            throw new IllegalArgumentException("Contact URI could not be empty!");
        }
        // Both paths go through getContactByNumber or a new NgnContact, so the result is never
        // null.
        NgnContact contact;
        String sipuri = IdentityUtils.normalizeNumber(sipUriOrPhoneNumber);
        SipUri uri = new SipUri(sipuri);
        String sipId = uri.e();
        if (!StringUtils2.isEmpty(sipId)){
            contact = getContactByNumber(sipId);
        }else{ // temp contact
            contact = new NgnContact(sipUriOrPhoneNumber, sipUriOrPhoneNumber, sipUriOrPhoneNumber);
        }
        uri.a();
        return contact;
    }

    @Override
    public NgnContact getContactByNumber(String number) {
        if (TextUtils.isEmpty(number)){
            throw new IllegalArgumentException("Contact ID could not be empty!");
        }

        return getOrCreateContact(number);
    }

    @Override
    public List<NgnContact> findContacts(List<String> ids) {
        if (ids == null || ids.size() == 0){
            return new ArrayList<NgnContact>();
        }

        return lookupContacts(ids);
    }

    @Override
    public List<NgnContact> findContactsByArray(String[] ids) {
        if (ids == null || ids.length == 0){
            return new ArrayList<NgnContact>();
        }

        return lookupContacts(Arrays.asList(ids));
    }

    /**
     * Empty ids are skipped, so the result can be shorter than ids; otherwise it follows the order
     * of ids.
     */
    public List<NgnContact> lookupContacts(List<String> ids){
        List<NgnContact> contacts = new ArrayList<NgnContact>();
        for (String id : ids){
            if (TextUtils.isEmpty(id)){
                continue;
            }
            contacts.add(getOrCreateContact(id));
        }
        return contacts;
    }

    /**
     * An unknown id gets a new contact that is not put into contactsByKey, so repeated calls
     * return different objects and isUnknownContact stays true.
     */
    private NgnContact getOrCreateContact(String sipId){
        NgnContact contact;
        contact = contactsByKey.get(sipId);
        if (contact == null){
            contact = new NgnContact(sipId, sipId);
        }
        return contact;
    }

    /**
     * Find whether specified SIP ID exists in local contact list
     */
    @Override
    public boolean hasContact(String sipId) {

        // Only cugList is searched, not the group maps. An id starting with '0' also matches on
        // getVMeetId(); each id matches on the SIP id, in both cases ignoring case.
        if (StringUtils2.isEmpty(sipId)){
            return false;
        }
        List<NgnContact> cugContacts = cugList.getReadOnlyItems();
        synchronized (cugContacts) {
            for (NgnContact contact : cugContacts) {
                if (sipId.charAt(0) == '0' && contact.getVMeetId().equalsIgnoreCase(sipId)){
                    return true;
                }
                if (contact.getSipId().equalsIgnoreCase(sipId)){
                    return  true;
                }
            }
        }

        return false;
    }

    private Cursor queryPhoneCursor(){

        // The null projection returns all columns. The result can be null, and callers check for
        // that.
        Cursor cursor = NgnApplication.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                NgnApplication.getSdkInt() > 17 ? ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC " : null);

        return cursor;
    }

    /**
     * Reads only the cursor's current row. CONTACT_ID, not the row id, becomes the phone id, so
     * two numbers of one contact give two NgnContact objects that share a phone id.
     */
    private NgnContact readContact(Cursor cursor){
        int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        String num = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        // A phone row carries no e-mail address (its DATA2 is the phone type).
        String email = null;
        String photo_path = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
        int type = cursor
                .getInt(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2));
        String label = cursor
                .getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3));

        // The display name falls back to the raw number when it is empty. The number is normalized
        // before it is stored; DATA2 gives the Android phone type mapped to the local type, and
        // DATA3 the custom label.
        NgnContact contact = NgnContact.newPhoneContact(id, TextUtils.isEmpty(name) ? num : name.trim(), photo_path);
        num = StringUtils2.normalizeNumber(num);
        contact.addPhoneNumber(NgnPhoneNumber.fromAndroid2LocalType(type), num.trim(), label);

        contact.setRegisterEmail(email);
        contact.setPhoneId(id);

        return contact;
    }

    /**
     * Reads from the cursor's current position with moveToNext, so a fresh cursor is read from its
     * first row, and closes it; a null cursor gives an empty list.
     */
    private List<NgnContact> readAllContacts (Cursor list){
        List<NgnContact> contacts = new ArrayList<NgnContact>();
        if (list != null){
            while (list.moveToNext()){
                NgnContact contact = readContact(list);
                contacts.add(contact);
            }
            list.close();
        }
        return contacts;
    }

    /**
     * Loads the stored contacts: personal contacts go to norlevanContacts, CUG contacts are sorted into their groups.
     * Returns the own CUG contact if it is found.
     */
    private NgnContact loadCugFromDb(final List<NgnContact> norlevanContacts, final Map<String, List<NgnContact>> cugMap, final Map<String, NgnContact> contactGroups){

        // The own user id is compared with a leading '0'; for example "12345" becomes "012345".
        String imsi = NgnEngine.getInstance().getConfigService().getStringOrDefault("IDENTITY_IMPI", "");
        if (!imsi.startsWith("0")){
            imsi = "0" + imsi;
        }
        NgnContact me = null;

        if (contactDb == null){
            contactDb = NgnDatabase.getInstance();
        }
        Cursor cursor = contactDb.queryContacts();
        if (cursor != null && cursor.moveToFirst()){
            boolean findMe = false;
            do {
                NgnContact c = contactDb.readContact(cursor);
                // Contacts of the first type go to the personal list argument; CUG contacts are
                // sorted into groups; rows of any other type are dropped.
                if (c.getType() == NgnContact.Type.Norlevan){
                    norlevanContacts.add(c);
                }else if (c.getType() == NgnContact.Type.Cug){
                    // A group record registers itself under its own user id with an empty member
                    // list if that list is not there yet.
                    if (c.isGroup()){
                        contactGroups.put(c.getUserId(), c);
                        if (!cugMap.containsKey(c.getUserId())){
                            cugMap.put(c.getUserId(), new ArrayList<NgnContact>());
                        }
                    }
                    // A member whose group has not been seen yet creates the member list and
                    // stands in as the group record until the group's own row is read, which then
                    // overwrites it in contactGroups.
                    if (!TextUtils.isEmpty(c.getGroupId()) && !cugMap.containsKey(c.getGroupId())) {
                        contactGroups.put(c.getGroupId(), c);
                        cugMap.put(c.getGroupId(), new ArrayList<NgnContact>());
                    }

                    if (!TextUtils.isEmpty(c.getGroupId())) {
                        List<NgnContact> group = cugMap.get(c.getGroupId());
                        if (group != null) {
                            group.add(c);
                        }
                    }
                    // The first matching row becomes the own contact; later matches are ignored.
                    if (!findMe && imsi.equalsIgnoreCase(c.getUserId())){
                        me = c;
                        findMe = true;
                    }
                }
            } while (cursor.moveToNext());
            cursor.close();
        }else if (cursor != null){
            cursor.close();
        }

        return me;
    }

    private List<NgnContact> fetchPersonalFromServer(){
        RemoteContactRunner runner = new RemoteContactRunner();
        return runner.getRemotePersonalContacts();
    }

    @Override
    public boolean saveContact(NgnContact contact) {
        // removeFromAdded always returns true, so the contact is first dropped from the pending
        // list, its row and the index, and then added to cugList and stored again.
        return removeFromAdded(contact.getKey()) && savePersonalContact(contact);
    }

    @Override
    public Map<String, List<NgnContact>> getContactsByGroup() {
        return cugMapView;
    }

    @Override
    public Map<String, NgnContact> getContactsById() {
        return cugContactMapView;
    }

    @Override
    public Map<String, List<NgnContact>> getContactGroups(NgnContact root) {
        // The result is an ordered map from group user id to members, starting at root and walking
        // subgroups depth first.
        LinkedHashMap<String, List<NgnContact>> groups = new LinkedHashMap<String, List<NgnContact>>();
        collectGroupMembers(root, groups);
        return groups;
    }

    /**
     * Recursive method to collect all the group members, keyed by the user id of their group.
     */
    private void collectGroupMembers(NgnContact parent, LinkedHashMap<String, List<NgnContact>> groups){
        // Groups are keyed by user id; a group reached twice has its entry replaced by the same
        // list.
        List<NgnContact> groupChildren = cugMap.get(parent.getUserId());
        if (groupChildren == null){
            Set<String> keys = cugMap.keySet();
            synchronized (keys) {
                Iterator<String> iter = keys.iterator();
                String key;
                NgnContact contact;
                while (iter.hasNext()) {
                    key = iter.next();
                    contact = cugContactMap.get(key);
                    if (contact.getUserId().equals(parent.getUserId())){
                        groupChildren = cugMap.get(contact.getUserId());
                        break;
                    }
                }
            }
        }
        if (groupChildren != null){
            groups.put(parent.getUserId(), groupChildren);
            for (NgnContact c : groupChildren){
                if (c.isGroup()) {
                    collectGroupMembers(c, groups);
                }
            }
        }
    }

    /**
     * Auto-notify is off during clear and addAll, so observers get one notification at the end;
     * with notify false it stays off. Every new contact overwrites any index entry with the same
     * key.
     */
    private void replaceCugContacts(List<NgnContact> newCugList, boolean notify){
        synchronized (cugList.getReadOnlyItems()){
            cugList.setAutoNotify(false);
            cugList.clear();
            cugList.addAll(newCugList);

            for (NgnContact co : newCugList){
                contactsByKey.put(co.getKey(), co);
            }

            if (notify){
                cugList.setAutoNotify(true);
                cugList.setChangedAndNotifyObservers(Boolean.TRUE);
            }
        }
    }

    @Override
    public boolean updatePresence(String key, NgnPresenceStatus status, String statusText) {
        // Updates the first matching contact in cugList, then the first match in each group list,
        // so an object held in both is updated twice. Notification is held back during the two
        // setters so each update sends one event. Returns true if anything matched.
        boolean updated = false;
        synchronized (cugList.getReadOnlyItems()){
            Iterator<NgnContact> iter = cugList.getReadOnlyItems().iterator();
            while (iter.hasNext()){
                NgnContact c = iter.next();
                if (c.getKey().equals(key)){
                    c.setAutoNotify(false);
                    c.setPresence(status);
                    if (statusText != null) {
                        c.setStatusMessage(statusText);
                    }
                    c.setAutoNotify(true);
                    c.setChangedAndNotifyObservers(c);
                    DebugLog.logIgnored("CONTACT SERVICE receive presence of " + key + " in PRIVATE list, observers count = " + c.countObservers());
                    updated = true;
                    break;
                }
            }
        }

        // update CUG
        synchronized (cugMap){
            // break leaves only the current group, so the search goes on in the other groups.
            for(List<NgnContact> group : cugMap.values()){
                for (NgnContact c : group){
                    if (c.getKey().equals(key)){
                        c.setAutoNotify(false);
                        c.setPresence(status);
                        if (statusText != null){
                            c.setStatusMessage(statusText);
                        }
                        c.setAutoNotify(true);
                        c.setChangedAndNotifyObservers(c);
                        DebugLog.logIgnored("CONTACT SERVICE receive presence of "+key+" in CUG list, observers count = " + c.countObservers());
                        updated = true;
                        break;
                    }
                }
            }
        }

        return updated;
    }

    /**
     * Return all the contact groups.
     */
    @Override
    public List<String> getGroupIds() {
        if (contactDb == null){
            contactDb = NgnDatabase.getInstance();
        }
        List<String> ids = new ArrayList<String>();

         // Reads column 0 of each row and skips empty ids.
         Cursor cursor = contactDb.queryContactGroups();
        if (cursor != null && cursor.moveToFirst()){

            do {
                String cug_id = cursor.getString(0);
                if (!TextUtils.isEmpty(cug_id)){
                    ids.add(cug_id);
                }
            }while (cursor.moveToNext());
            cursor.close();
        }else if (cursor != null){
            cursor.close();
        }

        return ids;
    }

    /**
     * Call this method to move a contact to a new group
     */
    @Override
    public boolean moveContactToGroup(String contactId, String groupName) {
        // Only the first cugList contact with the key is changed. The database is updated only
        // when a contact was found in memory, and true means at least one row changed.
        if (contactDb == null){
            contactDb = NgnDatabase.getInstance();
        }
        if (StringUtils2.isEmpty(contactId)){
            return false;
        }

        boolean updated = false;
        boolean db_updated;

        List<NgnContact> cugContacts = cugList.getReadOnlyItems();
        synchronized (cugContacts) {
            Iterator<NgnContact> iter = cugContacts.iterator();
            while (iter.hasNext()) {
                NgnContact c = iter.next();
                if (c.getKey().equals(contactId)) {
                    c.setGroupName(groupName);
                    updated = true;
                    break;
                }
            }
        }
        if (updated){
            cugList.setAutoNotify(true);
            cugList.setChangedAndNotifyObservers(Boolean.TRUE);
        }

        db_updated = updated && contactDb.moveContactToGroup(contactId, groupName) > 0;
        return db_updated;
    }

    @Override
    public boolean renameGroup(String groupNameFrom, String groupNameTo) {
        if (contactDb == null){
            contactDb = NgnDatabase.getInstance();
        }

        boolean updated = false;
        boolean db_updated;

        List<NgnContact> cugContacts = cugList.getReadOnlyItems();
        synchronized (cugContacts){
            Iterator<NgnContact> iter = cugContacts.iterator();
            while (iter.hasNext()){
                NgnContact c = iter.next();
                // Every cugList contact in the old group gets the new name; the database rename
                // runs only if at least one changed in memory.
                if (c.getGroupName().equals(groupNameFrom)){
                    c.setGroupName(groupNameTo);
                    updated = true;
                }
            }
        }

        if (updated){
            cugList.setAutoNotify(true);
            cugList.setChangedAndNotifyObservers(Boolean.TRUE);
        }

        db_updated = updated && contactDb.renameContactGroup(groupNameFrom, groupNameTo) > 0;
        return db_updated;
    }

    @Override
    public boolean moveToPending(String[] contacts) {
        // Only a single-element array is handled; any other length returns false and changes
        // nothing. The database is not touched.
        if (contacts.length == 1){
            boolean removed = false;
            String id = contacts[0];
            List<NgnContact> l = cugList.getReadOnlyItems();
            synchronized (l){
                Iterator<NgnContact> iter = l.iterator();
                while (iter.hasNext()){
                    NgnContact c = iter.next();
                    if (c.getKey().equals(id)){
                        // The loop breaks straight after the removal, so the iterator is not
                        // advanced over the changed list.
                        cugList.remove(c);
                        // add to pending list
                        pendingList.add(c);
                        removed = true;
                        break;
                    }
                }
            }

            return removed;
        }
        return false;
    }

    /**
     * Changes the display name of the contact with the given key and stores it.
     */
    @Override
    public boolean renameContact(String contactId, String name) {

        if (contactDb == null){
            contactDb = NgnDatabase.getInstance();
        }
        boolean updated = false;
        List<NgnContact> cugContacts = cugList.getReadOnlyItems();
        synchronized (cugContacts){
            Iterator<NgnContact> iter = cugContacts.iterator();
            while (iter.hasNext()){
                NgnContact c = iter.next();
                if (c.getKey().equals(contactId)){
                    c.setDisplayName(name);
                    // The name is set in memory before the database update; if no row changes, the
                    // new name stays in memory but observers are not told and false is returned.
                    updated = contactDb.updateContact(c) > 0;
                    break;
                }
            }
        }

        if (updated) {
            cugList.setAutoNotify(true);
            cugList.setChangedAndNotifyObservers(Boolean.TRUE);
        }

        return updated;
    }

    private NgnContact fetchContactFromServer(String norlevanId){
        String result = null;
        // Asks the server for one contact by id with x=3070; a network error, an empty reply or a
        // parse error gives null.
        ContentValues values = new ContentValues();
        values.put("x", "3070");
        values.put("user_id", norlevanId);
        try {
            result = HttpUtil.post(values);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            JSONObject json = new JSONObject(result);
            return RemoteContactRunner.parseContact(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void syncFavorites(List<NgnContact> loadedCug){

        if (contactDb == null){
            contactDb = NgnDatabase.getInstance();
        }
        // In this mode a non-empty cached list clears cugList and notifies observers.
        if (NgnProject.isChinaMobile()){
            // always replace with this.
            if (loadedCug.size() > 0){
                cugList.setAutoNotify(false);
                cugList.clear();
                cugList.setAutoNotify(true);
                cugList.setChangedAndNotifyObservers(Boolean.TRUE);
            }
        }

        // existing holds the stored contacts returned by queryNorlevanContacts at this moment.
        Cursor c = contactDb.queryNorlevanContacts();
        List<NgnContact> existing = new ArrayList<NgnContact>();
        if (c != null){
            while (c.moveToNext()){
                existing.add(contactDb.readContact(c));
            }
            c.close();
        }
        Map<String, NgnContact> loadedMap = new HashMap<String, NgnContact>();
        for (NgnContact l : loadedCug){
            loadedMap.put(l.getKey(), l);
        }

        // Each cached key with no stored row is treated as new: its contact comes from the index
        // or, failing that, from the server, and is added to pendingList and the index. Matched
        // rows are removed from existing so each is matched once. Example: cached {A, B} and
        // stored {A} add only B.
        for (String loadedKey : loadedMap.keySet()){
            boolean has = false;
            for (NgnContact cachedContact : existing){
                if (loadedKey.equals(cachedContact.getKey())){
                    has = true;
                    existing.remove(cachedContact);
                    break;
                }
            }

            if (!has){
                // Auto-notify is switched off and not turned back on here, so these additions are
                // not broadcast.
                pendingList.setAutoNotify(false);
                NgnContact fromLocalContacts = contactsByKey.get(loadedKey);
                NgnContact serverContact = fromLocalContacts != null ? fromLocalContacts : fetchContactFromServer(loadedKey);

                if (serverContact != null){
                    pendingList.add(serverContact);
                    contactsByKey.put(serverContact.getKey(), serverContact);
                }
            }
        }

        // The whole of pendingList is inserted, including contacts that were pending before this
        // call.
        if (pendingList.size() > 0) {
            contactDb.insertContacts(pendingList.getReadOnlyItems());
        }
    }

    private boolean removeFromAdded(String key){
        if (contactDb == null){
            contactDb = NgnDatabase.getInstance();
        }
        // Removes the first pending contact with the key from the list, the database and the
        // index. Returns true in every case, also when nothing matched.
        List<NgnContact> addedContacts = pendingList.getReadOnlyItems();
        if (addedContacts.size() > 0) {
            synchronized (addedContacts) {
                Iterator<NgnContact> iter = addedContacts.iterator();
                while (iter.hasNext()) {
                    NgnContact c = iter.next();
                    if (c.getKey().equals(key)) {
                        pendingList.remove(c);
                        contactDb.deleteContacts(new String[]{c.getKey()});
                        contactsByKey.remove(c.getKey());
                        break;
                    }
                }
            }

        }

        return true;
    }

    private boolean savePersonalContact(NgnContact contact) {

        if (contactDb == null){
            contactDb = NgnDatabase.getInstance();
        }
        synchronized (cugList.getReadOnlyItems()){
            // If cugList refuses the contact, nothing is indexed or stored and false is returned.
            boolean success = cugList.add(contact);
            if (success){
                contactsByKey.put(contact.getKey(), contact);
                return contactDb.insertContact(contact) > 0;
            }
        }
        return false;
    }

    @Override
    public boolean addPendingContact(NgnContact contact) {
        if (contactDb == null){
            contactDb = NgnDatabase.getInstance();
        }
        // The notification waits for a successful database insert; an index entry already present
        // for the key is kept. On failure auto-notify stays off.
        pendingList.setAutoNotify(false);
        boolean db_updated = false;
        synchronized (pendingList.getReadOnlyItems()){
            if (pendingList.add(contact)){
                if (!contactsByKey.containsKey(contact.getKey())) {
                    contactsByKey.put(contact.getKey(), contact);
                }
                db_updated = contactDb.insertContact(contact) > 0;
            }
        }
        if (db_updated){
            pendingList.setAutoNotify(true);
            pendingList.setChangedAndNotifyObservers(contact);
            return  true;
        }

        return false;
    }

    /**
     * Returns whether no contact with the given SIP ID is known.
     */
    @Override
    public boolean isUnknownContact(String sipId) {
        // Looks the id up as a key in contactsByKey, so contacts made up by getOrCreateContact or
        // findContact still count as unknown.
        return !contactsByKey.containsKey(sipId);
    }

    /**
     * Sends the personal numbers page by page, starting at pageIndex, and stores each returned uid
     * on its contact, off the main thread.
     */
    private class UserIdFetchTask extends AsyncTask<String, Integer, Integer>{

        private int pageIndex;

        public UserIdFetchTask(int pageIndex){
            this.pageIndex = pageIndex;
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onPageResult(integer);
        }

        protected Integer fetchPage(String ... params){
            // Integer division: 120 contacts give totalPage 2, and with <= pages 0, 1 and 2 are
            // sent, with 50, 50 and 20 contacts.
            int totalPage = personalList.size() / pageSize;
            do {
                JSONArray userIdArray = fetchUserIds(buildPhoneNumbers(pageIndex));
                // A failed or rejected request stops all later pages, and ids already set on
                // earlier pages are kept. A response shorter than the numbers sent makes
                // getJSONObject throw, which also ends the task with 0.
                if (userIdArray == null){
                    return 0;
                }
                // start and end mirror the window used by buildPhoneNumbers for this page.
                int start = pageIndex * pageSize;
                int count = 0;
                int end = pageSize;
                int sent = 0;
                // Walks the buckets in the same map order as buildPhoneNumbers, so entry i of the
                // response is applied to the i-th contact of this page that has a primary number;
                // a contact without one was not sent and takes no entry. This only lines up while
                // personalBySortIndex and its bucket lists stay unchanged between the request and
                // this loop.
                Iterator it = personalBySortIndex.entrySet().iterator();
                while (it.hasNext()) {
                    List<NgnContact> group = (List<NgnContact>) ((Map.Entry) it.next()).getValue();
                    for (NgnContact c : group) {
                        if (count < start) {
                            count++;
                        } else if (end > 0) {
                            try {
                                // Example: on a page P (number), Q (no number), R (number) give P
                                // entry 0 and R entry 1, while Q takes none. A missing or zero uid
                                // leaves the contact's old user id.
                                int entry = c.getPrimaryNumber() != null ? sent++ : -1;
                                if (entry >= 0 && userIdArray.getJSONObject(entry).has("uid") && userIdArray.getJSONObject(entry).getInt("uid") != 0) {
                                    c.setUserId(userIdArray.getJSONObject(entry).getString("uid"));
                                }
                                count++;
                                end--;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return 0;
                            }
                        } else {
                            break;
                        }
                    }
                }

                pageIndex++;
            }while (pageIndex <= totalPage);

            // 1 means every page was answered and applied.
            return 1;
        }

        protected void onPageResult(Integer code){
            // AsyncTask's own onPostExecute does nothing, so the result code is not acted on.
            super.onPostExecute(code);
        }
    }

    /**
     * Refreshes the single most recently changed phone contact: picks its user id, then puts it
     * into personalList and its bucket.
     */
    private class PhoneLookupTask extends AsyncTask<String, Integer, Integer>{
        private NgnContact contact;
        private boolean forceRefresh;

        public PhoneLookupTask(NgnContact contact, boolean forceRefresh){
            this.contact = contact;
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected Integer doInBackground(String... params) {
            return lookupPhone(params);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onLookupResult(integer);
        }

        protected Integer lookupPhone(String... params) {
            // forceRefresh, set when a row was added, skips the reuse of an old id; otherwise
            // assignUserId reuses the stored id when the number is unchanged, and only a miss
            // leads to a server request.
            boolean hasUserId = forceRefresh ? false : assignUserId(contact);
            JSONArray jsonArray = !hasUserId ? fetchUserIds(contact.getPrimaryNumber()) : null;
            if (jsonArray != null) {
                try {
                    // Only the first entry is read, since one number was sent; a missing or zero
                    // uid sets the user id to "".
                    JSONObject json = jsonArray.getJSONObject(0);
                    String userId = "";
                    if (json.has("uid") && json.getInt("uid") != 0) {
                        userId = json.getString("uid");
                    }
                    contact.setUserId(userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 0;
                }
            }

            // With forceRefresh the contact is just appended; otherwise its old copy must be found
            // and removed first, so an edited contact that is in no bucket is not added.
            if (forceRefresh || removePersonalContact(contact.getPhoneId())) {
                personalList.add(contact);
                // The contact goes to the end of its bucket, not back to its old place, which
                // changes the order that buildPhoneNumbers pages through.
                List<NgnContact> bucket = personalBySortIndex.get(contact.getSortIndex());
                if (bucket != null) {
                    bucket.add(contact);
                }
            }
            return 1;
        }

        protected void onLookupResult(Integer code){
            super.onPostExecute(code);
        }
    }


}
