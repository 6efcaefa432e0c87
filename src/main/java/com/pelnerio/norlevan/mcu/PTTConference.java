/*
 * Holds a push-to-talk conference's id, server host, group chat session, participant list and
 * invited ids. The constructor takes the host from the SIP service's "ptt" property, falling back
 * to a fixed host when that is empty. initialize then creates a fresh session and empty
 * collections. createNew derives the id from the current time, and getConferenceUri combines id
 * and host into a SIP URI.
 */
package com.pelnerio.norlevan.mcu;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.PushConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.StringUtils2;

public class PTTConference extends Observable {
    private String conferenceId;
    private String tag = "";
    private boolean active = false;
    private GroupChatSession imSession;
    private List<NgnContact> participants;
    /**
     * A TreeSet, so invited ids are unique and kept in sorted order.
     */
    private Set<String> invitedIds;
    private boolean closed = false;
    private String serverHost;
    
    
	public enum PTTCommand {
		CHAIRMAN, PUSH, PUSHCHAIRMAN,RELEASE,JOIN,LEAVE,PARTICIPANTS,INVITE,DISCARD
	}
	   
	
	 public PTTConference(String conferenceId){
	    	String jid = AppEngine.getInstance().getSipService().getProperty("ptt");
	    	if (!StringUtils2.isEmpty(jid)) {
				this.serverHost = jid;
			} else {
				this.serverHost = "ptt.conference-host.example";
			}
	    	
	    	initialize(conferenceId);
	    }
	 
	  public static PTTConference createNew() {
	        Calendar cal = Calendar.getInstance();
	        // hh is the 12-hour clock, so 15:04:05 and 03:04:05 both produce "P030405".
	        SimpleDateFormat sdf = new SimpleDateFormat("hhmmss");

	        return new PTTConference("P" + sdf.format(cal.getTime()));
	    }

	  private void initialize(String conferenceId){
		  this.conferenceId = conferenceId;
		  this.imSession = new  GroupChatSession(PushConfig.getPushJid());
		  this.participants = new ArrayList<NgnContact>();
		  this.invitedIds = new TreeSet<String>();
	  }

	  /**
	   * Wraps the single id in a one-element list for inviteUsers.
	   */
	  public void inviteUser(final String userId) {
		  final List<String> list = new ArrayList<String>();
		  list.add(userId);
		  inviteUsers(list);
	  }
	  
	  public void inviteUsers(final List<String> users) {
		  final Thread t = new Thread(new Runnable() {
			 @Override
			public void run() {
			}
		 });

		 t.start();
	  }
	 
	  public String getConferenceId() {
		  return conferenceId;
	  }

	  /**
	   * SIP URI of the conference on the PTT host, e.g. "sip:P030405@ptt.conference-host.example".
	   */
	  public String getConferenceUri() {
		  return "sip:" + conferenceId + "@" + serverHost;
	  }

	  public static final String getSeparator(){
	        return "-";
	    }
}
