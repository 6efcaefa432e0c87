/*
 * Turns a JSON group directory into an id-keyed map of group contacts and a map from each group to
 * its direct child groups, working breadth first. parse reads the top-level "group" array, adds a
 * synthetic root "0" when there are several top-level groups, and queues each group with its JSON
 * in pending. A drain loop then feeds each queued node to parseSubGroups, which appends its
 * children to the queue, so groups are handled level by level. While draining, the first queued
 * group listed in my_group gets a selfContact built from the configured identity. Finally each
 * child list with more than one entry is sorted by priority, then name.
 */
package org.norlevan.ngn.services.impl.contacts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnContact.Type;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.PinyinUtils;

/**
 * Fields accumulate across calls to parse and are never cleared, so parsing twice on one instance
 * merges both results.
 */
public class ContactGroupParser {
	/**
	 * FIFO queue: poll takes from the head and add appends to the tail, which gives the
	 * breadth-first order.
	 */
	private LinkedList<PendingNode> pending = new LinkedList<PendingNode>();
	/**
	 * Keyed by a group's userId, which is its group_id. Every group gets an empty list when it is
	 * created, so get() on an already created parent never returns null; leaf groups keep an empty
	 * list.
	 */
	public Map<String, List<NgnContact>> groupChildren = new LinkedHashMap<String, List<NgnContact>>();
	/**
	 * Insertion-ordered; a repeated group_id overwrites the earlier contact, and the matching
	 * groupChildren.put replaces its child list.
	 */
	public Map<String, NgnContact> contactsById = new LinkedHashMap<String, NgnContact>();
	public NgnContact selfContact; // my own contact
	private Set<String> myGroupIds = new TreeSet<String>();
	/**
	 * Starts true, so isUpToDate() also reports true when parse returns early because "group" is
	 * missing.
	 */
	private boolean upToDate = true;
	/**
	 * Stays null on a fresh instance unless a response that is not up to date is parsed; it
	 * becomes "" when that response has no "hash".
	 */
	public String hash; 
	
	public boolean isUpToDate() {
		return upToDate;
	}
	
