/*
 * Mirrors XMPP roster presence into the app's contact service and edits roster entries for SIP
 * ids. The constructor attaches a listener to the roster of IMService's current connection. Each
 * presence change is cached by user id and published as an NgnPresenceStatus. syncPresences
 * republishes that cache. removeEntry and updateName turn a plain id into its "@sip" form and act
 * on the first roster entry whose user matches. With no connection at construction, the other
 * methods return at once.
 */
package com.pelnerio.norlevan.service.remote;

import android.text.TextUtils;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.messaging.IMService;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.AbstractRosterListener;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jxmpp.jid.Jid;
import org.norlevan.ngn.sip.NgnPresenceStatus;

public class RosterSync {
    
	/**
	 * Created lazily by getInstance and cleared by resetInstance, so the next getInstance builds
	 * an instance for whatever connection is current at that moment.
	 */
	private static RosterSync instance = null;
	
	public static RosterSync getInstance(){
		if(instance == null){
			instance = new RosterSync();
		}
		
		return instance;
	}
	
	public static void resetInstance(){
		instance = null;
	}
	
	public RosterSync(){
		roster = null;
		rosterListener = null;
		enabled = false;
		// Follows the roster of the current XMPP connection; IMService resets the instance on
		// each login, so the next getInstance() follows the new connection.
		XMPPConnection connection = IMService.getConnection();
		if(connection != null){
			// presences is created only when a connection exists; syncPresences relies on it
			// staying null otherwise.
			presences = new HashMap<String, Presence>();
			roster = Roster.getInstanceFor(connection);
			// The cache is keyed by the id with "@sip" and everything after it cut off, so
			// "alice@sip/phone" is stored as "alice". A later presence from any resource of the
			// same user replaces the earlier one.
			rosterListener = new AbstractRosterListener() {
				@Override
				public void presenceChanged(Presence presence) {
					String userId = userIdOf(presence.getFrom());
					presences.put(userId, presence);
					publishPresence(userId, presence);
				}
			};
			roster.addRosterListener(rosterListener);
			enabled = true;
		}
	}
	
	private Roster roster = null;
	private HashMap<String, Presence> presences;
	private RosterListener rosterListener = null;		
	
	/**
	 * True only once the listener has been attached to a live roster.
	 */
	boolean enabled = false;
	final String sipSuffix = "@sip";
	
	public void syncPresences(){
		if(presences == null)
			return;
		
		// The keys are copied first, so a presence the listener adds during the loop does not
		// disturb iteration over the key set.
		ArrayList<String> tempArray = new ArrayList<String>(presences.keySet());
		
		for(String s : tempArray){
			Presence p = presences.get(s);
			publishPresence(s,p);
		}
	}
	
	public void removeEntry(String id){
		if(roster == null)
			return;
		
		// For example "alice" becomes "alice@sip", which is compared with each entry's user
		// string.
		String a = toSipAddress(id);
		for(RosterEntry entry : roster.getEntries())
		{
			if(entry.getUser().equals(a))
			{
				try {
					roster.removeEntry(entry);
				} catch (SmackException.NotLoggedInException e) {					
					e.printStackTrace();
				} catch (SmackException.NoResponseException e) {					
					e.printStackTrace();
				} catch (XMPPException.XMPPErrorException e) {					
					e.printStackTrace();
				} catch (SmackException.NotConnectedException e) {					
					e.printStackTrace();
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
				// Only the first matching entry is removed, and the loop ends right after the
				// roster changed. Failures are printed and otherwise ignored.
				break;
			}
		}
	}
	
	public void updateName(String id, String name){
		if(roster == null)
			return;

		String a = toSipAddress(id);
		for(RosterEntry entry : roster.getEntries())
		{
			if(entry.getUser().equals(a))
			{
				try {
					entry.setName(name);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				} catch (SmackException.NoResponseException e) {
					e.printStackTrace();
				} catch (XMPPException.XMPPErrorException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * dnd is tested first because Smack's isAway is also true for dnd. Available with away or xa
	 * maps to Away, unavailable maps to Offline, and anything else stays Online. The contact is
	 * addressed by the id derived from the sender JID.
	 */
	private void publishPresence(String userId, Presence presence){
		NgnPresenceStatus status = NgnPresenceStatus.Online;
        
        if(presence.getMode() == Presence.Mode.dnd){
        	status = NgnPresenceStatus.Busy;
        }
        else if(presence.isAvailable() && presence.isAway()){
        	status = NgnPresenceStatus.Away;
        }
        else if(!presence.isAvailable()){
        	status = NgnPresenceStatus.Offline;
        }
        
        String device = userIdOf(presence.getFrom());
		AppEngine.getInstance().getContactService().updatePresence(device, status, "");
	}
		
	private String toSipAddress(String id){
		if(TextUtils.isEmpty(id))
			return "";
		
		if(!id.endsWith(sipSuffix)){
			return id + sipSuffix;
		}
		else{
			return id;
		}
	}
	
	private String fromSipAddress(String id){
		if(TextUtils.isEmpty(id))
			return "";
		
		int loc = id.indexOf(sipSuffix);
		if(loc >= 0) {
			return id.substring(0, id.indexOf(sipSuffix));
		}
		else{
			return id;
		}
	}
	
	private String userIdOf(Jid jid){
		return fromSipAddress(jid.toString());
	}
}
