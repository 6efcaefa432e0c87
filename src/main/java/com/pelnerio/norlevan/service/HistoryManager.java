/*
 * Keeps the app's cached meeting lists (incoming, ongoing and past), call history and message
 * history, and republishes each change to its own observers as an Android Bundle whose "type" is
 * meeting, call, message or push and whose "code" carries the caller's status. Meetings come from
 * MeetingApi, calls from the engine's history service and messages from the MessageHistory
 * singleton. This class also observes MessageHistory once loadInitial has run. Loaders called with
 * cache false refresh the cache and notify. At offset 0 they replace the cached lists, and the
 * maps they return hold those same shared lists. Push and SIP events then edit the lists in place
 * through applyMeetingAction, locking the list they touch.
 */
package com.pelnerio.norlevan.service;

import android.os.Bundle;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.api.MeetingApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.MeetingSession;

public class HistoryManager extends Observable implements Observer {

	private AppEngine                   appEngine;
	/**
	 * True only while updateMeeting runs with end set; notifyMeetingChanged then adds "end" to its
	 * bundle.
	 */
	private boolean                     ending;
	/**
	 * Cached meetings by status; the same list objects are handed out inside returned maps, so
	 * callers see later edits and should lock on a list while iterating it.
	 */
	private List<MCUMeeting>		    ongoing;
	private List<MCUMeeting>            incoming;
	private List<NgnHistoryEvent>		callHistory;
	private List<NgnHistoryEvent>		messageHistory;
	/**
	 * Newest first: sorted by date descending when loaded, and new entries are inserted at index
	 * 0.
	 */
	private List<MCUMeeting>			historyMeetings;
	
	/**
	 * rec_total from the last parsed history page; -1 until one is parsed.
	 */
	private int                         totalRecords;
	/**
	 * MeetingApi.recTotal as read after the last uncached loadMeetingsAll; 0 before that.
	 */
	private int                         serverTotal;
	

	public HistoryManager(AppEngine engine) {
		ending              = false;
		appEngine           = engine;
		ongoing             = new ArrayList<MCUMeeting>();
		incoming            = new ArrayList<MCUMeeting>();
		callHistory         = new ArrayList<NgnHistoryEvent>();
		messageHistory      = new ArrayList<NgnHistoryEvent>();
		historyMeetings     = new ArrayList<MCUMeeting>();
		totalRecords        = -1;
		serverTotal         = 0;
	}
	
	/**
	 * Runs on a new thread and registers as a MessageHistory observer only after both histories
	 * are loaded.
	 */
	public void loadInitial() {
		new Thread() {
			public void run() {
				loadCallHistory(false, 0);
				loadMessageHistory(false, 0);
				MessageHistory history = MessageHistory.getInstance();
				history.addObserver(HistoryManager.this);
			}
		}.start();
	}

	/**
	 * The second argument is passed on as the page offset; status 1 is what observers receive as
	 * code.
	 */
	public Map<Integer, List<MCUMeeting>> fetchMeetings(boolean cache, int event) {
	    return loadMeetingsAll(cache, 1, event);
	}

	/**
	 * Types 0 and 1 both load incoming and ongoing together, 2 loads past meetings, any other
	 * value loads all statuses; e.g. type 5 with offset 0 calls loadMeetingsAll(cache, 1, 0).
	 */
	public Map<Integer, List<MCUMeeting>> fetchMeetingsByType(boolean cache, int offset, int type) {
		switch (type) {
		case 0:
		case 1:
		            return loadIncomingOngoing(cache, 1, offset);
        case 2:   return loadHistoryMeetings(cache, 1, offset);
        default:  return loadMeetingsAll(cache, 1, offset);
        }
	}
	
