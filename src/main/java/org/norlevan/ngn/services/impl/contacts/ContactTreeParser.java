/*
 * Builds id-keyed group maps from a JSON directory depth first and attaches each group's member
 * users. parseResponse wraps parseGroup, which reads the top-level groups, adds a synthetic root
 * "0" when there are several, and recurses through parseSubGroups into each sub_group. After a
 * node's subgroups are handled, addGroupUsers appends the users listed under group_users to that
 * node's child list, so a single list can mix groups and users. selfContact is a parsed user whose
 * id matches the configured identity inside an eligible group. Each child list is then sorted by
 * priority, with groups before users, then by name.
 */
package org.norlevan.ngn.services.impl.contacts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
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

public class ContactTreeParser {

	/**
	 * A list can hold both subgroup contacts and user contacts. Users get no list of their own and
	 * are not put into contactsById.
	 */
	public Map<String, List<NgnContact>> groupChildren = new LinkedHashMap<String, List<NgnContact>>();
	public Map<String, NgnContact> contactsById = new LinkedHashMap<String, NgnContact>();
	public NgnContact selfContact; // my own contact
	/**
	 * While empty, any group may contain the user's own contact.
	 */
	private Set<String> myGroupIds = new TreeSet<String>();

	public boolean upToDate = true;
	public String hash;
	/**
	 * Gets a leading "0" added so it compares equal to ids from parseContact, which adds one the
	 * same way: "12345" becomes "012345" while "0123" stays as it is, and an empty setting becomes
	 * "0".
	 */
	private String identity = "";
	
	public ContactTreeParser() {
		identity = NgnEngine.getInstance().getConfigService().getStringOrDefault("IDENTITY_IMPI", "");
		if (!identity.startsWith("0")) {
			identity = "0" + identity;
		}
	}
	
