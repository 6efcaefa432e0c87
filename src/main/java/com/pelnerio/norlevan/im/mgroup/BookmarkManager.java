package com.pelnerio.norlevan.im.mgroup;

import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.packet.IQ;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.norlevan.ngn.utils.DebugLog;

/**
 * Takes care of managing the list of bookmarked conferences.
 * 
 */
public class BookmarkManager {

	private static volatile BookmarkManager instance;
	private static final Object lock = new Object();
	
	// Contain bookmarks
	private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
	private List<NgnMeetingGroup> groups = new ArrayList<NgnMeetingGroup>();
	
	// JIDs stored in bookmarks
	private List<String> jids = new ArrayList<String>();
	
	// Ignore those group which are in bookmarks because:
	// 	+ Have not invite signs
	//	+ No need to load at initial 
	//  + Not keep those groups locally because they are not valid 
	//		or deteted on server
	private List<String> ignoredJids = new ArrayList<String>();
		
	/**
	 * Returns the single Bookmark Manager instance.
	 */
	public static BookmarkManager getInstance() {     
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) { 
        	synchronized (lock) {
        		if(instance == null){
        			instance = new BookmarkManager();
        		}
            } 
        }
        
        return instance;
        
	}
	
	/**
	 * These return the live lists, which each loadBookmarks call clears and refills.
	 */
	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}
	
	public List<NgnMeetingGroup> getGroups(){
		return groups;
	}
	
	public List<String> getJids(){
		return jids;
	}
	
	/** 
	 * Delete all ignored bookmarks
	 */
	public void deleteAllBookmarks(){
		
		// Iterates a snapshot, so changes to ignoredJids during the loop do not affect it.
		List<String> groups = new ArrayList<String>(ignoredJids);
		
		int sizeGroups = groups.size();
		
		DebugLog.logGroupChat("BOOKMARKMANAGER @deleteBookmark size = " + sizeGroups);
		
		// Sends nothing when no jids are ignored. Otherwise each group is left first, and all jids
		// go in one delete request.
		if(sizeGroups > 0){
	        
	        DeleteBookmarksIQ bookmarkRemoveIq = new DeleteBookmarksIQ();
	        
	        for(String jid : groups){
	        	leaveGroupChat(jid);
            	// Remove data from OFC server
            	bookmarkRemoveIq.addJid(jid);
	        }

        	// Sent without waiting for a result.
        	IMService.sendPacket(bookmarkRemoveIq);
		}
		
	}
	

	/** 
	 * Delete a bookmark
	 * and optionally leave the group chat
	 * 
	 * @param jid
	 */
	public void deleteBookmark(String jid, boolean isLeaveGroupChat){
		
		DebugLog.logGroupChat("BOOKMARKMANAGER @deleteBookmark jid = " + jid + ", isLeaveGroupChat = " + isLeaveGroupChat);
		
		if(isLeaveGroupChat){
        	leaveGroupChat(jid);
        }

    	// Remove data from OFC server
        DeleteBookmarksIQ bookmarkRemoveIq = new DeleteBookmarksIQ();
        bookmarkRemoveIq.addJid(jid);
        // Sent even if leaving the chat failed.
        IMService.sendPacket(bookmarkRemoveIq);
		
	}

	/**
	 * Loads the bookmarks from the server.
	 * 
	 * @return false if an error occurred while loading the bookmarks.
	 */
	public synchronized boolean loadBookmarks() {
		
		boolean loadResult = true;
		// All four lists are cleared up front, so on any failure they stay empty and false is
		// returned.
		bookmarks.clear();
		groups.clear();	
		jids.clear();
		ignoredJids.clear();
		
		try{
			// With no connection, this returns true with empty lists.
			if((IMService.getConnection()) != null){
				
				// Get all bookmarks
	            final BookmarkGetIQ bookmarkIq = new BookmarkGetIQ();
	            final StanzaCollector collector =
	            		IMService.getConnection().createStanzaCollectorAndSend(bookmarkIq);
	            // Throws on an error reply or when no reply arrives. The catch below handles both.
	            final IQ response = collector.nextResultOrThrow();
	            
	            // A reply of any other type leaves the lists empty but still returns true.
	            if (response instanceof BookmarkListIQ) {
	            	
	                final BookmarkListIQ privateResponse = (BookmarkListIQ) response;
	                
	                List<Bookmark> bookmarkList = privateResponse.getBookmarks();
	                NgnMeetingGroup group = null;
	                
	                // Every bookmark is re-added with only its jid, including ignored ones. Group
	                // and autojoin are not carried over.
	                for(Bookmark bookmark : bookmarkList){
	                	
	                	// Process group
	                	group =  bookmark.getGroup();
	                	
	                	// Groups are tracked by group id. Invalid ones go to ignoredJids for
	                	// deleteAllBookmarks.
	                	if(group != null){
	                		// Not process the invalid group
	                		if(MeetingGroupHelper.isInvalid(group)){
	                			// Ignore those invalid bookmarks
	                			ignoredJids.add(group.getId());
	                		}else{
	                			jids.add(group.getId());
	                			groups.add(group);
	                		}
	                	}else{
	                		jids.add(bookmark.getJid());
	                	}
	                	
	                	// Add though bookmark all jids and group info
	                	bookmarks.add(new Bookmark(bookmark.getJid()));
	                }
	            }
			}
		}catch(Exception e){

			e.printStackTrace();
			// For debug
    		ChatUtils.logGroupError("Error when load bookmarks = " + e.getMessage());
    		
			loadResult = false;
		}

		return loadResult;
	}
	
	/** 
	 * Leaves the group chat with the given id.
	 */
	private boolean leaveGroupChat(String groupId) {
		
		GroupChatSession mGroupChatSession = new GroupChatSession(groupId);
		return mGroupChatSession.leaveChat();
		
    }
}