	/**
	 * With cache true nothing is fetched and an empty map is returned; the cached lists are read
	 * through getIncomingAndOngoing and getHistoryMeetings instead.
	 */
	private Map<Integer, List<MCUMeeting>> loadMeetingsAll(boolean cache, int status, int offset) {
		boolean categorize = true;
		Map<Integer, List<MCUMeeting>> grouped = new TreeMap<Integer, List<MCUMeeting>>();
	    if (! cache) {
	        Map<Integer, List<MCUMeeting>> meetings = MeetingApi.getMeetingsByStatus(offset);
	        serverTotal = MeetingApi.recTotal;
	        // A failed fetch still clears the caches at offset 0 and still notifies, but the
	        // method then returns null so callers can tell failure from an empty result.
	        if (meetings == null) { categorize = false; meetings = new TreeMap<Integer, List<MCUMeeting>>(); }
	        grouped.putAll(meetings);
	        synchronized (historyMeetings) {
	            // Only the first page (offset 0) rewrites a cache; the History list is taken out
	            // of the server map and the shared cache list is put in its place, so result and
	            // cache are the same object. Later pages leave the caches alone and return the
	            // server lists as they are.
	            if (offset == 0 && meetings.containsKey(MCUMeeting.Status.History.getCode()))
	                { historyMeetings.clear(); historyMeetings.addAll(meetings.remove(MCUMeeting.Status.History.getCode())); grouped.put(MCUMeeting.Status.History.getCode(), historyMeetings); }
	            else if (offset == 0 && (! meetings.containsKey(MCUMeeting.Status.History.getCode())))
	                historyMeetings.clear();
	        }
            synchronized (incoming) {
                if (offset == 0 && meetings.containsKey(MCUMeeting.Status.Incoming.getCode()))
                    { incoming.clear(); incoming.addAll(meetings.get(MCUMeeting.Status.Incoming.getCode())); grouped.put(MCUMeeting.Status.Incoming.getCode(), incoming); }
                else if (offset == 0 && (! meetings.containsKey(MCUMeeting.Status.Incoming.getCode())))
                    incoming.clear();
            }
	        synchronized (ongoing) {
                if (offset == 0 && meetings.containsKey(MCUMeeting.Status.Ongoing.getCode()))
                    { ongoing.clear(); ongoing.addAll(meetings.get(MCUMeeting.Status.Ongoing.getCode())); grouped.put(MCUMeeting.Status.Ongoing.getCode(), ongoing); }
                else if (offset == 0 && (! meetings.containsKey(MCUMeeting.Status.Ongoing.getCode())))
                    ongoing.clear();
	        }
	        Bundle b = new Bundle();
            b.putString("type", "meeting");
            b.putInt("code", status);
            // Observers are notified before the null check, so they hear about failed refreshes
            // too.
            notifyChange(b);
            if (! categorize) return null;
	    }

		return grouped;
	}

	/**
	 * Works like loadMeetingsAll for incoming and ongoing only, without updating serverTotal; the
	 * server map itself is returned, with its entries swapped for the shared cache lists at offset
	 * 0.
	 */
	private Map<Integer, List<MCUMeeting>> loadIncomingOngoing(boolean cache, int status, int offset) {
	    boolean categorize = true;
	    Map<Integer, List<MCUMeeting>> grouped = new TreeMap<Integer, List<MCUMeeting>>();
	    if (! cache) {
	        grouped = MeetingApi.getIncomingOngoing(offset);
	        if (grouped == null) { categorize = false; grouped = new TreeMap<Integer, List<MCUMeeting>>(); }
	        synchronized (incoming) {
	            if (offset == 0 && grouped.containsKey(MCUMeeting.Status.Incoming.getCode()))
	                { incoming.clear(); incoming.addAll(grouped.get(MCUMeeting.Status.Incoming.getCode())); grouped.put(MCUMeeting.Status.Incoming.getCode(), incoming); }
	            else if (offset == 0 && (! grouped.containsKey(MCUMeeting.Status.Incoming.getCode())))
	                incoming.clear();
	        }
	        synchronized (ongoing) {
	            if (offset == 0 && grouped.containsKey(MCUMeeting.Status.Ongoing.getCode()))
	                { ongoing.clear(); ongoing.addAll(grouped.get(MCUMeeting.Status.Ongoing.getCode())); grouped.put(MCUMeeting.Status.Ongoing.getCode(), ongoing); }
	            else if (offset == 0 && (! grouped.containsKey(MCUMeeting.Status.Ongoing.getCode())))
	                ongoing.clear();
	        }
	        Bundle b = new Bundle();
	        b.putString("type", "meeting");
	        b.putInt("code", status);
	        notifyChange(b);
	        if (! categorize) return null;
	    }

	    
	    return grouped;
	}

