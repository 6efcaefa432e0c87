/*
 * Keeps participants in data and their VMeet ids in idSet at matching positions. Existence and
 * index queries go through idSet, and the index found there is then used on data. The add methods
 * reject null participants and ids already present, and the add, remove and sort methods change
 * both lists together. getKeyFromParticipantIds sorts by user id, rebuilds idSet to match and
 * returns the joined user ids.
 */
package com.pelnerio.norlevan.mcu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MCUMeetingParticipantList implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<MCUMeetingParticipant> data ;
	/**
	 * A List rather than a Set because its positions must line up with data.
	 */
	private List<String> idSet;
	
	public MCUMeetingParticipantList() {
		this.data = new ArrayList<MCUMeetingParticipant>();
		this.idSet = new ArrayList<String>();
	}

	public MCUMeetingParticipantList(List<MCUMeetingParticipant> data) {
		// The given list is kept as is, not copied, and duplicate ids in it are not removed.
		this.data = data;
		this.idSet = new ArrayList<String>();
		for(MCUMeetingParticipant participant: data){
			idSet.add(participant.getContact().getVMeetId());
		}
	}

	public void setData(List<MCUMeetingParticipant> data) {
		this.data = data;
		this.idSet = new ArrayList<String>();
		for(MCUMeetingParticipant participant: data){
			idSet.add(participant.getContact().getVMeetId());
		}
	}
	
	public int size(){
		return data.size();
	}
	
	public List<MCUMeetingParticipant> getData() {
		return data;
	}

	public boolean addParticipant(MCUMeetingParticipant participant){
		if(participant==null) return false;
		
		if(!isParticipantExisted(participant.getContact().getVMeetId())){
			idSet.add(participant.getContact().getVMeetId());
			// Returns the result of data.add, which is true for an ArrayList.
			return data.add(participant);
		}else{
			return false;
		}
	}
	
	public boolean addParticipantTop(MCUMeetingParticipant participant) {
		if (participant == null)
			return false;

		if (!isParticipantExisted(participant.getContact().getVMeetId())) {
			// Inserting at 0 in both lists keeps each id at the same index as its participant.
			idSet.add(0, participant.getContact().getVMeetId());
			data.add(0, participant);
			return true;
		} else {
			return false;
		}
	}
	
	public boolean updateParticipantRole(String id,MCUMeetingParticipant.Role role) {
		if (!isParticipantExisted(id)) {
			return false;
		}
		
		// The index comes from idSet and is used on data, relying on the two lists staying
		// aligned.
		int index = getParticipantIndex(id);
		MCUMeetingParticipant p = data.get(index);
		p.setRole(role);
		return true;
	}
	
	public boolean removeParticipant(MCUMeetingParticipant participant) {
		if (participant == null ||!isParticipantExisted(participant.getContact().getVMeetId())){
			return false;
		}else{
			// idSet drops the first matching id string, while data drops the element equal to
			// participant.
			idSet.remove(participant.getContact().getVMeetId());
			return data.remove(participant);
		}
	}
		
	/**
	 * Matching here is exact and case-sensitive, unlike getParticipantByNorlevanId.
	 */
	public MCUMeetingParticipant removeParticipantByNorlevanId(String norlevanId) {
		if (norlevanId == null ||norlevanId.length()==0|| !isParticipantExisted(norlevanId)){
			return null;
		}else{
			int index = getParticipantIndex(norlevanId);
			if(index==-1) return null;
			idSet.remove(norlevanId);
			return data.remove(index);
		}
	}
	
	public MCUMeetingParticipant removeParticipantAtIndex(int index) {
		if (index >= data.size() || index < 0){
			return null;
		}else{
			// The bounds check on idSet keeps a shorter idSet from throwing here.
			if(index < idSet.size())idSet.remove(index);
			return data.remove(index);
		}
	}
	
	public MCUMeetingParticipant getParticipantByNorlevanId(String norlevanId) {
		// Linear, case-insensitive scan of data rather than idSet. A null id matches nothing and
		// gives null.
		for (MCUMeetingParticipant mp :data){
			if (mp.getContact().getVMeetId().equalsIgnoreCase(norlevanId)){
				return mp;
			}
		}
		return null;
	}

	public MCUMeetingParticipant getParticipantAtIndex(int index) {
		if(index<0||index>=data.size())return null;
		return data.get(index);
	}
	
	public boolean isParticipantExisted(String id){
		return idSet.contains(id);
	}
	
	public int getParticipantIndex(String id){
		return idSet.indexOf(id);
	}
	
	/**
	 * Sorts the list in place by user id, ignoring case, which changes the order getData returns;
	 * idSet is rebuilt in the same order.
	 * The ids are joined without a separator, e.g. "bob" and "Alice" give "Alicebob".
	 */
	public String getKeyFromParticipantIds()
	{
		 Collections.sort(data, new Comparator<MCUMeetingParticipant>(){
			    public int compare(MCUMeetingParticipant left, MCUMeetingParticipant right) {
			        return compareByUserId(left, right);
			    }
			    public int compareByUserId(MCUMeetingParticipant left, MCUMeetingParticipant right) {
			        return left.getContact().getUserId().compareToIgnoreCase(right.getContact().getUserId());
			    }
			});
		
		StringBuilder builder = new StringBuilder();
		// Cleared and refilled in the new sorted order, so indexes still match data.
		idSet.clear();
		for (MCUMeetingParticipant participant : data) {
			idSet.add(participant.getContact().getVMeetId());
			builder.append(participant.getContact().getUserId());
		}
		return builder.toString();
	}

	

}
