/*
 * Keeps the in-memory chat history per conversation, backed by the HistoryService store, and
 * reports changes to Observers as an Android Bundle. One lazily created instance takes the store's
 * chat cache in its constructor and builds from it an index of unseen incoming message ids per
 * remote party. Writes (saveMessage, updateMessage, deleteMessage and the status helpers built on
 * them) go to the store while holding the store's monitor, and then fire a notification whose
 * bundle key ("add", "update", "delete", "clear", "draft" or "type") tells observers what changed.
 * Seen-marking keeps the unseen index in step with each message's seen flag. The class also holds
 * per-conversation drafts and a set of group ids, and offers paged reads and text search over the
 * cache.
 */
package com.pelnerio.norlevan.messaging;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.im.messages.RowState;
import com.pelnerio.norlevan.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;

public class MessageHistory extends Observable {

    /**
     * Volatile so that the double-checked lock in getInstance never publishes a partly built
     * object to another thread.
     */
    private static volatile MessageHistory instance = null;
    final String logTag = MessageHistory.class.getCanonicalName();
    private HistoryService historyStore;
    /**
     * Maps a conversation id (the remote party) to its ordered event list. Getters hand out the
     * lists held in this map, so a caller that changes a returned list changes the cache.
     */
    private org.norlevan.ngn.utils.ObservableMap<String, List<NgnHistoryEvent>> historyCache;
    private static Map<String, Object> registry = new TreeMap<String, Object>();

    /**
     * Unsent text per conversation id, held in memory only.
     */
    private Map<String, String> drafts;
    /**
     * A concurrent sorted set, so it can be read without a lock and getGroupIdsString joins the
     * ids in sorted order.
     */
    private Set<String> groupIds;

    public static String pendingJid;

    /**
     * Page size used by loadMessages when it calls getMessagesInRange.
     */
    final int pageSize = 40;
    /**
     * Remote party to the unique ids of its unseen incoming messages. Sets drop duplicate ids, so
     * the same id is counted once in getTotalUnseen.
     */
    HashMap<String, Set<String>> unseenByRemote;

    private int lastPosition ;

    /**
     * The cache must be assigned before rebuildUnseenIndex runs, because the index is built by
     * reading it through getAllEvents.
     */
    private MessageHistory() {
        historyStore = AppEngine.getInstance().getHistoryService();
        groupIds = new ConcurrentSkipListSet<String>();

        historyCache = historyStore.getChatHistory();

        drafts = new HashMap<String, String>();

        rebuildUnseenIndex();
    }

    public static MessageHistory getInstance() {
        // lazily created singleton, checked again under the lock
        if (instance == null) {
            synchronized (MessageHistory.class) {
                if (instance == null) {
                    instance = new MessageHistory();
                }
            }
        }
        return instance;
    }

    public void resetInstance() {
        // Drops the static reference, so the next getInstance builds a fresh object that reloads
        // the cache and rebuilds the unseen index.
        instance = null;
    }

    public List<NgnHistoryEvent> getAllEvents() {
        // Merges the events of every conversation into one list.
        return HistoryServiceImpl.flattenEvents(historyCache);
    }

    public org.norlevan.ngn.utils.ObservableMap<String, List<NgnHistoryEvent>> getHistoryCache() {
        return historyCache;
    }

    /**
     * Never returns null: an unknown conversation yields a new empty list, and a known one yields
     * the cached list itself.
     */
    public List<NgnHistoryEvent> getEventsByRemoteParty(String conversationId) {
        List<NgnHistoryEvent> cached = historyCache.get(conversationId);
        if (cached != null) {
            return cached;
        }
        return new ArrayList<NgnHistoryEvent>();
    }

    /**
     * Walks the whole list and keeps overwriting the result, so it ends on the last event in list
     * order whose IM type is not 8. Returns null for an unknown or empty conversation, or when
     * every event has type 8. Every cached event must be an NgnHistorySMSEvent, or the cast
     * throws.
     */
    public NgnHistorySMSEvent getLastMessage(String conversationId) {
        NgnHistorySMSEvent result = null;
        List<NgnHistoryEvent> smsList = historyCache.get(conversationId);
        if (smsList == null || smsList.isEmpty()) {
            return result;
        }
        for (int i = 0; i < smsList.size(); i++) {
            NgnHistorySMSEvent sms = (NgnHistorySMSEvent) smsList.get(i);
            if (sms.getImType() != 8) {
                result = sms;
            }
        }
        return result;
    }