	/**
	 * Parses the raw JSON page itself; returns null when the request or the parsing fails.
	 */
	public Map<Integer, List<MCUMeeting>> loadHistoryMeetings(boolean cache, int status, int offset) {
		boolean categorize = false;
		Map<Integer, List<MCUMeeting>> grouped = new TreeMap<Integer, List<MCUMeeting>>();
		if (! cache) {
			JSONObject json = MeetingApi.getHistoryJson(offset);
			if (json != null) {
			    Map<Integer, List<MCUMeeting>> categories = new TreeMap<Integer, List<MCUMeeting>>();
			    List<MCUMeeting> temp_list = new LinkedList<MCUMeeting>();
				try {
				    JSONArray meetingsArray = json.getJSONArray("meetings");
					// rec_total arrives as a string; a non-numeric value throws into the catch
					// below.
					totalRecords = Integer.parseInt(json.getString("rec_total"));
					for (int i = 0; i < meetingsArray.length(); i++) {
						MCUMeeting m = MeetingApi.parseMeeting(meetingsArray.getJSONObject(i));
						// Only past and cancelled meetings are kept; any other status in the page
						// is dropped.
						if (m.getStatus() == MCUMeeting.Status.History || m.getStatus() == MCUMeeting.Status.Cancelled)
							temp_list.add(m);
					}
				    if (temp_list.size() > 0) {
				        // Sorts newest first by swapping the arguments to compareTo; the order
				        // holds within one page only, as later pages are appended after it.
				        Collections.sort(temp_list, new Comparator() {
        					public int compare(Object a, Object b) {
    				            return compareByDateDesc((MCUMeeting) a, (MCUMeeting) b);
    				        }
    				        public int compareByDateDesc(MCUMeeting a, MCUMeeting b) {
    				            return b.getDate().compareTo(a.getDate());
    				        }
				        });
				    }
					categories.put(MCUMeeting.Status.History.getCode(), temp_list);
					categorize = true;
				} catch(Exception e) { e.printStackTrace(); }
			    // Runs even after a parsing error, with whatever temp_list collected up to that
			    // point.
			    grouped.putAll(categories);
			    synchronized (this.historyMeetings) {
            	    // Offset 0 replaces the cache and any other offset appends; e.g. a first page
            	    // of 3 then a second page of 2 leaves 5 cached.
            	    if (offset == 0) { this.historyMeetings.clear(); this.historyMeetings.addAll(temp_list); grouped.put(MCUMeeting.Status.History.getCode(), this.historyMeetings); }
            	    else if (temp_list.size() > 0) this.historyMeetings.addAll(temp_list);
				}
			}

			Bundle b = new Bundle();
		    b.putString("type", "meeting");
		    b.putInt("code", status);
		    notifyChange(b);
		    if (! categorize) return null;
		}
		
		return grouped;
	}
	
	public int getOngoingCount() {
		int ongoingCount = 0;
		synchronized (ongoing) { ongoingCount += ongoing.size(); }
		return ongoingCount;
	}
	
	/**
	 * Status 1 becomes the bundle code; onCallEnded and loadInitial reload with 0.
	 */
	public List<NgnHistoryEvent> fetchCallHistory(boolean cache) {
	    return loadCallHistory(cache, 1);
	}

	/**
	 * A call has ended; the SIP layer has stored it, so the cached call history is reloaded.
	 */
	public void onCallEnded(String remoteUri) {
	    loadCallHistory(false, 0);
	}
	
	/**
	 * With cache true the current list is returned without reloading.
	 */
	private List<NgnHistoryEvent> loadCallHistory(boolean cache, int status) {
        if (! cache) {
            List<NgnHistoryEvent> list = new ArrayList<NgnHistoryEvent>();
            // Flattens the service's map of per-key lists into one list in the map's iteration
            // order, with no sorting here.
            for (Map.Entry<String, List<NgnHistoryEvent>> entry : appEngine.getHistoryService().getCallHistory().entrySet()) {
                list.addAll(entry.getValue());
            }
            // A new list object replaces the old one, so lists returned earlier keep their old
            // contents.
            synchronized (this.callHistory) { this.callHistory = list; }
            
            Bundle b = new Bundle();
            b.putString("type", "call");
            b.putInt("code", status);
            notifyChange(b);
        }
		return this.callHistory;
	}
	
	/**
	 * Returns 1 if any cached call event is missed and 0 otherwise, including before the first
	 * load.
	 */
	public int hasMissedCall() {		
		for (NgnHistoryEvent event : callHistory) {
			if (event.getStatus() == NgnHistoryEvent.StatusType.Missed)
				return 1;
		}
		
		return 0;
	}
	
