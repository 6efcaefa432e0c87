/*
 * Serializable meeting-group record whose membership is stored as a comma-separated string and
 * turned into contact objects on demand. getListMembers splits that string and cuts each entry
 * containing @ down to the text before its last @ through parseName. It then resolves the names
 * via the engine's contact service and caches the result in listMembers. getKeyFromMemberIds
 * builds on that cached list, loading it first if needed.
 */
package org.norlevan.ngn.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.norlevan.wifi.NgnEngine;

public class NgnMeetingGroup implements Serializable {

	public static final String STATUS_CREATED_NOK = "created_nok";
	public static final String STATUS_CREATED_OK = "created_ok";
	public static final String STATUS_DELETED = "deleted";
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String creatorId;
	private long createdTime;
	/**
	 * New groups start as created_ok, and setStatus turns null into an empty string, so getStatus
	 * never returns null.
	 */
	private String status = STATUS_CREATED_OK;
	private String avatar;
	private String members;
	private List<NgnContact> listMembers;
	private int priority;

	public NgnMeetingGroup() {

	}

	public NgnMeetingGroup(String groupId) {
		setId(groupId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long created) {
		this.createdTime = created;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}

	public List<NgnContact> getListMembers() {
		// members must be set first, since a null string here throws NullPointerException.
		String[] list = getMembers().split(",");
		List<String> lstNames = new ArrayList<String>();
		for (String item : list) {
			if (item.contains("@")) {
				lstNames.add(NgnMeetingGroup.parseName(item));
			} else {
				lstNames.add(item);
			}
		}
		// Each call replaces the cached list with a fresh lookup result.
		listMembers = new ArrayList<NgnContact>(NgnEngine.getInstance()
				.getContactService().findContacts(lstNames));
		return listMembers;
	}

	public void setListMembers(List<NgnContact> listMembers) {
		this.listMembers = listMembers;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = (status == null) ? "" : status;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Returns the text before the last @: "1001@host" gives "1001" and "a@b@c" gives "a@b"; null
	 * stays null, while a leading @ or no @ at all gives an empty string.
	 */
	public static String parseName(String fullName) {
		if (fullName == null) {
			return null;
		}
		int idx = fullName.lastIndexOf("@");
		if (idx <= 0) {
			return "";
		} else {
			return fullName.substring(0, idx);
		}
	}

	public String getInfo() {
		return "[" + id + ", " + name + "] " + creatorId + ", " + createdTime
				+ ", status:" + status + ", pri:" + priority + ", members: "
				+ members
				+ ", member size: "
				+ (listMembers == null ? "null-members" : listMembers.size());
	}

	public String getKeyFromMemberIds() {
		if (this.listMembers == null) getListMembers();
		if (this.listMembers == null || this.listMembers.isEmpty()) {
			return "";
		}
		// Sorts the cached list in place, ignoring case, so the key does not depend on the order
		// in which members were stored; ids "b2" and "A1" yield "A1b2", with no separator.
		Collections.sort(this.listMembers, new Comparator() {

			@Override
			public int compare(Object obj1, Object obj2) {
				return compareContacts((NgnContact) obj1, (NgnContact) obj2);
			}

			public int compareContacts(NgnContact o1, NgnContact o2) {
				return o1.getUserId().compareToIgnoreCase(o2.getUserId());
			}
		});
		StringBuilder key = new StringBuilder();
		for (NgnContact contact : this.listMembers){
			key.append(contact.getUserId());
		}
		return key.toString();
	}


}
