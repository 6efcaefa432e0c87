/*
 * Holds one bookmarked conference from a server reply: its JID, an auto-join flag, a flags value,
 * and a meeting group object when the reply carried group details.
 */
package com.pelnerio.norlevan.im.mgroup;

import org.norlevan.ngn.model.NgnMeetingGroup;

/**
 * Embodies a bookmarked conference.
 *
 */
public class Bookmark {

    private String jid;
    private boolean autoJoin; 
    private int flags;
    
    private NgnMeetingGroup group;

    public Bookmark(String jid) {
        this(jid, 0);
    }

    public Bookmark(String jid, int flags) {
        this.jid = jid;
        this.flags = flags;
    }
    
    public String getJid() { 
    	return jid;
    }
    
    public void setAutoJoin(boolean autoJoin) {
    	this.autoJoin = autoJoin;
    }

	public NgnMeetingGroup getGroup() {
		return group;
	}

	public void setGroup(NgnMeetingGroup group) {
		this.group = group;
	}
}