	private List<NgnHistoryEvent> loadMessageHistory(boolean cache, int status) {
	    if (! cache) {
    		// Uses the list from MessageHistory as is, replacing the cached reference.
    		List<NgnHistoryEvent> list = MessageHistory.getInstance().getAllEvents();
    		synchronized (this.messageHistory) { this.messageHistory = list; }
    		
    		Bundle b = new Bundle();
            b.putString("type", "message");
            b.putInt("code", status);
            notifyChange(b);
	    }
		return this.messageHistory;
	}
	
	public int getMessageCount() {
		return MessageHistory.getInstance().getTotalUnseen();
	}
	
	/**
	 * Code 2 marks a single-meeting change; "end" is set only inside updateMeeting with end true.
	 */
	private void notifyMeetingChanged(MCUMeeting m) {
		Bundle b = new Bundle();
		b.putString("type", "meeting");
		b.putString("meeting_id", m.getId());
		b.putInt("code", 2);
		if (ending) b.putBoolean("end", true);
		notifyChange(b);
	}
	
	/**
	 * Carries the push payload under meeting_id and, unlike the other bundles, has no code.
	 */
	public void notifyPush(String what) {
		Bundle b = new Bundle();
		b.putString("type", "push");
		b.putString("meeting_id", what);
		notifyChange(b);
	}
	
	public void notifyMeetingUpdate(String id) {
		Bundle b = new Bundle();
		b.putString("type", "meeting");
		b.putInt("code", 2);
		b.putString("meeting_id", id);
		notifyChange(b);
	}
	
	public void notifyCallUpdate() {
		Bundle b = new Bundle();
		b.putString("type", "call");
		b.putInt("code", 2);
		notifyChange(b);
	}
	
	public void notifyMessageUpdate() {
		Bundle b = new Bundle();
		b.putString("type", "message");
		b.putInt("code", 2);
		notifyChange(b);
	}
	
	/**
	 * setChanged is needed because Observable notifies only when its changed flag is set;
	 * notifyObservers clears the flag and calls observers on the calling thread.
	 */
	private void notifyChange(Bundle b) {
		this.setChanged();
		this.notifyObservers(b);
	}
	
	/**
	 * Builds a new map on each call, but its values are the live cache lists, not copies.
	 */
	public Map<Integer, List<MCUMeeting>> getIncomingAndOngoing() {
		Map<Integer, List<MCUMeeting>> meetings = new TreeMap<Integer, List<MCUMeeting>>();
		meetings.put(MCUMeeting.Status.Incoming.getCode(), incoming);
		meetings.put(MCUMeeting.Status.Ongoing.getCode(), ongoing);
		return meetings;
	}
	
	public Map<Integer, List<MCUMeeting>> getHistoryMeetings() {
		Map<Integer, List<MCUMeeting>> meetings = new TreeMap<Integer, List<MCUMeeting>>();
		meetings.put(MCUMeeting.Status.History.getCode(), historyMeetings);
		return meetings;
	}
	
	/**
	 * Removes only the first meeting whose id matches ignoring case; returning right after remove
	 * stops the for-each before it would step over the changed list and throw
	 * ConcurrentModificationException.
	 */
	public void removeHistoryMeeting(MCUMeeting meeting) {
		synchronized (historyMeetings) {
    		for (MCUMeeting m : historyMeetings) {
    			if (m.getId().equalsIgnoreCase(meeting.getId())) {
    				historyMeetings.remove(m);
    				return;
    			}
    		}
		}
	}
	
	/**
	 * The ending flag is set only for the duration of the call, so notifyMeetingChanged can mark
	 * the bundle, and is reset to false afterwards.
	 */
	public void updateMeeting(MCUMeeting meeting, String event, boolean end) {
		ending = end;
		applyMeetingAction(meeting, event);
		ending = false;
	}
	
	/**
	 * Event must be non-null. Add, modify and cancel re-file the meeting under its current status
	 * by first removing any copy with the same id; delete only removes; any other event changes
	 * nothing but still notifies. A null meeting returns without notifying.
	 */
	public void applyMeetingAction(MCUMeeting meeting, String event) {
		if (meeting == null) return;

		if (event.equalsIgnoreCase("add")) {
			removeMeetingById(meeting.getId());
			addMeeting(meeting);
		}
		else if (event.equalsIgnoreCase("modify") || event.equalsIgnoreCase("cancel")) {
			removeMeetingById(meeting.getId());
			addMeeting(meeting);
		}
		else if (event.equalsIgnoreCase("delete")) {
			removeMeetingById(meeting.getId());
		}
		
		notifyMeetingChanged(meeting);
	}
	