	/**
	 * Returns false only when the text is not a JSON object or an exception escapes parseGroup,
	 * for example from sorting. An up-to-date response or a partly broken tree still returns true.
	 */
	public boolean parseResponse(String jsonResponse)
	{
		try {
			JSONObject gc = new JSONObject(jsonResponse);
			parseGroup(gc);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private void parseGroup(JSONObject gc) {
		boolean hasGroup = gc.has("group");
		NgnContact root = null;
		// Returning here leaves upToDate at its initial true.
		if (!hasGroup) {
			return;
		}
		try {
			// With "uptodate" equal to 1 nothing else is read or sorted and hash keeps its
			// previous value; any other value, or none, means a full tree follows.
			upToDate = (gc.has("uptodate") ? gc.getInt("uptodate") : 0) == 1;
			if (upToDate == true) {
				DebugLog.logContact("3500 DONE due to up-to-date = TRUE");
				return;
			} else {
				hash = gc.has("hash") ? gc.getString("hash") : "";
				DebugLog.logContact("3500 CONTINUE with new hash = " + hash);
			}
			
			// my_group: comma-separated ids of the groups I belong to
			if (gc.has("my_group")) {
				String[] _myGroups = gc.getString("my_group").split(",");
				for (String myGroup : _myGroups) {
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
			
			int rootUserCount = 0;
			for (int i = 0; i < length; i++) {
				try {
					JSONObject group = groupList.getJSONObject(i);
					String groupName = group.getString("group_name");
					String groupId = group.getString("group_id");
					int priority = group.getInt("priority");
					int groupUserCount = group.has("group_user_count") ? group.getInt("group_user_count") : 0;
					int subgroupUserCount = group.has("subgroup_user_count") ? group.getInt("subgroup_user_count") : 0;
					// The root's subgroup count sums the group and subgroup counts of every
					// top-level group, e.g. (5, 10) and (3, 0) give 18.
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
					// Each subtree, including its users, is fully built before the next sibling is
					// read, so recursion depth follows tree depth.
					parseSubGroups(group, contact);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (root != null) {
				root.setSubgroupUserCount(rootUserCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Comparator<NgnContact> cmp = new GroupTreeComparator();		
		// sort each group by priority (DESC), groups before users, then name (ASC)
		for (List<NgnContact> c : groupChildren.values()) {
			if (c.size() > 1) {
				synchronized(c) {
					Collections.sort(c, cmp);
				}
			}
		}
	}

	private void parseSubGroups(JSONObject parentGroupNode, NgnContact parentGroupContact) {		
		if (!parentGroupNode.has("sub_group")) {
			// 如果含有用户则加入进去
			addGroupUsers(parentGroupNode, parentGroupContact, groupChildren.get(parentGroupContact.getUserId()));
			return;
		}
		
		try {
			JSONArray subGroups = parentGroupNode.getJSONArray("sub_group");
			int length = subGroups.length();
			for (int i = 0; i < length; i++) {
				try {
					JSONObject groupNode = subGroups.getJSONObject(i);
					String groupName = groupNode.getString("group_name");
					String groupId = groupNode.getString("group_id");
					int priority = groupNode.getInt("priority");
					int groupUserCount = groupNode.has("group_user_count") ? groupNode.getInt("group_user_count") : 0;
					int subgroupUserCount = groupNode.has("subgroup_user_count") ? groupNode.getInt("subgroup_user_count") : 0;
					
					NgnContact groupContact = new NgnContact(groupId, groupId, groupName); // groupId as NgnContact.userId
					groupContact.setTreeElement(1);
					groupContact.setType(Type.Cug);
					groupContact.setPriority(priority);
					groupContact.setGroupUserCount(groupUserCount);
					groupContact.setSubgroupUserCount(subgroupUserCount);
					
					groupContact.setGroupId(parentGroupContact.getUserId());
					// The path grows by one level per step, e.g. "Root > A" for a child of A whose
					// path is "Root".
					groupContact.setGroupName((TextUtils.isEmpty(parentGroupContact.getGroupName()) ? "" : parentGroupContact.getGroupName() + " > ") + parentGroupContact.getDisplayName());
					
					groupChildren.get(parentGroupContact.getUserId()).add(groupContact);
					contactsById.put(groupContact.getUserId(), groupContact);
					groupChildren.put(groupContact.getUserId(), new ArrayList<NgnContact>());
					parseSubGroups(groupNode, groupContact);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 如果含有用户则加入进去
			addGroupUsers(parentGroupNode, parentGroupContact, groupChildren.get(parentGroupContact.getUserId()));			
		} catch (JSONException e) {
			// When sub_group is not an array, neither the subgroups nor the users of this node are
			// added.
			e.printStackTrace();
		}
	}

	/**
	 * 群内添加会员
	 * @param parentGroupNode：父群节点
	 * @param parentGroupContact：父群contact
	 * @param groupMembers：根据父群contact的id取到的children群成员
	 */
	private void addGroupUsers(JSONObject parentGroupNode, NgnContact parentGroupContact, List<NgnContact> groupMembers) {
		if (!parentGroupNode.has("group_users")) {
			return;
		}
		// Computed once per group: it holds only while no self contact exists yet and the group is
		// in my_group, or my_group gave no ids. For example, with myGroupIds {"7"} only users of
		// group 7 are checked.
		boolean findSelf = selfContact == null && (myGroupIds.isEmpty() || myGroupIds.contains(parentGroupContact. getUserId()));
		try {
			// If group_users or users is missing or of the wrong type, the exception is caught;
			// users added before a failing entry stay in the list.
			JSONArray users = parentGroupNode.getJSONObject("group_users").getJSONArray("users");
			int length = users.length();
			for (int i = 0; i < length; i++) {
				// parseContact returns null for an entry missing a required field, and that user
				// is skipped.
				NgnContact contact = RemoteContactRunner.parseContact(users.getJSONObject(i));
				if (contact == null) {
					continue;
				}
				contact.setType(Type.Cug);
				contact.setGroupName((TextUtils.isEmpty(parentGroupContact.getGroupName()) ? "" : parentGroupContact.getGroupName() + " > ") + parentGroupContact.getDisplayName());
				contact.setGroupId(parentGroupContact.getUserId());
				
				groupMembers.add(contact);
				// The second test also accepts an identity that equals the id with one extra
				// leading "0". findSelf stays set for the rest of this group, so a later match in
				// the same group replaces an earlier one.
				if (findSelf && (identity.equals(contact.getUserId()) || identity.equals("0" + contact.getUserId()))) {
					selfContact = contact;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class GroupTreeComparator implements Comparator {
		public int compare(Object node1, Object node2) {
			return compareContacts((NgnContact) node1, (NgnContact) node2);
		}

		public int compareContacts(NgnContact contact1, NgnContact contact2) {
			int compareByPriority = compareInts(contact2.getPriority(), contact1.getPriority());
			if (compareByPriority == 0) { // the same priority
				// The arguments are swapped so that the contact whose isGroup() is true sorts
				// first: group versus user gives (false, true) in compareBooleans, which returns
				// -1.
				int compareByGroup = compareBooleans(contact2.isGroup(), contact1.isGroup());
				if (compareByGroup == 0) { // both are group (or user) => compare by name
					String str1 = contact1.getDisplayName();
					String str2 = contact2.getDisplayName();
					str1 = (PinyinUtils.startsWithChinese(str1) ? PinyinUtils.toPinyinFirst(str1) : str1);
			        str2 = (PinyinUtils.startsWithChinese(str2) ? PinyinUtils.toPinyinFirst(str2) : str2);
					// Names starting with Chinese are compared by their PinyinUtils.toPinyinFirst
					// form, ignoring case.
					return str1.compareToIgnoreCase(str2);
				} else {
					return compareByGroup;
				}
			}
			return compareByPriority;
		}
		
		private int compareInts(int int1, int int2) {
			// Explicit comparison avoids the overflow that subtracting extreme priorities could
			// cause.
			return int1 < int2 ? -1 : (int1 == int2 ? 0 : 1);
		}

		private int compareBooleans(boolean b1, boolean b2) {
			return (b1 == b2) ? 0 : (b1 ? 1 : -1);
		}
	}
}