	public void parse(JSONObject gc) {
		boolean hasGroup = gc.has("group");
		NgnContact root = null;
		if (!hasGroup) {
			return;
		}
		try {
			// Any "uptodate" value other than 1, or no value at all, means a full tree follows.
			// With 1 the method returns before parsing or sorting, so the maps stay empty.
			upToDate = (gc.has("uptodate") ? gc.getInt("uptodate") : 0) == 1;
			if (upToDate == true) {
				DebugLog.logContact("3100 stop now due to up-to-date = TRUE");
				return;
			} else {
				hash = gc.has("hash") ? gc.getString("hash") : "";
				DebugLog.logContact("3100 CONTINUE with new hash = " + hash);
			}
			
			// my_group: comma-separated ids of the groups I belong to
			if (gc.has("my_group")) {
				// "12, 34" splits into "12" and " 34", which trimming turns into "34"; an empty
				// string yields a single "" entry.
				String[] myGroups = gc.getString("my_group").split(",");
				for (String myGroup : myGroups) {
					myGroupIds.add(myGroup.trim());
				}
			}
			
			JSONArray groupList = gc.getJSONArray("group");
			int length = groupList.length();
			// more than one top-level group: add a synthetic root with id "0"
			if (length > 1) {
				root = new NgnContact("0", "");
				root.setGroupName(RemoteContactRunner.getRootGroupName());
				root.setTreeElement(2);
				root.setType(Type.Cug);
				contactsById.put("0", root);
				groupChildren.put("0", new ArrayList<NgnContact>());
			}
			
			int rootUserCount=0;
			for (int i = 0; i < length; i++) {
				try {
					JSONObject group = groupList.getJSONObject(i);
					String groupName = group.getString("group_name");
					String groupId = group.getString("group_id");
					int priority = group.getInt("priority");
					int groupUserCount = group.has("group_user_count") ? group.getInt("group_user_count") : 0;
					int subgroupUserCount = group.has("subgroup_user_count") ? group.getInt("subgroup_user_count") : 0;
					// The root's subgroup count is the sum over top-level groups, e.g. counts (5,
					// 10) and (3, 0) give 18; it is only stored when a root exists.
					rootUserCount += (groupUserCount + subgroupUserCount);
					
					NgnContact contact = new NgnContact(groupId, groupId, groupName); // groupId as NgnContact.userId
					contact.setType(Type.Cug);
					contact.setPriority(priority);
					contact.setGroupUserCount(groupUserCount);
					contact.setSubgroupUserCount(subgroupUserCount);

					if (root != null) {
						contact.setTreeElement(1);
						contact.setGroupId(root.getUserId());
						contact.setGroupName(root.getDisplayName());
						
						groupChildren.get(root.getUserId()).add(contact);
					} else {
						contact.setTreeElement(2);
						contact.setGroupId("0"); // fake group
					}
					contactsById.put(contact.getUserId(), contact);
					
					groupChildren.put(contact.getUserId(), new ArrayList<NgnContact>());
					pending.add(new PendingNode(contact, group));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (root != null) {
				root.setSubgroupUserCount(rootUserCount);
			}
		} catch (Exception E) {
			E.printStackTrace();
		}
		
		///////////////////////////////////////////
		
		if (!pending.isEmpty()) {
			// Each poll may enqueue more nodes, and the loop ends when a level adds none. Because
			// shallower groups are polled first, selfContact lands in the shallowest matching
			// group.
			while (!pending.isEmpty()) {
				PendingNode node = pending.poll();
				parseSubGroups(node.contact, node.object);
			}
		}
		
		Comparator<NgnContact> cmp = new PriorityNameComparator();		
		// sort each group by priority (DESC) then name (ASC)
		for (List<NgnContact> c : groupChildren.values()) {
			if (c.size() > 1) {
				synchronized(c) {
					Collections.sort(c, cmp);
				}
			}
		}
	}

	private void parseSubGroups(NgnContact parent, JSONObject group) {
		// my own contact, placed in the first of my groups that is reached
		if (selfContact == null && myGroupIds.contains(parent.getUserId())) {
			String selfImpi = NgnEngine.getInstance().getConfigService().getStringOrDefault("IDENTITY_IMPI", "");
			NgnContact myContact = new NgnContact(selfImpi, selfImpi);
			myContact.setType(Type.Cug);
			// The path is the parent's path plus " > " plus the parent's name, e.g. path "Root"
			// and parent "Sales" give "Root > Sales"; when the parent has no path, only its name
			// is used.
			myContact.setGroupName((TextUtils.isEmpty(parent.getGroupName()) ? "" : parent.getGroupName() + " > ") + parent.getDisplayName());
			myContact.setGroupId(parent.getUserId());
			selfContact = myContact;
		}
		
		if (!group.has("sub_group")) {
			return;
		}
		
		try {
			JSONArray subGroups = group.getJSONArray("sub_group");
			int length = subGroups.length();
			for (int i = 0; i < length; i++) {
				try {
					JSONObject sub = subGroups.getJSONObject(i);
					String groupName = sub.getString("group_name");
					String groupId = sub.getString("group_id");
					int priority = sub.getInt("priority");
					int groupUserCount = sub.has("group_user_count") ? sub.getInt("group_user_count") : 0;
					int subgroupUserCount = sub.has("subgroup_user_count") ? sub.getInt("subgroup_user_count") : 0;
					
					NgnContact contact = new NgnContact(groupId, groupId, groupName); // groupId as NgnContact.userId
					contact.setTreeElement(1);
					contact.setType(Type.Cug);
					contact.setPriority(priority);
					contact.setGroupUserCount(groupUserCount);
					contact.setSubgroupUserCount(subgroupUserCount);
					
					contact.setGroupId(parent.getUserId());
					contact.setGroupName((TextUtils.isEmpty(parent.getGroupName()) ? "" : parent.getGroupName() + " > ") + parent.getDisplayName());
					
					// The parent received its list when it was created, so this get() is not null.
					groupChildren.get(parent.getUserId()).add(contact);
					
					contactsById.put(contact.getUserId(), contact);
					
					groupChildren.put(contact.getUserId(), new ArrayList<NgnContact>());
					// The child is queued rather than recursed into, so its own sub_group is read
					// in a later poll.
					pending.add(new PendingNode(contact, sub));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	///////////////////////////////////////////
	public static String describeContact(NgnContact contact)
	{
		if (contact == null) {
			return "NULL parameter in @getGroupInfo";
		}
		StringBuilder res = new StringBuilder();
		res.append(contact.getPriority()).append(", ");
		res.append(contact.getUserId()).append(", ");
		res.append(contact.getDisplayName()).append(", ");
		res.append(contact.getGroupId()).append(", ");
		res.append(contact.getGroupName()).append(", ");
		res.append("GUC = ").append(contact.getGroupUserCount()).append(", ");
		res.append("SGUC = ").append(contact.getSubgroupUserCount()).append(", ");
		res.append("element=").append(contact.getTreeElement());
		return res.toString();
	}
	
	/**
	 * Pairs a built contact with its JSON source so that the drain loop can read its sub_group
	 * later.
	 */
	private class PendingNode {
		public PendingNode(NgnContact contact, JSONObject object) {
			this.contact = contact;
			this.object = object;
		}

		public NgnContact contact;
		public JSONObject object;
	}

	private class PriorityNameComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return compareContacts((NgnContact) o1, (NgnContact) o2);
		}

		public int compareContacts(NgnContact c1, NgnContact c2) {
			// The arguments are swapped to get descending order, e.g. priority 5 sorts before 2.
			int byPriority = compareInts(c2.getPriority(), c1.getPriority());
			if (byPriority == 0) { // the same priority => compare by name
				String str1 = c1.getDisplayName();
				String str2 = c2.getDisplayName();
				// Names starting with Chinese are compared through PinyinUtils.toPinyinFirst so
				// they interleave with Latin names, and case is ignored.
				String arg1 = (PinyinUtils.startsWithChinese(str1) ? PinyinUtils.toPinyinFirst(str1) : str1);
		        String arg2 = (PinyinUtils.startsWithChinese(str2) ? PinyinUtils.toPinyinFirst(str2) : str2);
				return arg1.compareToIgnoreCase(arg2);
			}
			return byPriority;
		}
		
		private int compareInts(int int1, int int2) {
			// Uses explicit comparison rather than subtraction, which could overflow for extreme
			// priorities.
			return int1 < int2 ? -1 : (int1 == int2 ? 0 : 1);
		}
	}	
}