	/**
	 * Searches incoming, then ongoing, then history and stops at the first match, so at most one
	 * copy is removed.
	 */
	private void removeMeetingById(String id) {
		synchronized (incoming) {
    		for (MCUMeeting m : incoming) {
    			if (m.getId().equalsIgnoreCase(id)) {
    				incoming.remove(m);
    				return;
    			}
    		}
		}
		synchronized (ongoing) {
    		for (MCUMeeting m : ongoing) {
    			if (m.getId().equalsIgnoreCase(id)) {
    				ongoing.remove(m);
    				return;
    			}
    		}
		}
		synchronized (historyMeetings) {
    		for (MCUMeeting m : historyMeetings) {
    			if (m.getId().equalsIgnoreCase(id)) {
    				historyMeetings.remove(m);
    				return;
    			}
    		}
		}
	}
	
	/**
	 * Files the meeting by status: incoming and ongoing are appended, past and cancelled go to the
	 * front of history to keep newest first; other statuses are not stored, and an id already in
	 * the target list is skipped.
	 */
	private void addMeeting(MCUMeeting meeting) {
		synchronized (incoming) {
    		if (meeting.getStatus() == MCUMeeting.Status.Incoming && (! containsMeeting(incoming, meeting))) {
    			incoming.add(meeting);
    			return;
    		}
		}
		synchronized (ongoing) {
    		if (meeting.getStatus() == MCUMeeting.Status.Ongoing && (! containsMeeting(ongoing, meeting))) {
    			ongoing.add(meeting);
    			return;
    		}
		}
		synchronized (historyMeetings) {
    		if ((meeting.getStatus() == MCUMeeting.Status.History || meeting.getStatus() == MCUMeeting.Status.Cancelled)
    			&& (! containsMeeting(historyMeetings, meeting))) {
    			historyMeetings.add(0, meeting);
    		}
		}
	}
	
	/**
	 * The id match ignores case; callers hold the list's lock.
	 */
	private boolean containsMeeting(List<MCUMeeting> meetings, MCUMeeting meeting) {
		for (MCUMeeting m : meetings) {
			if (m.getId().equalsIgnoreCase(meeting.getId())) return true;
		}
		return false;
	}
	
	/**
	 * Checks ongoing first, then incoming, then history, returning the first id match ignoring
	 * case, or null.
	 */
	public MCUMeeting findMeetingById(String id) {
		synchronized (ongoing) {
    		for (MCUMeeting m : ongoing) {
    			if (m.getId().equalsIgnoreCase(id)) {
    				return m;
    			}
    		}
		}
		synchronized (incoming) {
    		for (MCUMeeting m : incoming) {
    			if (m.getId().equalsIgnoreCase(id)) {
    				return m;
    			}
    		}
		}
		synchronized (historyMeetings) {
    		for (MCUMeeting m : historyMeetings) {
    			if (m.getId().equalsIgnoreCase(id)) {
    				return m;
    			}
    		}
		}
		return null;
	}
	
	public NgnMeetingGroup findGroup(String jid) {
		return appEngine.getHistoryService().getMeetingGroupById(jid);
	}

	public void deleteGroupChat(String jid) {
		appEngine.getHistoryService().deleteGroupChat(jid);
	}

	public int getTotalRecords() {
		return totalRecords;
	}
	
	public int getServerTotal() {
	    return serverTotal;
	}

	// Observable messages
	@Override
	public void update(Observable observable, Object data) {
		// Only MessageHistory notifications are handled, and their data is cast to a Bundle.
		if (observable instanceof MessageHistory) {
			// Message History update
			Bundle b = (Bundle) data;
			
			String seen = b.getString("type");
			// By operator precedence this reads as (type is seen or unseen) or the bundle has add
			// or delete; any of these is forwarded as a code 2 message update.
			if (seen  != null && (seen.equals("unseen") || seen.equals("seen"))
					|| b.containsKey("add") || b.containsKey("delete")) {
				if (b.containsKey("add")) {
					// The add value is cast to NgnHistorySMSEvent, so any other type stored there
					// throws here.
					NgnHistorySMSEvent event = (NgnHistorySMSEvent) b.getSerializable("add");
					MeetingSession session = CallManager.getActiveSession();
					// let the active session know a new message arrived
					if (session != null) {
						session.setChangedAndNotifyObservers(event);
					}
				}
				
				notifyMessageUpdate();
			}
		}
	}
}
