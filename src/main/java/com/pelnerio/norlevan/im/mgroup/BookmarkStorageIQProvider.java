/*
 * Parses the server's bookmark reply into a BookmarkListIQ by walking XML pull events until the
 * query end tag. Each conference element gives one Bookmark built from its jid and autojoin
 * attributes. A vcard element inside it starts a meeting group, and the child elements that follow
 * fill that group's fields. On the conference end tag the group is copied onto the bookmark and
 * all per-conference group state is reset, so nothing leaks into the next conference.
 */
package com.pelnerio.norlevan.im.mgroup;

import android.text.TextUtils;

import com.pelnerio.norlevan.messaging.Utils.ChatUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provide methods for parsing the IQ bookmark result.
 * 
 */
public class BookmarkStorageIQProvider extends IQProvider {

	// Strings
	private final String conferenceTag = "conference";
	/**
	 * This tag is matched case-insensitively; the other tags must match exactly.
	 */
	private final String vcardTag = "vcard";
	
    private final String jidTag = "jid";
    private final String autojoinTag = "autojoin";

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {    	
    	return this.parseBookmarks(parser, initialDepth);
    }

    /**
     * Parses the bookmarks of the query result.
     * Returns an empty list if no bookmarks exist.
     */
    public BookmarkListIQ parseBookmarks(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {

        BookmarkListIQ returnBookmarks = new BookmarkListIQ();
        
        boolean done = false;
       
        // Variables of a Conference (Group)
        String jidConference = "";
        boolean autoJoin = true;
        NgnMeetingGroup ngnMeetingGroup = null;
        boolean isParseGroupInfo = false;
        // Becomes true once a users element has been read for the current conference, so that a
        // later members element cannot replace it.
        boolean usersFieldValid = false;
        
        while (!done) {
        	
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {

                if (parser.getName().equals(conferenceTag)) {
                	
                    // getAttributeValue returns null for a missing attribute, so a conference
                    // without a jid gives a bookmark whose JID is null.
                    jidConference = parser.getAttributeValue("", jidTag);
                    // True only for the exact string true; a missing attribute or a value such as
                    // TRUE gives false.
                    autoJoin = "true".equals(parser.getAttributeValue("", autojoinTag));
                    
                } else if(parser.getName().equalsIgnoreCase(vcardTag)){
                	
                	ngnMeetingGroup = new NgnMeetingGroup();
                	isParseGroupInfo = true;
                	
                }else if(parser.getName().equals("created_time")){
                	
                	// This handler and the group-field handlers after it need a vcard element to
                	// have already created ngnMeetingGroup for this conference. An empty or
                	// non-numeric created_time falls back to the current time in milliseconds.
                	try{
                		ngnMeetingGroup.setCreatedTime(Long.valueOf(parser.nextText()));
                	}catch(Exception e){
                		// For debug
                		ChatUtils.logGroupError("FAIL PARSE CREATE_TIME FIELD, JID = " + jidConference + "," + e.getMessage());
                		// Set current time if can not parse created_time
                		ngnMeetingGroup.setCreatedTime(System.currentTimeMillis());
                	}

	    		}else if(parser.getName().equals("creator")){
	    			ngnMeetingGroup.setCreatorId(parser.nextText());
	    			
	    		}else if(parser.getName().equals("group_name")){
	    			ngnMeetingGroup.setName(parser.nextText());
	    			
	    		}else if(parser.getName().equals("JABBERID")){
	    			ngnMeetingGroup.setId(parser.nextText());
	    			
	    		}else if(parser.getName().equals("status")){
	    			
	    			// A status element seen outside a vcard is skipped.
	    			if(isParseGroupInfo){
	    				
	    				String status = parser.nextText();
	    				
	    				// An empty or missing status becomes created_ok and deleteed becomes
	    				// deleted; any other text is stored as read.
	    				if(TextUtils.isEmpty(status)){
	    					status = "created_ok";
	    				}else if(status.equals("deleteed")){
	    					status = "deleted";
	    				}

	    				ngnMeetingGroup.setStatus(status);
	    			}
	    			
	    		}else if(parser.getName().equals("members")){
	    			
	    			// members is applied only when no users element has come first.
	    			String members = MeetingGroupHelper.normalizeMembers(parser.nextText());
	    			
	    			// Members from an already parsed users field take precedence
	    			if(!usersFieldValid){
		    			ngnMeetingGroup.setMembers(members);
		    		}
	    			
	    		}else if(parser.getName().equals("users")){
	    			
	    			// users always sets the members. So members followed by users keeps the users
	    			// value, and users followed by members also keeps it.
	    			String members = MeetingGroupHelper.normalizeMembers(parser.nextText());
	    			ngnMeetingGroup.setMembers(members);
	    			usersFieldValid = true;
	    			
	    		}
            }            
            else if (eventType == XmlPullParser.END_TAG) {

                if (parser.getName().equals(conferenceTag)) {
                	
                    final Bookmark bookmarkedConference = new Bookmark(jidConference);
                    bookmarkedConference.setAutoJoin(autoJoin);
                    
                    // Clone the group object 
                    if(ngnMeetingGroup != null){
                    	// Gives the bookmark a new group filled from the parsed one's fields.
                    	ngnMeetingGroup = copyGroup(ngnMeetingGroup);
                    }
                    
                    bookmarkedConference.setGroup(ngnMeetingGroup);
                    // Reset the group info
                    ngnMeetingGroup = null;
                    // Reset here so that the next conference's status and members rules start
                    // fresh.
                    isParseGroupInfo = false;
                    usersFieldValid = false;
                    
                    returnBookmarks.addBookmark(bookmarkedConference);
                } else if (parser.getName().equals("query")) {
                    // Parsing stops only at the query end tag.
                    done = true;
                }
            }
        }

        return returnBookmarks;
    }
    
    /**
     * Builds a new group and moves each field across through its getter and setter: id, avatar,
     * created time, creator, members, name, priority, status and member list.
     */
    private NgnMeetingGroup copyGroup(NgnMeetingGroup ngnMeetingGroup){
    	
    	NgnMeetingGroup copyGroup = new NgnMeetingGroup();
    	copyGroup.setId(ngnMeetingGroup.getId());
    	copyGroup.setAvatar(ngnMeetingGroup.getAvatar());
    	copyGroup.setCreatedTime(ngnMeetingGroup.getCreatedTime());
    	copyGroup.setCreatorId(ngnMeetingGroup.getCreatorId());
    	copyGroup.setMembers(ngnMeetingGroup.getMembers());
    	copyGroup.setName(ngnMeetingGroup.getName());
    	copyGroup.setPriority(ngnMeetingGroup.getPriority());
    	copyGroup.setStatus(ngnMeetingGroup.getStatus());
    	copyGroup.setListMembers(ngnMeetingGroup.getListMembers());
    	
    	return copyGroup;
    	
    }
}
