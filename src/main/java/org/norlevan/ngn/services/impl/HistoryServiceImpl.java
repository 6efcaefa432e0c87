/*
 * Keeps call history, chat history, meeting groups and group chats in memory and mirrors each
 * change into NgnDatabase. load() rebuilds every collection from database cursors and lists in a
 * fixed order, and the add, update and delete methods then edit the in-memory structures and the
 * database together. Call events are grouped into per-day lists keyed by a "yyyy/MM/dd" string,
 * and chat events are grouped into per-party lists. Both maps are ObservableMaps, so bulk loads
 * and multi-step edits turn auto-notify off and notify once afterwards. The database field is
 * filled lazily in almost every method, so most calls work even before start().
 */
package org.norlevan.ngn.services.impl;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.norlevan.wifi.NgnProject;
import org.norlevan.ngn.db.NgnDatabase;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnGroupChatList;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.norlevan.ngn.model.NgnMeetingGroupList;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.services.ManagedService;
import org.norlevan.ngn.utils.DateTimeUtils2;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.ObservableMap;
import org.norlevan.ngn.utils.ObservableList;

public class HistoryServiceImpl implements HistoryService, Iterable<NgnHistoryEvent>,
		ManagedService {
	/**
	 * Formats call start times into day keys. Every call from one calendar day in the default time
	 * zone maps to the same string, which is then used as a callHistory key.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	private NgnMeetingGroupList meetingGroups = new NgnMeetingGroupList();
	private NgnGroupChatList groupChats = new NgnGroupChatList();
	/**
	 * Groups of events: chats keyed by remote party, calls keyed by date.
	 */
	private ObservableMap<String, List<NgnHistoryEvent>> chatHistory = new ObservableMap<String, List<NgnHistoryEvent>>(true);
	private ObservableMap<String, List<NgnHistoryEvent>> callHistory = new ObservableMap<String, List<NgnHistoryEvent>>(true);
	/**
	 * loaded becomes true only after all four load steps succeed. loading is true only while
	 * load() runs, and stop() checks it before releasing the database.
	 */
	private boolean loaded = false;
	private boolean loading = false;
	private NgnDatabase database;
	
	@Override
	public boolean start() {
		database = NgnDatabase.getInstance();
		return true;
	}

	@Override
	public boolean stop() {
		// Observers are detached before the maps are cleared, so clearing does not notify any UI
		// that is being torn down.
		callHistory.deleteObservers();
		chatHistory.deleteObservers();
		callHistory.clear();
		chatHistory.clear();
		meetingGroups.clear();
		groupChats.clear();
		// The database is released only when no load is running, so a concurrent load keeps its
		// connection.
		if (!loading){
			if (database != null) database.release();
		}
		return true;
	}

	@Override
	public boolean load() {
		boolean success = false;
		try {
			loading = true;
			loaded = false;
			// Steps run in this order: calls, chats, meeting groups, group chats. If any step
			// throws, the later steps are skipped, loaded stays false, and loading is still reset
			// below.
			database = NgnDatabase.getInstance();
			loadCallHistory();
			loadChatHistory();
			loadMeetingGroups();
			loadGroupChats();
			success = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		loading = false;
		loaded = success;
		return success;
	}
	
	@Override
	public boolean isLoading() {
		return loading;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}
	
	@Override
	public boolean addEvent(NgnHistoryEvent event) {
		return addEvent(event, true);
	}

	@Override
	public boolean addEvent(NgnHistoryEvent event, boolean save2DB) {
		if(event instanceof NgnHistorySMSEvent){
			logHistory("HISTORY", "@addEvent: "+((NgnHistorySMSEvent)event).getMessageInDetails()
					+ ", save2DB=" +save2DB);
		}else {
			logHistory("HISTORY", "@addEvent: " + event.getRemoteParty()
					+ ", time=" +event.getStartTime()
					+ ", status=" + event.getStatus()
					+", save2DB=" +save2DB
					+ ", CallCode=" + event.getCallCode());
		}
		
		final boolean isChat = event.getMediaType() == NgnMediaType.Chat;
		ObservableMap<String, List<NgnHistoryEvent>> source = isChat? this.chatHistory : callHistory;
		
		String key = isChat ? event.getRemoteParty() : dateKey(event);
		// With autoCreate set, a new list is returned but not yet stored. The put below is what
		// registers it under the key.
		List<NgnHistoryEvent> events = getEventsForKey(source, key, true);
		int beforeAdd = events.size();
		
		// show newest call first.
		if(isChat){
			events.add(event);
		} else {
			// Chats are appended so each party's list stays chronological, as loadChatHistory
			// builds it. Calls are inserted at index 0 so the day list shows the newest call
			// first.
			events.add(0, event);
		}
		
		// call events notify observers with a bundle describing the change
		if(!isChat){
			DebugLog.logCallHistory("NgnHistoryService addEvent insert before = "+beforeAdd
	        		+" after = "+events.size()
	        		+" key = " + key);
            Bundle b = new Bundle();
            b.putString("act", "add");
            b.putSerializable("event", event);
            b.putString("type", "call");   
            // Only call additions carry a Bundle (act=add, the event, type=call) to the put, which
            // lets observers tell what changed.
            source.put(key, events, b);
		}else {
			source.put(key,events);
		}
		
		if(database == null) database = NgnDatabase.getInstance();
		if(save2DB){
			return database.insertHistory(event) > 0;
		}else{
			return true;
		}
	}
	

	@Override
	public boolean addMissedCallIfNew(NgnHistoryEvent event) {
		if(!isEventStored(event)){
			logDatetime("NgnHistoryService @addEventMissedCall code = "+event.getCallCode());
			return addEvent(event);
		}
		logDatetime("NgnHistoryService @addEventMissedCall missCall has exists!");
		return false;
	}
	
	@Override
	public boolean isEventStored(NgnHistoryEvent event) {
		boolean isDuplicated = false;
		Date startTime = new Date(event.getStartTime());
		do {
		String date = dateFormat.format(startTime);
		logDatetime("NgnHistoryService @findEventWithSameCallCode date = "+date);
		List<NgnHistoryEvent> list = callHistory.get(date);
	    
		for(int i=0; list != null && i<list.size(); i++){
			NgnHistoryEvent e = list.get(i);
			if(!TextUtils.isEmpty(e.getCallCode())
					&& e.getCallCode().equals(event.getCallCode())){
				isDuplicated = true;
				break;
			}
		}
		if(isDuplicated) return isDuplicated;
		// also check the previous day
		startTime.setTime(startTime.getTime() - 24L*60*60*1000l);
		} while(DateTimeUtils2.isYesterday(startTime.getTime()));
		return isDuplicated;
	}
	
	@Override
	public boolean updateEvent(NgnHistoryEvent event) {
		
		if(database == null) database = NgnDatabase.getInstance();
		int nums = database.updateHistory(event);
		
		String date = dateKey(event);
		DebugLog.logCallHistory("NgnHistoryService updateEvent rowEffect = "+nums
				+" date = "+date
				+" sizeOfDate = "+(callHistory.get(date) == null 
					|| callHistory.get(date).isEmpty()? 
							" null" 
							: callHistory.get(date).size())
				+" RemoteParty = "+event.getRemoteParty());
		Log.e("mon", "NgnHistoryService @updateEvent row = "+nums);
		
		return nums > 0;
	}
	
	private String dateKey(NgnHistoryEvent event){
		long startTime = event.getStartTime();
		return dateFormat.format(new Date(startTime));
	}

	@Override
	public boolean deleteEvent(NgnHistoryEvent event) {
		final boolean isChat = event.getMediaType() == NgnMediaType.Chat;
		ObservableMap<String, List<NgnHistoryEvent>> source = isChat? this.chatHistory : callHistory;
		
		String key = isChat ? event.getRemoteParty() : dateKey(event);
		List<NgnHistoryEvent> events = getEventsForKey(source, key, false);
		
		if (events == null || events.isEmpty()) {
			DebugLog.logCallHistory("NgnHistoryService deleteEvent crash IllegalStateException Null ? "+(events==null));
			throw new IllegalStateException("Try to delete event but why local data-structure not found! Null ? "+(events==null));
		}
		
		int beforeAdd = events.size();
		
		events.remove(event);
		if(events.size() > 0){
			source.put(key,events);
		}else {
			source.remove(key);
		}
		
		if(database == null) database = NgnDatabase.getInstance();
		int nums = database.deleteHistory(event);
		if(!isChat){
			DebugLog.logCallHistory("NgnHistoryService deleteEvent del number = "+nums
					+" before = "+beforeAdd
	        		+" after = "+events.size()
	        		+" key = " + key);
		}
		
		return nums > 0;
	}

	@Override
	public boolean moveEventToTop(NgnHistoryEvent event) {
		final String key = dateKey(event);
		callHistory.setAutoNotify(false);
		
		List<NgnHistoryEvent> events = getEventsForKey(callHistory, key, true);
		
		if (events == null || events.isEmpty()) {
			DebugLog.logCallHistory("NgnHistoryService updateTopCallHistoryEvent crash "
					+ "IllegalStateException Null ? "+(events == null)
					+" list key current = "+callHistory.keySet()
					+" date key = "+key);
			callHistory.setAutoNotify(true);
			return false;
		}
		
		int beforeAdd = events.size();
		events.remove(event);
		events.add(0, event);
		
		callHistory.setAutoNotify(true);
		if(database == null) database = NgnDatabase.getInstance();
		int nums = database.updateHistory(event);
		
		DebugLog.logCallHistory("NgnHistoryService updateTopCallHistoryEvent rowEffect = "+nums
				+" date = "+key
				+" sizeOfDate = "+(callHistory.get(key) == null 
					|| callHistory.get(key).isEmpty()? 
							" null" 
							: callHistory.get(key).size())
				+" before = "+beforeAdd
				+" after = "+events.size()
				+" RemoteParty = "+event.getRemoteParty());
		
		return nums > 0;
	}

	@Override
	public boolean deleteCallEvents(List<NgnHistoryEvent> mergedEvents){
		if(mergedEvents.size() < 1) return false;
		// make sure not invalidate UIs
		callHistory.setAutoNotify(false);
		
		final String key = dateKey(mergedEvents.get(0));
		List<NgnHistoryEvent> events = getEventsForKey(callHistory, key, false);
		if (events == null || events.isEmpty()) {
			DebugLog.logCallHistory("NgnHistoryService deleteCallEvents crash IllegalStateException Null ? "+(events==null));
			callHistory.setAutoNotify(true);
			throw new IllegalStateException("Try to delete some call events but why local data-structure not found! Null ? "+(events==null));
		}
		
		int beforeAdd = events.size();
		String number = mergedEvents.get(0).getRemoteParty();
		// Iterates from the end so that removing an element does not shift the indexes still to be
		// visited.
		for(int i=events.size()-1; i >= 0; i--){
			NgnHistoryEvent event = events.get(i);
			if(event.getRemoteParty().equals(number)){
				events.remove(event);
			}
		}
		
		callHistory.setAutoNotify(true);
		
		if(events.size() > 0){
			callHistory.put(key,events);
		}else {
			callHistory.remove(key);
		}
		
		if(database == null) database = NgnDatabase.getInstance();
		int nums = database.deleteHistoryList(mergedEvents);
		DebugLog.logCallHistory("NgnHistoryService deleteCallEvents del number = "+nums
				+" before = "+beforeAdd
        		+" after = "+events.size()
        		+" date = " + key);
		
		// True only when the database deleted exactly as many rows as were passed: for 3 merged
		// events, 3 deleted rows gives true and 2 gives false.
		return nums==mergedEvents.size();
	}
    
	@Override
	public boolean deleteChatHistory(String chatID){
		// Removes the whole per-party list, then the party's rows from the database. The result
		// reflects only the database delete.
		chatHistory.remove(chatID);
		if(database == null) database = NgnDatabase.getInstance();
		return database.deleteImHistoryByParty(chatID) > 0;
	}

	@Override
	public ObservableMap<String, List<NgnHistoryEvent>> getCallHistory() {
		return callHistory;
	}

	@Override
	public ObservableMap<String, List<NgnHistoryEvent>> getChatHistory() {
		return chatHistory;
	}

	@Override
	public boolean clearCallHistory() {
		callHistory.clear();
		if(database == null) database = NgnDatabase.getInstance();
		return database.clearHistory() > 0;
	}

	@Override
	public NgnHistoryEvent findCallEvent(String key, long dbEventID) {
		List<NgnHistoryEvent> events = getEventsForKey(callHistory, key, false);
		if (events!=null && !events.isEmpty()) {
			for(NgnHistoryEvent e1 : events){
				if(e1.getDBId() == dbEventID){
					return e1;
				}
			}
		} else {
			throw new IllegalStateException("Try to find event by date "+key
					+ " but why local data-structure not found! Null ? "+(events==null));
		}
		return null;
	}
	
	/**
	 * Returns the stored list, or, when autoCreate is set, a fresh list that is not put into
	 * source; otherwise null. Callers must put a created list themselves.
	 */
	private static List<NgnHistoryEvent> getEventsForKey(
			ObservableMap<String, List<NgnHistoryEvent>> source,
			String key, boolean autoCreate) {
		List<NgnHistoryEvent> events = source.get(key);
		if (events != null) {
			return events;
		} else if (autoCreate) {
			events = new ArrayList<NgnHistoryEvent>();
		}
		return events;
	}
	
	
	// meeting groups section
	 
	@Override
	public ObservableList<NgnMeetingGroup> getMeetingGroupsObservable() {
		return meetingGroups.getGroups();
	}

	/**
	 * Builds callHistory from a single pass over the history cursor, starting a new day group
	 * whenever the day key changes between consecutive rows.
	 */
	private void loadCallHistory() {
		if (database == null) database = NgnDatabase.getInstance();
		Cursor cursor = database.queryHistory();

		if (cursor == null) {
			return;
		}
		callHistory.setAutoNotify(false);
		callHistory.clear();
		if (cursor.moveToFirst()) {
			// The sentinel "xxx" can never equal a formatted date, so the first row always opens a
			// group.
			String previousDate = "xxx", date;
			List<NgnHistoryEvent> events = null;
			do {
				if (database == null) database = NgnDatabase.getInstance();
				NgnHistoryEvent e = database.readHistoryEvent(cursor);
				date = dateKey(e);

				if (!date.equalsIgnoreCase(previousDate)) {
					if (events != null) {
						// Stores the finished list of the previous day before switching. If a day
						// reappears later in the cursor, getEventsForKey returns the already
						// stored list and rows are added to it.
						callHistory.put(previousDate, events);
					}
					// get the list for the new date or create it
					events = getEventsForKey(callHistory, date, true);
				}

				// Each row is inserted at the front, so each day's list holds its rows in reverse
				// cursor order. addEvent also puts new calls at the front.
				events.add(0, e);

				if (!cursor.moveToNext()) {
					// The last group is stored here because the day-change branch above never runs
					// after the final row.
					callHistory.put(date, events);
					break;
				}
				previousDate = date;
			} while (true);
		}
		cursor.close();
		callHistory.setAutoNotify(true);
		// One notification follows the bulk build instead of one per put; nothing is sent when the
		// table was empty.
		if (callHistory.size() > 0) {
			callHistory.notifyObservers();
		}
	}
	
	public static void logDatetime(String msg){
		Log.e("datetime2", "DATETIME :: "+msg);
	}
	
	public static void logHistory(String TAG, String msg){
		Log.e("datetime2", TAG+" :: "+msg);
	}

	/**
	 * Builds chatHistory grouped by remote party and inserts a dated placeholder before each
	 * party's first message and before any message that starts a new day.
	 */
	private void loadChatHistory() {
		if (database == null) database = NgnDatabase.getInstance();
		Cursor cursor = database.queryImHistory();
		if(cursor == null) return;
		
		String previousNumber = "xxx", remoteParty;
		
		List<NgnHistoryEvent> events = null;
		
		chatHistory.setAutoNotify(false);
		chatHistory.clear();
		
		if (cursor.moveToFirst()) {
			do {
				if (database == null) database = NgnDatabase.getInstance();
				NgnHistoryEvent e = database.readHistoryEvent(cursor);

				NgnHistorySMSEvent event = (NgnHistorySMSEvent)e;
				
				remoteParty = e.getRemoteParty();

				// equalsIgnoreCase means two parties differing only by letter case in consecutive
				// rows share one list, stored under the first spelling.
				if (!remoteParty.equalsIgnoreCase(previousNumber)) {
					if (events != null) {
						chatHistory.put(previousNumber, events);
					}

					// get the list for the new number or create it
					events = getEventsForKey(chatHistory, remoteParty, true);
				}
				
				if(!events.isEmpty()){
					NgnHistoryEvent lastEvent = events.get(events.size() - 1);
					// The comparison is against the last list item, which may be a placeholder. A
					// placeholder's start time is 1 ms before its message, so it normally falls on
					// the same day.
					if(!DateTimeUtils2.isSameDay(new Date(e.getStartTime()), new Date(lastEvent.getStartTime()))){
						// add hint last date
						events.add(createPlaceholderEvent(e.getRemoteParty(), e.getStartTime()));
					}
				}else {
					// add hint last date
					events.add(createPlaceholderEvent(e.getRemoteParty(), e.getStartTime()));
				}
				
				events.add(e);

				if (!cursor.moveToNext()) {
					if (events != null) {
						// Stores the final party's list, which the change-of-party branch never
						// reaches.
						chatHistory.put(remoteParty, events);
					}
					break;
				}

				previousNumber = remoteParty;
			} while (true);
		}

		cursor.close();
		
		chatHistory.setAutoNotify(true);
		if (chatHistory.size() > 0) {
			chatHistory.notifyObservers();
		}
	}

	private void loadMeetingGroups() {
		if (database == null) database = NgnDatabase.getInstance();
		
        List<NgnMeetingGroup> list = database.listMeetingGroups();
        
        // The ternary yields an Object (String or boxed Integer), so toString() works on either
        // branch.
        logMeetingGroup("LOADED MEETING GROUPS: size = " + (list == null ? "null" : list.size()).toString());
        printMeetingGroups(list);
        
        meetingGroups.clear();
        for (NgnMeetingGroup info : list) {
            // Groups are added without notification; the single notifyChanged below reports the
            // whole reload.
            meetingGroups.addGroup(info, false);
        }
        meetingGroups.notifyChanged();
    }

	
	private void loadGroupChats() {
		if (database == null) database = NgnDatabase.getInstance();
		
        // Mirrors loadMeetingGroups: the list is cleared, refilled without notification, then
        // notified once.
        List<NgnGroupChat> list = database.listGroupChats();
        groupChats.clear();
        for (NgnGroupChat info : list) {
            groupChats.addChat(info, false);
        }
        groupChats.notifyChanged();
    }
	
	@Override
	public Iterator<NgnHistoryEvent> iterator() {
		return new Iterator<NgnHistoryEvent>() {
			Iterator<NgnHistoryEvent> currentIterator = null;
			boolean switched = false;
			@Override
			public boolean hasNext() {
				// hasNext() creates the first iterator, so next() relies on hasNext() having been
				// called before it.
				if (currentIterator == null) {
					currentIterator = flattenEvents(chatHistory).iterator();
					switched = false;
				}
				if (!currentIterator.hasNext() && !switched) {
					currentIterator = flattenEvents(callHistory).iterator();
					switched = true;
				}
				return currentIterator.hasNext();
			}
			@Override
			public NgnHistoryEvent next() {
				return currentIterator.next();
			}

			@Override
			public void remove() {
				// Removal acts on the flattened copy only; the maps and the database keep the
				// event.
				currentIterator.remove();
			}};
	}
	
	/**
	 * Concatenates the map's lists in the map's entry order into one new list.
	 */
	public static List<NgnHistoryEvent> flattenEvents(ObservableMap<String, List<NgnHistoryEvent>> eventMap) {
		List<NgnHistoryEvent> events = new ArrayList<NgnHistoryEvent>();
		for (Map.Entry<String, List<NgnHistoryEvent>> entry : eventMap.entrySet()) {
			events.addAll(entry.getValue());
		}
		return events;
	}

	@Override
	public synchronized int renameDisplayName(String oldDisplayName, String replaceWith) {
		final String newDisplayName;
		
		if(TextUtils.isEmpty(oldDisplayName)){
			return -1;
		}
		
		if(TextUtils.isEmpty(replaceWith)){
			newDisplayName = oldDisplayName;
		}else{
			newDisplayName = replaceWith;
		}
		
		int nums = 0;
		for(NgnHistoryEvent event : this){
			String newDispName = null;
			if(event.isCallEvent()){
				if(event.isMeetingEvent()){
					if((event.getRemoteParty().contains(oldDisplayName))){
						// Meeting calls replace only the matched substring. With old "100" and
						// replacement "300", a display name "100, 200" becomes "300, 200".
						newDispName = event.getDisplayName().replace(oldDisplayName, newDisplayName);
					}
				}else {
					if((event.getRemoteParty().contains(oldDisplayName))){
						newDispName = newDisplayName;
					}
				}
			}else {
				//smsRemoteParty:virtual@sip
				if(event.getRemoteParty().endsWith(oldDisplayName+"@sip")){
					newDispName = newDisplayName;
				}
			}
			if(newDispName != null){
				event.setDisplayName(newDispName);
				if(database == null) database = NgnDatabase.getInstance();
				int num = database.updateHistory(event);
				if(num > 0){
					nums ++;
				}
			}
		}
		
		// One notification covers all renamed events, and only when at least one row changed.
		if(nums > 0){
			callHistory.setAutoNotify(true);
			callHistory.setChangedAndNotifyObservers(null);
		}
		return nums;
	}
	
	/**
	 * Add new meetingGroup
	 * @param meetingGroup
	 */
	@Override
	public boolean addMeetingGroup(NgnMeetingGroup meetingGroup){
		if (database == null) database = NgnDatabase.getInstance();
		// The group joins the in-memory list only after the insert returns an id above 0.
		long id = database.insertMeetingGroup(meetingGroup);
		if(id > 0){
			logMeetingGroup("@addMeetingGroup INSERTED ok for "+meetingGroup.getInfo());
			meetingGroups.addGroup(meetingGroup);
			return true;
		}
		logMeetingGroup("@addMeetingGroup INSERT failded!");
		return false;
	}
	
	@Override
	public boolean addMeetingGroups(List<NgnMeetingGroup> list){
		if (database == null) database = NgnDatabase.getInstance();
        try{
        	long id = database.insertMeetingGroups(list);
    		if(id > 0){
    			logMeetingGroup("@addMeetingGroupS INSERT OK with size = " + list.size());
    			printMeetingGroups(list);
    			meetingGroups.addGroups(list);
    			return true;
    		}
    		logMeetingGroup("@addMeetingGroupS INSERT failed");
    		return false;
        }catch (Exception e) {
        	// Builds a message listing each group's id and member key, marking null entries, so
        	// the rethrown exception shows which element was bad.
        	String debugStr = "GROUPS include NULL group information: size = " + list.size();
        	for(NgnMeetingGroup m : list){
        		if(m != null){
        			debugStr += "; gid=" + m.getId();
        			debugStr += ", members=" + m.getKeyFromMemberIds();
        		}else {
        			debugStr += "; NULL here";
        		}
        	}
        	throw new IllegalStateException(e.getMessage() + " ... "+debugStr);
        }
	}

	/**
	 * Edit the existing meetingGroup
	 * @param meetingGroup
	 */
	@Override
	public boolean updateMeetingGroup(NgnMeetingGroup meetingGroup){
			logMeetingGroup("@updateMeetingGroup for group = " + meetingGroup.getInfo());
			if (database == null) database = NgnDatabase.getInstance();
			// The database update's result is not checked. The group is always swapped in memory
			// by removing it by id without notification and re-adding it.
			database.updateMeetingGroup(meetingGroup);
			meetingGroups.removeGroup(meetingGroup.getId(), false);
			meetingGroups.addGroup(meetingGroup);
			return true;
	}


	/**
	 * Delete the existing meetingGroup
	 * @param id
	 */
	@Override
	public NgnMeetingGroup deleteMeetingGroup(String id){
		logMeetingGroup("@deleteMeetingGroup for id = " + id);
		if (database == null) database = NgnDatabase.getInstance();
		// The in-memory removal runs whatever the database delete returns, and its result is what
		// the caller gets.
		database.deleteMeetingGroup(id);
		return meetingGroups.removeGroup(id, true);
	}

	@Override
	public List<NgnMeetingGroup> getMeetingGroups() {
		return meetingGroups.getGroups().getReadOnlyItems();
	}
	
	@Override
	public NgnMeetingGroup getMeetingGroupById(String id) {
		return meetingGroups.findGroup(id);
	}
	
	@Override
	public Map<String, String> saveGroups(List<NgnMeetingGroup> groups){
		Map<String, String> tree = null;
		synchronized (meetingGroups) {
			tree = new TreeMap<String, String>();
			meetingGroups.clear();
			for(int i=0; i<groups.size(); i++){
				NgnMeetingGroup group = groups.get(i);
				meetingGroups.addGroup(group, false);
	            tree.put(group.getId(), String.valueOf(group.getPriority()));
	        }
			
			printMeetingGroups(groups);
			
			meetingGroups.notifyChanged();
		}
		
		return tree;
	}
	
	public static void logMeetingGroup(String msg){
		// Messages are logged only while NgnProject.enabled is false.
		if(!NgnProject.enabled){
			Log.e("mg", "HISTORY-SERVICE "+msg);
		}
	}
	
	public static void printMeetingGroups(List<NgnMeetingGroup> groups){
		logMeetingGroup("PRINT MEETING GROUP LIST!");
		for(Iterator<NgnMeetingGroup> iter = groups.iterator(); iter.hasNext();){
			NgnMeetingGroup g = iter.next();
			logMeetingGroup(">>> "+g.getInfo());
		}
	}

	@Override
	public boolean deleteMeetingGroupsByStatus(String status) {
		logMeetingGroup("@clearMeetingGroup with status " + status);
		// Memory is cleared first, then the database, then observers are notified once.
		meetingGroups.removeGroupsByStatus(status);
		if (database == null) database = NgnDatabase.getInstance();
        database.deleteMeetingGroupByStatus(status);
        logMeetingGroup("@notifyMeetingGroup");
        meetingGroups.notifyChanged();
        return false;
	}

	@Override
	public void addGroupChat(NgnGroupChat chat) {
		if (database == null) database = NgnDatabase.getInstance();
		// Like addMeetingGroup: memory is updated only when the insert returns an id above 0.
		long id = database.insertGroupChat(chat);
		if(id > 0){
			logMeetingGroup("@addGroupChat INSERTED ok for "+chat.getInfo());
			groupChats.addChat(chat);
		}else {
			logMeetingGroup("@addGroupChat INSERT failded!");
		}
	}

	@Override
	public void updateGroupChat(NgnGroupChat chat) {
		logMeetingGroup("@updateGroupChat for group = " + chat.getInfo());
		if (database == null) database = NgnDatabase.getInstance();
		database.updateGroupChat(chat);
		// Removes the chat by id without notification, then re-adds the edited chat.
		groupChats.removeChat(chat.getId(), false);
		groupChats.addChat(chat);
	}

	@Override
	public void deleteGroupChat(String id) {
		logMeetingGroup("@deleteGroupChat for id = " + id);
		if (database == null) database = NgnDatabase.getInstance();
		long delNum = database.deleteGroupChat(id);
		logMeetingGroup(""+delNum);
		groupChats.removeChat(id, true);
	}
	
	@Override
	public List<NgnGroupChat> getGroupChats() {
		return groupChats.getChats().getReadOnlyItems();
	}

	@Override
	public NgnGroupChat getGroupChat(String id) {
		return groupChats.findChat(id);
	}
	
	/**
	 * Creates a seen, outgoing SMS event that marks a day boundary. Its content holds the message
	 * start time as text, and its own start time is 1 ms earlier so it sorts just before that
	 * message. A random UUID keeps each placeholder distinct.
	 */
	public static NgnHistorySMSEvent createPlaceholderEvent(String remoteParty, long startTime) {
		final NgnHistorySMSEvent placeholder = 
				new NgnHistorySMSEvent(remoteParty, 
						NgnHistoryEvent.StatusType.Outgoing);
		 placeholder.setImType(8);
		 placeholder.setContent(startTime + "");
		 placeholder.setStartTime(startTime -1);
		 placeholder.setUniqueId(UUID.randomUUID().toString());
		 placeholder.setSeen(true);
		 return placeholder;
	}
}
