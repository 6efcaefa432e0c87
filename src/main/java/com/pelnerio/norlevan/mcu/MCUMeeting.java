/*
 * Serializable meeting record carrying ids, title, password, schedule, status and a participant
 * list, ordered by date through compareTo. createStartNowMeeting fills in a meeting that begins at
 * the next whole minute, with the default duration and Ongoing status. setPartiesSequence turns a
 * comma-separated id string into participants by looking each id up in the app's contact service.
 * setExtra and getExtra flatten a Bundle of strings into one string field and back, so the extras
 * travel with serialization.
 */
package com.pelnerio.norlevan.mcu;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnerio.norlevan.AppEngine;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.ContactService;

/**
 * MCU meeting Object
 * 
 */

public class MCUMeeting implements Serializable,Comparable<MCUMeeting> {

	public final static int DEFAULT_MCU_DURATION = 14400; // 4 hrs
	/**
	 * Works out to 311,040,000 seconds (3,600 days), which still fits in an int.
	 */
	public final static int MEETING_DURATION_UNLIMITED = 3600 * 24 * 100 * 36;
	
	private static final long serialVersionUID = 1L;

	public static enum Status {
		Cancelled(1000), History(2), Ongoing(1), Incoming(0);
		private int code;
		
		private Status(int code) {
			this.code = code;
		}
		
		public int getCode(){
			return code;
		}
		
		/**
		 * Only 0, 1 and 1000 are matched explicitly, so code 2 and any unknown code both come back
		 * as History.
		 */
		public static Status fromCode(int code){
			if(code == 0) return Incoming;
			else if(code == 1) return Ongoing;
			else if(code == 1000) return Cancelled;
			return History;
		}
	};

	// meeting information
	private String mcuId = "";
	private String id = "";
	private String chairmanId = "";
	private String title = "";
	private String description = "";
	private String password = "";
	private String meetingGroupName;
	
	private long createdTime = 0;
	private int duration = 0; // in seconds
	private boolean smsNotifier = false;
	private boolean audioOnly;
	private MCUMeetingParticipantList participants = new MCUMeetingParticipantList();

	private Status status;
	// local property
	private String partiesSequence = "";
	private String extra;
	
	/**
	 * Keys must not contain PAIR_SEPARATOR and values must not contain EXTRA_SEPARATOR, or
	 * getExtra splits entries at the wrong place.
	 */
	final String PAIR_SEPARATOR = "@_@_@";
	final String EXTRA_SEPARATOR = "_@_@_";
	
	/**
	 * Used by compareTo, so both meetings need a non-null date before they are sorted.
	 */
	private Date date;

	public MCUMeeting(String title, String description) {
		this.title = title;
		this.description = description;
		this.participants = new MCUMeetingParticipantList();
	}

	public MCUMeeting(String title, String description, String password) {
		this.title = title;
		this.description = description;
		this.password = password;
		this.participants = new MCUMeetingParticipantList();
	}

	/**
	 * Called at 10:15:42 it yields a start of 10:16:00, and createdTime is set to that same
	 * instant in milliseconds rather than to the current time.
	 */
	public static MCUMeeting createStartNowMeeting() {
		MCUMeeting meeting = new MCUMeeting("", "", "");
		meeting.setDuration(MCUMeeting.DEFAULT_MCU_DURATION);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 0);
		meeting.setDate(cal.getTime());
		meeting.setCreatedTime(cal.getTimeInMillis());
		meeting.setSmsNotifier(false);
		meeting.setStatus(Status.Ongoing);
		return meeting;
	}

	public void setChairmanId(String chairmanId) {
		this.chairmanId = chairmanId;
	}

	public String getChairmanId() {
		return chairmanId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setMcuId(String id) {
		this.mcuId = id;
	}

	public String getMcuId() {
		return this.mcuId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public int getDuration() {
		return this.duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public boolean isSmsNotifier() {
		return smsNotifier;
	}

	public void setSmsNotifier(boolean smsNotifier) {
		this.smsNotifier = smsNotifier;
	}

	public void setParticipantList(MCUMeetingParticipantList participants) {
		this.participants = participants;
	}

	public MCUMeetingParticipantList getParticipants() {
		return this.participants;
	}

	/**
	 * Returns -1 only when the list was set to null, which lets callers tell a missing list from
	 * an empty one (0).
	 */
	public int getParticipantNum() {
		if (this.participants == null)
			return -1;
		else
			return this.participants.size();
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public int compareTo(MCUMeeting another) {
		return this.date.compareTo(another.date);
	}

	public String getPartiesSequence() {
		return partiesSequence;
	}

	public void setPartiesSequence(final String partiesSequence) {
		this.partiesSequence = partiesSequence;
		// Ids are appended to the existing participant list rather than replacing it, and
		// addParticipant ignores ids already present.
		if (!TextUtils.isEmpty(partiesSequence)) {
			// build meeting participant list ...
			final ContactService contactService = AppEngine.getInstance()
					.getContactService();
			final String[] ids = partiesSequence.split(",");
			// For example "a, b,,c" splits into "a", " b", "" and "c". The empty piece is skipped
			// and " b" is trimmed, so the lookups are for a, b and c.
			for (final String remoteId : ids) {
				if (!TextUtils.isEmpty(remoteId)) {
					final NgnContact c = contactService
							.getContactByNumber(remoteId.trim());
					if (participants == null) {
						participants = new MCUMeetingParticipantList();
					}
					participants.addParticipant(new MCUMeetingParticipant(c));
				}
			}
		}

	}

	public Bundle getExtra() {
		// A null field, from setExtra never receiving a bundle, yields null rather than an empty
		// Bundle.
		if(extra!=null){
			Bundle b = new Bundle();
			int pos = 0;
			int sep;
			// For example "k1@_@_@v1_@_@_k2@_@_@_@_@_" gives k1=v1 and an empty k2. After each
			// entry pos jumps past the entry separator, and the loop ends once no pair separator
			// remains.
			while ((sep = extra.indexOf(PAIR_SEPARATOR, pos)) >= 0){
				// look for the entry end after the pair separator so an empty string value is restored
				int end = extra.indexOf(EXTRA_SEPARATOR, sep + PAIR_SEPARATOR.length());
				// An entry with no trailing separator runs to the end of the string.
				if (end < 0) end = extra.length();
				b.putString(extra.substring(pos, sep), extra.substring(sep + PAIR_SEPARATOR.length(), end));
				pos = end + EXTRA_SEPARATOR.length();
			}
			return b;
		}
		else return null;
			
		
	}

	public void setExtra(Bundle extra) {
		// A null bundle leaves any earlier extra string untouched.
		if(extra==null) return;
		StringBuilder sb = new StringBuilder();
		for (String item: extra.keySet()){
			// Every value is read with getString. A null string value is appended as the text null
			// and comes back from getExtra as that text.
			sb.append(item).append(PAIR_SEPARATOR).append(extra.getString(item)).append(EXTRA_SEPARATOR);
		}
		this.extra = sb.toString();
	}

	public String getMeetingGroupName() {
		return meetingGroupName;
	}

	public void setMeetingGroupName(String meetingGroupName) {
		this.meetingGroupName = meetingGroupName;
	}

	public boolean getAudioOnly() {
		return audioOnly;
	}

	public void setAudioOnly(boolean mode) {
		this.audioOnly = mode;
		
	}

}
