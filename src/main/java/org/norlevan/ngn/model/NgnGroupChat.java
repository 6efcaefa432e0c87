/*
 * Holds a group chat or meeting: id, name, creator, timestamps, status, priority, mode, and
 * members stored as one comma-separated id string. getListMembers and getStringContact turn that
 * string into NgnContact objects through the engine's contact service and cache them in
 * listMembers. sortAlphabetical then sorts that cache in place. getStringContact reuses the cache
 * when it is present, while getListMembers rebuilds it on every call.
 */
package org.norlevan.ngn.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.norlevan.wifi.NgnEngine;

public class NgnGroupChat implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String name = "";
	private String creatorId;
	private long createdTime;
	private String avatar;
	/**
	 * Comma-separated member ids, possibly with an @ suffix. It must be non-null before
	 * getListMembers or getStringContact split it.
	 */
	private String members;
	private String status;
	private long priority;
	private int mode = 0;
	private long endMeetingTime = 0l;

	/**
	 * Cache of resolved members; setListMembers replaces it and getInfo reports its size.
	 */
	private List<NgnContact> listMembers;

	public NgnGroupChat(){
	}
	
	public NgnGroupChat(String id){
		this.setId(id);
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

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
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
		// Each part containing @ is cut to the text before its last @, so "a,b@x" yields lookup
		// ids a and b. An empty members string yields one empty id.
		String[] strMembers = getMembers().split(",");
		List<String> list = new ArrayList<String>();
		for (String member : strMembers) {
			if (member.contains("@"))
				list.add(parseName(member));
			else
				list.add(member);
		}

		// Copied into a new ArrayList, so sorting the cache does not reorder the collection the
		// service returned.
		listMembers = new ArrayList<NgnContact>(NgnEngine.getInstance()
				.getContactService().findContacts(list));

		return listMembers;
	}

	public void setListMembers(List<NgnContact> listMembers) {
		this.listMembers = listMembers;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String type) {
		this.status = type;
	}

	public long getPriority() {
		return priority;
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}

	public static String parseName(String norlevanId) {
		// "bob@host" gives "bob" and "a@b@c" gives "a@b". No @ (index -1) or a leading @ (index 0)
		// gives "".
		if(norlevanId == null) return null;
		int index = norlevanId.lastIndexOf("@");
		
		if(index <= 0)
			return "";
		
		return norlevanId.substring(0, index);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public long getEndMeetingTime() {
		return endMeetingTime;
	}
	
	public void setEndMeetingTime(long endMeetingTime) {
		this.endMeetingTime = endMeetingTime;
	}
	
	public String getInfo() {
		// Shows null-members when the cache has not been built.
		return "[" + id + ", " + name + "] " + creatorId + ", " + createdTime 
				+ ", status:" + status  + ", pri:" + priority
				+ ", members: " + members 
				+ ", member size: " + (listMembers == null ? "null-members" : listMembers.size())
				+ ", mode: " + mode
				+ ", endMeetingTime: " + endMeetingTime;
	}
 	
	public String getStringContact() {
		// Builds the cache only when it is null; a list set or built earlier is used as is.
		if (null == listMembers) {
			String[] strMembers = getMembers().split(",");
			List<String> list = new ArrayList<String>();
			for (String member : strMembers) {
				if (member.contains("@"))
					list.add(parseName(member));
				else
					list.add(member);
			}

			listMembers = new ArrayList<NgnContact>(NgnEngine.getInstance()
					.getContactService().findContacts(list));
		}
		final StringBuilder sb = new StringBuilder();
		// Sorts the cached list in place, which also reorders any list previously returned by
		// getListMembers or passed to setListMembers.
		sortAlphabetical();
		// Names are joined with no separator, so "Ann" and "Bob" give "AnnBob".
		for (NgnContact norlevanContact : listMembers) {
			sb.append(norlevanContact.getDisplayName());
		}
		return sb.toString();
	}
	
	/**
	 * listMembers must be non-null.
	 */
	public void sortAlphabetical() {
		// Case-insensitive. Names equal ignoring case are ordered case-sensitively.
		Collections.sort(listMembers, new Comparator<NgnContact>() {
			@Override
			public int compare(NgnContact lhs, NgnContact rhs) {
				return compareByDisplayName(lhs, rhs);
			}
			
			public int compareByDisplayName(NgnContact lhs, NgnContact rhs){
				String thisDisplayName = lhs.getDisplayName();
				String thatDisplayName = rhs.getDisplayName();
				int compareResult = thisDisplayName.compareToIgnoreCase(thatDisplayName);
				// "Bob" sorts before "bob" because 'B' precedes 'b'.
				compareResult = compareResult == 0 ? thisDisplayName.compareTo(thatDisplayName) : compareResult;
				return compareResult;
			}
		});
	}
}