    /**
     * Marks as seen each unseen event that does not need burning, persists it and sends a
     * displayed notification for each message. Burn-pending messages stay unseen here. Observers
     * are not notified; markConversationSeen adds the "seen" broadcast.
     */
    public void markAllSeen(String conversationId) {
        ArrayList<String> needUnlocking = new ArrayList<String>();

        List<NgnHistoryEvent> events = historyCache.get(conversationId);
        if (events == null) {
            events = new ArrayList<NgnHistoryEvent>();
        }

        for (int i = 0; i < events.size(); i++) {
            NgnHistorySMSEvent sms = (NgnHistorySMSEvent) events.get(i);

            if (!sms.isSeen() && !sms.needBurning()) {
                sms.setSeen(true);
                updateMessage(sms);
                String msgId = sms.getUniqueId();

                IMService.sendDisplayedNotification(conversationId, msgId);

                // updateMessage only drops ids for Incoming events, so this removal also covers
                // unseen events with another status.
                if (unseenByRemote.keySet().contains(conversationId)) {
                    unseenByRemote.get(conversationId).remove(sms.getUniqueId());

                    GroupChatSession.logBurn("IMHistoryServices @updateSeenAllMessages = " + unseenByRemote.get(conversationId).size());
                }
            }
        }

        if (needUnlocking.size() > 0) {
            IMService.sendDisplayedNotification(conversationId, needUnlocking.get(0));
        }
        // App notifications are cleared only once no conversation has any unseen message left.
        if (getTotalUnseen() == 0) {
            AppEngine.getInstance().clearMessageNotifications();
        }
    }

    /**
     * Replaces the index with a new map rather than clearing it. An event is counted when it is
     * unseen, its status is Incoming or WaitingDownload, and its IM type is not 8. Example:
     * conversation A holds unseen incoming m1 and m2 plus a seen m3, so the map becomes A -> {m1,
     * m2}. Ends with an "unseen" broadcast.
     */
    private void rebuildUnseenIndex() {
        List<NgnHistoryEvent> allMessages = getAllEvents();

        unseenByRemote = new HashMap<String, Set<String>>();

        for (int i = 0; i < allMessages.size(); i++) {

            NgnHistorySMSEvent sms = (NgnHistorySMSEvent) allMessages.get(i);

            if (!sms.isSeen()
                    && (sms.getStatus() == NgnHistoryEvent.StatusType.Incoming
                    || sms.getStatus() == NgnHistoryEvent.StatusType.WaitingDownload)
                    && sms.getImType() != 8) {

                String remoteParty = sms.getRemoteParty();

                if (unseenByRemote.keySet().contains(remoteParty)) {
                    unseenByRemote.get(remoteParty).add(sms.getUniqueId());
                } else {
                    // A TreeSet keeps the ids sorted and ignores a duplicate add.
                    unseenByRemote.put(remoteParty, new TreeSet<String>());
                    unseenByRemote.get(remoteParty).add(sms.getUniqueId());
                }
            }
        }

        notifyUnseenChanged();
    }

    /**
     * Adds the id without checking the status or seen flag, so callers decide what counts as
     * unseen. No observer notification is sent.
     */
    public void addUnseenMessage(NgnHistorySMSEvent sms) {
        String complete = sms.getRemoteParty();
        if (unseenByRemote.keySet().contains(complete)) {
            unseenByRemote.get(complete).add(sms.getUniqueId());

            GroupChatSession.logBurn("IMHistoryServices @addNewUnseenMessage = " + unseenByRemote.get(complete).size());
        } else {
            unseenByRemote.put(complete, new TreeSet<String>());
            unseenByRemote.get(complete).add(sms.getUniqueId());

            GroupChatSession.logBurn("IMHistoryServices @addNewUnseenMessage init unseen = " + unseenByRemote.get(complete).size());
        }
    }

    /**
     * Sums the set sizes across all conversations. Example: A with 2 ids and B with 3 gives 5.
     * Sets emptied by removals stay in the map and add 0.
     */
    public int getTotalUnseen() {
        int count = 0;
        Set<Entry<String, Set<String>>> elems = unseenByRemote.entrySet();

        Iterator iter = elems.iterator();
        while (iter.hasNext()) {
            Entry<String, Set<String>> current = (Entry<String, Set<String>>) iter.next();

            int size = current.getValue().size();
            count += size;
        }

        GroupChatSession.logBurn("IMHistoryServices @getTotalUnseen = " + count);

        return count;
    }

    /**
     * Marks every eligible message as seen first, then broadcasts "seen" once for the whole
     * conversation.
     */
    public void markConversationSeen(String remoteParty) {
        markAllSeen(remoteParty);
        notifySeenChanged();
    }

    /**
     * Returns 0 for a party with no entry, and also for one whose set is now empty.
     */
    public int getUnseenCount(String remoteParty) {
        if (unseenByRemote.containsKey(remoteParty)) {
            return unseenByRemote.get(remoteParty).size();
        } else {
            return 0;
        }
    }

    /**
     * clear history and data cache.
     */
    public synchronized boolean clearHistory(String conversationId) {
        // The unseen entry is removed and "unseen" is broadcast before the store delete. Any
        // exception, including one thrown by the store, returns false, and in that case "clear" is
        // never broadcast.
        try {
            unseenByRemote.remove(conversationId);
            notifyUnseenChanged();
            boolean ok;
            synchronized (historyStore) {
                ok = historyStore.deleteChatHistory(conversationId);
            }
            notifyCleared(conversationId);
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * get messages paged of a specified conversation, local method
     *
     * @param conversationId conversationId
     * @param latestPosition latest position of message to be got.
     * @return messages list in the page range
     */
    public List<NgnHistorySMSEvent> getMessagesInRange(final String conversationId, final int latestPosition, final int pageSize) {
        // Counts back from the newest event. Example: with 100 events, latestPosition 0 and
        // pageSize 40, begin = 100-40-0+1 = 61 and end = 100, so indices 61 to 99 are read. With
        // latestPosition 40 the window is 21 to 59.
        List<NgnHistorySMSEvent> results = new ArrayList<NgnHistorySMSEvent>();
        List<NgnHistoryEvent> events = historyCache.get(conversationId);
        if (events == null) {
            events = new ArrayList<NgnHistoryEvent>();
        }

        Log.e("mon", "latestPosition=" + latestPosition + " size==" + events.size());

        // A position at or beyond the list size has nothing older to return.
        if (latestPosition >= events.size()) {
            return results;
        }

        int begin = events.size() - pageSize - latestPosition + 1;
        int end = events.size() - latestPosition;
        // Clamping handles short lists. Example: 10 events at position 0 give begin -29, which is
        // clamped to 0, and end 10.
        if (begin < 0) {
            begin = 0;
        }

        if (end < 0) {
            end = 0;
        }

        Log.e("mon", "getMessagesByRemoteParty begin=" + begin + " end=" + end + " size==" + events.size());
        // Only events whose remote party equals the conversation id are kept, so the result can be
        // shorter than the window.
        for (NgnHistoryEvent e : events.subList(begin, end)) {
            if (e.getRemoteParty().equals(conversationId)) {
                results.add((NgnHistorySMSEvent) e);
            }
        }

        return results;
    }

    /**
     * Reads one page of up to pageSize events through getMessagesInRange. Position 0 resets
     * lastPosition. After the read, lastPosition points one past the cache index of the last
     * returned event, found with indexOf. If nothing is returned, it points to the final index of
     * a non-empty list.
     */
    public List<NgnHistorySMSEvent> loadMessages(final String fromJid, int startPosition) {
        HistoryServiceImpl.logHistory("IM-HISTORY", "@getListMessage > " + fromJid + ", " + startPosition);
        List<NgnHistorySMSEvent> results;
        Log.e("mon", "getListMessage " + startPosition);
        if (startPosition == 0) {
            lastPosition = 0;
        } else if (lastPosition == 0) {
            lastPosition = startPosition;
        }
        List<NgnHistoryEvent> events = historyCache.get(fromJid);
        if (events == null) {
            events = new ArrayList<NgnHistoryEvent>();
        }
        results = getMessagesInRange(fromJid, startPosition, pageSize);
        if (results.size() > 0) {
            lastPosition = events.indexOf(results.get(results.size() - 1)) + 1;
        } else {
            if (events.size() > 0) {
               lastPosition = events.size() - 1;
            }
        }
        return results;
    }

    public synchronized boolean saveMessage(NgnHistorySMSEvent msg) {
        return saveMessage(msg, true);
    }

    /**
     * Under the store lock, a message that begins a new day for its conversation, or has no
     * earlier event, is preceded by a timestamp event. That event is stored with store
     * notification off but is still broadcast as "add". doNotify only reaches the store: observers
     * get "add" for the message either way.
     */
    public synchronized boolean saveMessage(NgnHistorySMSEvent msg, boolean doNotify) {
        HistoryServiceImpl.logHistory("IM_HISTORY", "@addMessage " + msg.getMessageInDetails());

        synchronized (historyStore) {
            // insert a timestamp event when the day changed since the last message
            if (!isSameDayAsLast(msg)) {
                NgnHistorySMSEvent myRemark = GroupChatSession.createTimestampEvent(msg.getRemoteParty(), msg.getStartTime());
                historyStore.addEvent(myRemark, false);
                notifyAdded(myRemark);
            }
            boolean result = historyStore.addEvent(msg, doNotify);
            notifyAdded(msg);
            return result;
        }
    }

    /**
     * Compares against the last event in list order, not the newest start time. Example: a last
     * event at 23:50 and a new one at 00:05 the next day fall on different days, so this returns
     * false and saveMessage inserts a timestamp event. An empty cache or conversation also returns
     * false.
     */
    private boolean isSameDayAsLast(NgnHistoryEvent msg) {
        if (historyCache.size() == 0) {
            return false;
        }
        List<NgnHistoryEvent> list = getEventsByRemoteParty(msg.getRemoteParty());
        if (list.isEmpty()) {
            return false;
        }
        NgnHistorySMSEvent lastMsg = (NgnHistorySMSEvent) list.get(list.size() - 1);

        return DateTimeUtils.isSameDay(new Date(msg.getStartTime()), new Date(lastMsg.getStartTime()));
    }

    /**
     * Returns false when the message is not found, or when its start time is below its end time.
     * Cancelled, Failed, Waiting, Delivered and Seen are always applied. Sent is applied only if
     * the message is not already Delivered or Seen, so a late Sent cannot overwrite them. Any
     * other state returns false. Example: a Delivered message given Sent stays Delivered and false
     * is returned.
     */
    public boolean updateMessageState(final String messageId, NgnHistoryEvent.StatusType newState) {
        GroupChatSession.logBurn("IM_HISTORY @updateMessageState: mid=" + messageId + ", newState=" + newState.name());
        List<NgnHistoryEvent> cachedMessages = getAllEvents();

        NgnHistorySMSEvent msg;
        msg = findMessageById(messageId);

        GroupChatSession.logBurn("IM_HISTORY @updateMessageState: find msg ? " + (msg == null ? "null" : msg.getMessageInDetails()));

        if (msg == null) {
            return false;
        }
        if (msg.getStartTime() < msg.getEndTime()) {
            Log.e(logTag, "OPPs, startT = " + msg.getStartTime() + ", endT= " + msg.getEndTime() + ", msgId = " + messageId);
            return false;
        }
        if (newState == NgnHistoryEvent.StatusType.Cancelled
                || newState == NgnHistoryEvent.StatusType.Failed
                || newState == NgnHistoryEvent.StatusType.Waiting
                || (newState == NgnHistoryEvent.StatusType.Sent
                    && msg.getStatus() != NgnHistoryEvent.StatusType.Delivered
                    && msg.getStatus() != NgnHistoryEvent.StatusType.Seen)
                || newState == NgnHistoryEvent.StatusType.Delivered
                || newState == NgnHistoryEvent.StatusType.Seen) {
            GroupChatSession.logBurn("IM_HISTORY ok to do more now with prefered msg state! NewState=" + newState + ", yes ? " + msg.needBurning() + ", details=" + msg.getMessageInDetails());
            synchronized (cachedMessages) {
                if (newState == NgnHistoryEvent.StatusType.Seen) {
                    // The Seen path writes to the store directly rather than through
                    // updateMessage, so the unseen index is not changed here.
                    msg.setStatus(newState);
                    // Seen is persisted through updateEvent and may trigger the burn check.
                    // Other states go through setMessageStatus.
                    historyStore.updateEvent(msg);
                    //To process burn
                    if (msg.needBurning()) {
                        BurnManager.getInstance().checkBurnAfterSeen(msg.getRemoteParty(), msg.getUniqueId());
                    }
                    notifyUpdated(msg);
                } else {
                    setMessageStatus(msg, newState);
                }
            }

            return true;
        }

        return false;
    }


    /**
     * Swaps the temporary id for the id the server assigned and sets the status to Outgoing, then
     * persists and broadcasts "update". Returns false if no cached message carries the temporary
     * id.
     */
    public boolean confirmSent(String anonymousId, String realId) {
        NgnHistorySMSEvent msg = findMessageById(anonymousId);
        if (msg != null) {
            msg.setUniqueId(realId);
            msg.setStatus(NgnHistoryEvent.StatusType.Outgoing);
            updateMessage(msg);
            notifyUpdated(msg);
            return true;
        }
        return false;
    }

    /**
     * Sets the status, persists it through updateMessage and broadcasts "update". The caller
     * supplies the message object; no lookup is done.
     */
    public void setMessageStatus(NgnHistorySMSEvent msg, NgnHistoryEvent.StatusType status) {

        msg.setStatus(status);

        updateMessage(msg);
        notifyUpdated(msg);
    }

    /**
     * Linear scan over every conversation that returns the first id match. Any exception, such as
     * a failed cast or a null id, is swallowed, so null means either not found or the scan failed.
     */
    public NgnHistorySMSEvent findMessageById(final String messageId) {
        try {
            List<NgnHistoryEvent> cachedMessages = getAllEvents();
            for (int i = 0; i < cachedMessages.size(); i++) {
                NgnHistorySMSEvent event = (NgnHistorySMSEvent) cachedMessages.get(i);
                if (event.getUniqueId().equals(messageId)) {
                    return event;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * Same scan as findMessageById but limited to one conversation's list, with the same
     * swallowing of exceptions into null.
     */
    public NgnHistorySMSEvent findMessageByRemote(final String remoteId, final String messageId) {
        try {
            List<NgnHistoryEvent> cachedMessages = historyCache.get(remoteId);
            if (cachedMessages == null) {
                cachedMessages = new ArrayList<NgnHistoryEvent>();
            }
            NgnHistorySMSEvent event;
            for (int i = 0; i < cachedMessages.size(); i++) {
                event = (NgnHistorySMSEvent) cachedMessages.get(i);
                if (event.getUniqueId().equals(messageId)) {
                    return event;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Drops the id from the unseen index only for an Incoming event already marked seen; the index
     * change sends no notification. The store update then runs under the store's monitor.
     */
    public synchronized boolean updateMessage(final NgnHistorySMSEvent event) {
        if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
            if (event.isSeen()) {
                if (unseenByRemote.keySet().contains(event.getRemoteParty())) {
                    unseenByRemote.get(event.getRemoteParty()).remove(event.getUniqueId());

                    GroupChatSession.logBurn("IMHistoryServices @updateMessage = " + unseenByRemote.get(event.getRemoteParty()).size());
                }
            }
        }
        synchronized (historyStore) {
            return historyStore.updateEvent(event);
        }
    }

    public synchronized boolean deleteMessage(NgnHistorySMSEvent msg) {
        boolean ok;
        synchronized (historyStore) {
            ok = historyStore.deleteEvent(msg);
        }
        // Deleting an event of IM type 8 sends no "delete" broadcast. For other types, "delete" is
        // sent whatever the store returned.
        if (msg.getImType() != 8) {
            notifyDeleted(msg);
        }
        return ok;
    }

    /**
     * Looks the message up only within fromJid's conversation. It returns false without touching
     * the store when the message is not found, and otherwise broadcasts "delete" after the store
     * call.
     */
    public synchronized boolean removeMessageById(final String fromJid, final String msgId) {
        boolean ok;
        NgnHistorySMSEvent smsEvent = findMessageByRemote(fromJid, msgId);
        if (smsEvent == null) {
            GroupChatSession.logBurn("@removeMessageById not found message: fromJid=" + fromJid + ", msgId=" + msgId);
            return false;
        }

        GroupChatSession.logBurn("@removeMessageById fromJid=" + fromJid + ", msgId=" + msgId + ", msg ok ? " + (smsEvent != null));

        synchronized (historyStore) {
            ok = historyStore.deleteEvent(smsEvent);
        }
        notifyDeleted(smsEvent);
        return ok;
    }

    /**
     * Re-stamps the first match with the current time and Cancelled, then deletes and saves it
     * again so it lands at the end of its conversation. This can add a timestamp event if the day
     * changed. Observers receive "delete", "add" and "update" in that order. The nested calls are
     * synchronized on this same object, so they re-enter the lock.
     */
    public synchronized boolean cancelMessage(String messageId) {
        try {
            List<NgnHistoryEvent> cachedMessages = getAllEvents();
            for (int i = 0; i < cachedMessages.size(); i++) {
                NgnHistorySMSEvent current = (NgnHistorySMSEvent) cachedMessages.get(i);
                if (current.getUniqueId().equals(messageId)) {
                    current.setStartTime(System.currentTimeMillis());
                    current.setStatus(NgnHistoryEvent.StatusType.Cancelled);

                    this.deleteMessage(current);
                    this.saveMessage(current);

                    notifyUpdated(current);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes and re-saves the first event with this non-empty id, now Delivered. Its start time
     * becomes endTime - 1; for example, endTime 5000 gives 4999. The start is then below the end,
     * so updateMessageState returns false for this message afterwards.
     */
    public synchronized boolean markDelivered(final String messageId) {
        try {
            List<NgnHistoryEvent> cachedMessages = getAllEvents();
            for (int i = 0; i < cachedMessages.size(); i++) {
                NgnHistorySMSEvent event = (NgnHistorySMSEvent) cachedMessages.get(i);
                if (event != null) {
                    String uniqueId = event.getUniqueId();
                    if (!TextUtils.isEmpty(uniqueId) && uniqueId.equals(messageId)) {
                        this.deleteMessage(event);

                        event.setStatus(NgnHistoryEvent.StatusType.Delivered);
                        event.setStartTime(event.getEndTime() - 1);
                        this.saveMessage(event);

                        notifyUpdated(event);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Broadcasts the conversation under "draft" and the text under "message". removeDraft and
     * getDraft send no broadcast.
     */
    public void putDraft(String remoteParty, String draft) {
        drafts.put(remoteParty, draft);
        notifyDraftChanged(remoteParty, draft);
    }

    public String removeDraft(String conversationId){
        return drafts.remove(conversationId);
    }

    public String getDraft(String conversationId) {
        return drafts.get(conversationId);
    }

    /**
     * Joins the ids with commas in sorted order. Example: {"b", "a"} gives "a,b". An empty set
     * gives "".
     */
    public String getGroupIdsString() {
        StringBuilder listGroupIds = new StringBuilder();
        if (!groupIds.isEmpty()) {
            synchronized (groupIds) {
                String[] array = groupIds.toArray(new String[groupIds.size()]);
                listGroupIds.append(array[0]);
                for(int i = 1; i < array.length; i++) {
                    listGroupIds.append(",");
                    listGroupIds.append(array[i]);
                }
            }
        }
        return listGroupIds.toString();
    }

    public Set<String> getGroupIds() {
        return groupIds;
    }

    /**
     * Private storage is synced only when the set actually changed. Adding an existing id returns
     * false and skips the sync; removeGroupId follows the same rule.
     */
    public boolean addGroupId(String groupId) {
        boolean result = groupIds.add(groupId);
        if (result) {
            IMService.syncPrivateDataStorage();
        }
        return result;
    }

    public boolean removeGroupId(String groupId) {
        boolean result = groupIds.remove(groupId);
        if (result) {
            IMService.syncPrivateDataStorage();
        }
        return result;
    }

    /**
     * Each notify helper calls setChanged first because Observable.notifyObservers does nothing
     * unless the changed flag is set. Each Bundle carries a single key that tells observers the
     * kind of change.
     */
    private void notifyAdded(NgnHistorySMSEvent event) {
        setChanged();
        Bundle data = new Bundle();
        data.putSerializable("add",event);
        notifyObservers(data);
    }

    private void notifyUpdated(NgnHistorySMSEvent event) {
        setChanged();
        Bundle data = new Bundle();
        data.putSerializable("update",event);
        notifyObservers(data);
    }

    private void notifyDeleted(NgnHistorySMSEvent event) {
        setChanged();
        Bundle data = new Bundle();
        data.putSerializable("delete", event);
        notifyObservers(data);
    }

    private void notifyCleared(String conversationId) {
        setChanged();
        Bundle data = new Bundle();
        data.putString("clear", conversationId);
        notifyObservers(data);
    }

    private void notifyDraftChanged(String conversationId, String draft) {
        setChanged();
        Bundle data = new Bundle();
        data.putString("draft", conversationId);
        data.putString("message", draft);
        notifyObservers(data);
    }

    /**
     * Seen and unseen changes share the "type" key and differ only in its value.
     */
    private void notifyUnseenChanged() {
        setChanged();
        Bundle data = new Bundle();
        data.putString("type", "unseen");
        notifyObservers(data);
    }

    private void notifySeenChanged() {
        setChanged();
        Bundle data = new Bundle();
        data.putString("type", "seen");
        notifyObservers(data);
    }

    // ************************************Search feature************************************************

    public List<NgnHistorySMSEvent> searchMessages(RowState rowState) {
        // Searches one conversation when the remote party is non-blank, otherwise all events. When
        // the row is selected, the unread flag keeps only events whose start time lies in the
        // inclusive range from getStartTime to getEndTime. The IM types are then limited to 1 and
        // 0, plus 2, 4, 5 or 6 for pinned, muted, starred or blocked; for example, only pinned
        // allows {1, 0, 2}. Finally, the content must contain the subtitle, ignoring case, and an
        // empty subtitle matches every event.
        ArrayList<NgnHistoryEvent> list = new ArrayList<NgnHistoryEvent>();
        ArrayList<NgnHistorySMSEvent> result = new ArrayList<NgnHistorySMSEvent>();

        if (rowState.getRemoteParty() != null && rowState.getRemoteParty().trim().length() != 0) {
            list.addAll(getEventsByRemoteParty(rowState.getRemoteParty()));
        } else {
            list.addAll(getAllEvents());
        }

        if (rowState.isSelected()) {
            if (rowState.isUnread()) {
                ArrayList<NgnHistoryEvent> filtered = new ArrayList<NgnHistoryEvent>();
                filtered.addAll(list);
                list.clear();

                for (NgnHistoryEvent it : filtered) {
                    if (it.getStartTime() >= rowState.getStartTime()
                            && it.getStartTime() <= rowState.getEndTime()) {
                        list.add(it);
                    }
                }
            }
            List<Integer> filterList = new ArrayList<Integer>();
            filterList.add(1);
            filterList.add(0);
            if (rowState.isPinned()) {
                filterList.add(2);
            }
            if (rowState.isMuted()) {
                filterList.add(4);
            }
            if (rowState.isStarred()) {
                filterList.add(5);
            }
            if (rowState.isBlocked()) {
                filterList.add(6);
            }
            ArrayList<NgnHistoryEvent> filtered = new ArrayList<NgnHistoryEvent>();
            filtered.addAll(list);
            list.clear();
            NgnHistorySMSEvent item;

            for (NgnHistoryEvent it : filtered) {
                item = (NgnHistorySMSEvent) it;
                if (filterList.contains(item.getImType())) {
                    list.add(it);
                }
            }
        }
        NgnHistorySMSEvent item;
        for (NgnHistoryEvent it : list) {
            item = (NgnHistorySMSEvent) it;
            if (item.getContent().toLowerCase().contains(rowState.getSubtitle().toLowerCase())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns found messages first and then contacts whose display name or user id contains the
     * subtitle, ignoring case. Contacts are searched only when the row is checked. The list mixes
     * NgnHistorySMSEvent and NgnContact objects, so callers must check each element's type.
     */
    public List<Object> searchAll(RowState rowState) {
        List<Object> mixedList = new ArrayList<Object>();
        List<NgnHistorySMSEvent> smsMessagesFound = searchMessages(rowState);

        List<NgnContact> contactFound = new ArrayList<NgnContact>();
        if (rowState.getChecked()) {
            List<NgnContact> allContacts = AppEngine.getInstance().getContactService().getContactsObservable().getItems();
            for (NgnContact c : allContacts) {
                if ((c.getDisplayName().toLowerCase().contains(rowState.getSubtitle().toLowerCase()))
                        || (c.getUserId().toLowerCase().contains(rowState.getSubtitle().toLowerCase()))) {
                    contactFound.add(c);
                }
            }
        }
        mixedList.addAll(smsMessagesFound);
        mixedList.addAll(contactFound);
        return mixedList;
    }
}
