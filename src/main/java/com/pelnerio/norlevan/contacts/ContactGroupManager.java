/*
 * Manages the user's contact groups and contact membership. It posts form requests to the server
 * through HttpUtil and mirrors successful changes into the shared ContactService store. A lazily
 * created singleton reads the signed-in id and the store in init, and every instance method that
 * builds a PostBuilder request sends that id as user_id. Static helpers map the three built-in
 * English group names to localized resource strings and split contact lists by group for display.
 * It also exchanges friend invite and accept commands over SIP messages, and turns received
 * commands into notifications and dialogs that can add the sender.
 */
package com.pelnerio.norlevan.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.messaging.ChatStartingTask;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.payload.ImPayload;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenDetailContact;
import com.pelnerio.norlevan.service.remote.RosterSync;
import com.pelnerio.norlevan.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.impl.contacts.RemoteContactRunner;
import org.norlevan.ngn.sip.MessageSession;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.HttpUtil.PostBuilder;
import org.norlevan.ngn.utils.PinyinUtils;

public class ContactGroupManager implements Observer {

	private static ContactGroupManager instance;
	private String userId;

	/**
	 * Built-in group names as stored. Index i pairs with localizedGroups[i], and both
	 * localizeGroup and indexOfDefaultGroup rely on that pairing.
	 */
	private static final String[] defaultGroups = { "Friends", "Family", "Colleagues" };
	/**
	 * Loaded once at class initialization from the app resources, so AppConfig must already hold a
	 * context when this class is first touched. Its order must match defaultGroups.
	 */
	private static final String[] localizedGroups = AppConfig.getAppContext().getResources().getStringArray(
			R.array.default_contact_groups);

	/**
	 * Set in init. Each successful server call below updates this local store afterwards.
	 */
	private ContactService contactStore;

	/**
	 * Creates the singleton on first use and runs init at once. init registers the instance as an
	 * observer of the store's CUG contact list.
	 */
	public static ContactGroupManager getInstance() {
		if (instance == null) {
			instance = new ContactGroupManager();
			instance.init();
		}
		return instance;
	}

	/**
	 * Maps a stored group name to its display label. An empty name means the first default group,
	 * an English default name maps to the resource string at the same index, and any other name
	 * passes through unchanged. For example, "Family" yields localizedGroups[1] and "Hiking" stays
	 * "Hiking".
	 */
	public static String localizeGroup(String group) {
		if (group.length() == 0) {
			return localizedGroups[0];
		}
		for (int i = 0; i < defaultGroups.length; i++) {
			if (group.equals(defaultGroups[i])) {
				return localizedGroups[i];
			}
		}
		return group;
	}

	public static String getLocalGroupName(NgnContact contact) {
		return localizeGroup(contact.getGroupName());
	}

	/**
	 * Looks up the contact's group id among the group contacts by user id. When the id is empty or
	 * matches none, it returns a new contact with id "0" named after the contact's localized
	 * group, so both paths give a non-null group.
	 */
	public static NgnContact findGroupContact(NgnContact contact, List<NgnContact> groups) {
		String gid = contact.getGroupId();
		if (!TextUtils.isEmpty(gid)) {
			for (NgnContact c : groups) {
				if (gid.equals(c.getUserId())) {
					return c;
				}
			}
		}
		return new NgnContact("0", localizeGroup(contact.getGroupName()));
	}

	/**
	 * Delegates to localizeGroup, so the argument is treated as a group name and is not looked up
	 * as an id.
	 */
	public static String localizeGroupName(String groupId) {
		return localizeGroup(groupId);
	}

	/**
	 * Returns the index of an English default group, with the empty name counted as 0 as in
	 * localizeGroup. It returns -1 for any other name, including a localized label. fetchContacts
	 * sends this index only when it is above 0.
	 */
	public static int indexOfDefaultGroup(String group) {
		if (group.length() == 0) {
			return 0;
		}
		for (int i = 0; i < defaultGroups.length; i++) {
			if (group.equals(defaultGroups[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Must run before any instance method that posts, since userId and contactStore are only set
	 * here.
	 */
	public void init() {
		userId = AppEngine.getInstance().getImpi();
		contactStore = AppEngine.getInstance().getContactService();
		contactStore.getCugContacts().addObserver(this);
	}

	/**
	 * Undoes init's observer registration and drops the singleton, so the next getInstance builds
	 * a fresh one and re-reads the signed-in id and the store.
	 */
	public void detach() {
		
			contactStore.getCugContacts().deleteObserver(this);
			ContactGroupManager.instance = null;
	}

	/**
	 * Appends each localized default group that the store's group list does not already contain.
	 * size is read before the loop, so an appended default is never compared against another
	 * appended one. An empty list receives all defaults in resource order.
	 */
	public List<String> getGroupsWithDefaults() {
		List<String> list = contactStore.getGroupIds();
		int size = list.size();
		if (size > 0) {
			for (int i = 0; i < localizedGroups.length; i++) {
				boolean isNew = false;
				for (int j = 0; j < size; j++) {
					// isNew stays true only if no existing entry equals this default; the break
					// stops at the first match.
					isNew = !list.get(j).equals(localizedGroups[i]);
					if (!isNew) {
						break;
					}
				}
				if (isNew) {
					list.add(localizedGroups[i]);
				}
			}
		} else {
			list.addAll(Arrays.asList(localizedGroups));
		}
		return list;
	}

	public String getDefaultGroup() {
		return localizedGroups[0];
	}

	 /**
	  * Filters contacts by a case-insensitive key and splits them into one list per localized
	  * group name. The TreeMap comparator puts custom groups first and default groups last, each
	  * part in string order, so a custom group "Alpha" comes before any default label. Each inner
	  * list is then sorted with ContactLoader's comparator.
	  */
	 @SuppressLint("DefaultLocale")
	public static List<List<NgnContact>> groupContacts(List<NgnContact> contacts, CharSequence key) {
		List<List<NgnContact>> listList = new ArrayList<List<NgnContact>>();
		// Sentinel meaning no partition has been opened yet.
		String currentGroup = "@_$_@";
		List<NgnContact> currentPartition = null;
		final Set<String> localizedSet = new HashSet<String>(Arrays.asList(ContactGroupManager.localizedGroups));

		Map<String, List<NgnContact>> groupedContacts = new TreeMap<String, List<NgnContact>>(new Comparator<String>() {

			@Override
			public int compare(String group1, String group2) {
				final boolean l1 = localizedSet.contains(group1);
				final boolean l2 = localizedSet.contains(group2);

				// Returns 1 when only group1 is a default label, -1 when only group2 is, and
				// natural string order when both or neither are.
				if (l1 && !l2)
					return 1;
				if (!(l1 ^ l2))
					return group1.compareTo(group2);
				return -1;
			}
		});

		// Lower-cased once, so each contains check below compares against lower-cased fields.
		if (!TextUtils.isEmpty(key)) {
			key = key.toString().toLowerCase();
		}

		// Holds the list's monitor while iterating, so writers that lock the same list cannot
		// change it mid-loop.
		synchronized (contacts) {
			for (NgnContact contact : contacts) {

				String group = getLocalGroupName(contact);
				String name = contact.getDisplayName();
				String sipId = contact.getSipId();
				String accountName = contact.getAccountName();
				String title = contact.getTitle();

				// && binds tighter than ||. A name match admits any contact, while the account
				// name (in account-based builds) or SIP id, and the title, are checked only for
				// non-group contacts.
				boolean hasKey = TextUtils.isEmpty(key) || name.toLowerCase().contains(key) || !contact.isGroup()
						&& (EsfpProject.isAccountBased() ? accountName.toLowerCase().contains(key)
								|| title.toLowerCase().contains(key) : sipId.toLowerCase().contains(key)
								|| title.toLowerCase().contains(key));
				if (!hasKey) {
					continue;
				}

				PinyinUtils.startsWithChinese(group);

				// On a group change, the current partition is stored and the one already in the
				// map for the new group is resumed. So groups A, B, A in input order still yield
				// one A list holding both A contacts.
				if (!group.equals(currentGroup)) {
					if (!currentGroup.equals("@_$_@")) {
						groupedContacts.put(currentGroup, currentPartition);
						currentPartition = groupedContacts.get(group);
						if (currentPartition == null) {
							currentPartition = new ArrayList<NgnContact>();
						}
					} else {
						currentPartition = new ArrayList<NgnContact>();
					}
				}

				currentPartition.add(contact);
				currentGroup = group;
			}
		}

		// Stores the last open partition, which the loop never writes back. It is null when no
		// contact matched.
		if (currentPartition != null) {
			groupedContacts.put(currentGroup, currentPartition);
		}

		Collection<List<NgnContact>> partitions = groupedContacts.values();
		for (List<NgnContact> partition : partitions) {
			Collections.sort(partition, ContactLoader.getSortComparator());
			listList.add(partition);
		}

		return listList;
	}

	/**
	 * Applies the same key filter to each list of an already grouped map and returns a map keyed
	 * by the source group names in natural order. Each source list is re-partitioned by localized
	 * group name, and each sorted partition is put under the source key. A null list stops the
	 * loop, leaving later groups out of the result.
	 */
	@SuppressLint("DefaultLocale")
	public static Map<String, List<NgnContact>> filterGroupedContacts(Map<String, List<NgnContact>> groupedContacts,
			CharSequence key) {

		Map<String, List<NgnContact>> map = new TreeMap<String, List<NgnContact>>();

		Iterator<String> iterator = groupedContacts.keySet().iterator();
		synchronized (iterator) {
			while (iterator.hasNext()) {

				String group = iterator.next();
				List<NgnContact> contacts = groupedContacts.get(group);

				if (contacts == null) {
					break;
				}

				String currentGroup = "@_$_@";
				List<NgnContact> currentPartition = null;
				Map<String, List<NgnContact>> currentMap = new TreeMap<String, List<NgnContact>>();

				if (!TextUtils.isEmpty(key)) {
					key = key.toString().toLowerCase();
				}

				synchronized (contacts) {
					for (NgnContact contact : contacts) {
						String contactGroup = getLocalGroupName(contact);
						String name = contact.getDisplayName();
						String sipId = contact.getSipId();
						String accountName = contact.getAccountName();

						// Unlike groupContacts, the title is not searched here.
						boolean hasKey = TextUtils.isEmpty(key) || name.toLowerCase().contains(key) || !contact.isGroup()
								&& (EsfpProject.isAccountBased() ? accountName.toLowerCase().contains(key) : sipId
										.toLowerCase().contains(key));
						if (!hasKey) {
							continue;
						}

						PinyinUtils.startsWithChinese(contactGroup);

						if (!contactGroup.equals(currentGroup)) {
							if (!currentGroup.equals("@_$_@")) {
								currentMap.put(currentGroup, currentPartition);
								currentPartition = currentMap.get(contactGroup);
								if (currentPartition == null) {
									currentPartition = new ArrayList<NgnContact>();
								}
							} else {
								currentPartition = new ArrayList<NgnContact>();
							}
						}

						currentPartition.add(contact);
						currentGroup = contactGroup;
					}
				}

				if (currentPartition != null) {
					currentMap.put(currentGroup, currentPartition);
				}

				Collection<List<NgnContact>> partitions = currentMap.values();
				for (List<NgnContact> partition : partitions) {
					Collections.sort(partition, ContactLoader.getSortComparator());
					map.put(group, partition);
				}
			}
		}

		return map;
	}

	/**
	 * Keeps a contact unless both display name and SIP id are non-null and neither contains the
	 * lower-cased name. A null name returns every stored contact, and a null field keeps the
	 * contact.
	 */
	public static List<NgnContact> searchContacts(String name) {
		List<NgnContact> list = new ArrayList<NgnContact>();
		List<NgnContact> stored = AppEngine.getInstance().getContactService().getCugContacts().getItems();
		synchronized (stored) {
			for (NgnContact contact : stored) {
				String display = contact.getDisplayName();
				String sipId = contact.getSipId();

				if (name != null) {
					name = name.toLowerCase();
					if (display != null && !display.toLowerCase().contains(name) && sipId != null
							&& !sipId.toLowerCase().contains(name)) {
						continue;
					}
				}

				list.add(contact);
			}
		}
		return list;
	}

	public static List<NgnContact> getAllContacts() {
		return AppEngine.getInstance().getContactService().getCugContacts().getItems();
	}

	/**
	 * Adds one account on the server under group and returns the contact that fetchContacts
	 * parsed. It returns null on any failure or an empty result.
	 */
	public NgnContact addContact(final String accountName, final String group) {
		List<NgnContact> list = fetchContacts(new String[] { accountName }, group, false);
		return (list != null && list.size() > 0) ? list.get(0) : null;
	}

	/**
	 * Posts an x=3050 request with the comma-joined accounts and the group; a response with code 1
	 * carries a contacts array. In store-only mode, each returned id is moved to the group
	 * locally, and an empty but non-null list signals success. Otherwise the contact is parsed,
	 * tagged with the group, saved, and the store reloaded. Empty responses, other codes and JSON
	 * errors give null.
	 */
	private List<NgnContact> fetchContacts(String[] accountNames, final String group, boolean storeOnly) {
		if (accountNames == null) {
			return null;
		}

		PostBuilder pb = new PostBuilder().addParam("x", "3050").addParam("user_id", userId)
				.addParam("contact", joinIds(accountNames)).addParam("uid_type", "0").addParam("group", group);
		// For example, "Family" adds group_id 1, while "Friends", an empty name, a custom name or
		// a localized name adds none.
		int groupId = ContactGroupManager.indexOfDefaultGroup(group);
		if (groupId > 0) {
			pb.addParam("group_id", String.valueOf(groupId));
		}

		try {
			String content = HttpUtil.post(pb);
			if (TextUtils.isEmpty(content)) {
				return null;
			} else {
				JSONObject json = new JSONObject(content);
				if (json.has("code") && json.getInt("code") == 1) {
					JSONArray array = json.getJSONArray("contacts");
					List<NgnContact> added = new ArrayList<NgnContact>(array.length());
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						String accountName = jsonObject.getString("user_id");
						// Stored account names carry a leading "0", so "12345" becomes "012345".
						// setContactAlias strips it again before posting.
						if (!accountName.startsWith("0")) {
							accountName = "0" + accountName;
						}
						if (storeOnly) {
							contactStore.moveContactToGroup(accountName, group);
						} else {
							// Only the first returned contact is parsed and stored
							NgnContact added2 = RemoteContactRunner.parseContact(jsonObject);
							if (added2 == null) {
								continue;
							}
							added2.setGroupName(group);
							added.add(added2);
							contactStore.saveContact(added2);

							contactStore.loadContacts(true);
							return added;
						}
					}
					return added;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Success needs the store-only fetch to return non-null and, when old groups are given,
	 * deleteGroup to succeed on their comma-joined names sent as one group value. &= does not
	 * short-circuit, so deleteGroup still runs after a failed fetch.
	 */
	public boolean addContactWithGroups(String contactName, String groupName, String[] oldGroups) {
		boolean result = fetchContacts(new String[] { contactName }, groupName, true) != null;
		if (oldGroups != null) {
			result &= deleteGroup(joinIds(oldGroups));
		}
		return result;
	}

	/**
	 * Renames on the server with x=3055 first. The local store is renamed only after code 1, and
	 * its result becomes the return value.
	 */
	public boolean renameGroup(String oldGroup, String newGroup) {
		PostBuilder pb = new PostBuilder().addParam("x", "3055").addParam("user_id", userId)
				.addParam("group", oldGroup).addParam("new_group", newGroup);
		try {
			String content = HttpUtil.post(pb);
			if (TextUtils.isEmpty(content)) {
				return false;
			} else {
				JSONObject json = new JSONObject(content);
				if (json.has("code") && json.getInt("code") == 1) {
					return contactStore.renameGroup(oldGroup, newGroup);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends the alias as a one-entry JSON object keyed by the account without its leading "0",
	 * e.g. {"12345":"Work"}. Returns 0 on code 1, the server's err value on code 0 with err, and
	 * -1 for an empty response, any other reply or a JSON error.
	 */
	public int setContactAlias(String accountName, String alias) {
		if (accountName.startsWith("0")) {
			accountName = accountName.substring(1);
		}

		PostBuilder pb = new PostBuilder();
		JSONObject json = new JSONObject();
		try {
			// putOpt leaves the object empty when alias is null, so "{}" is sent.
			json.putOpt(accountName, alias);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		pb.addParam("x", "3050").addParam("user_id", userId).addParam("contact", accountName)
				.addParam("contact_alias", json.toString());
		try {
			String content = HttpUtil.post(pb);
			if (TextUtils.isEmpty(content)) {
				return -1;
			} else {
				json = new JSONObject(content);
				if (json.has("code") && json.getInt("code") == 1) {
					return 0;
				} else if (json.has("code") && json.getInt("code") == 0 && json.has("err")) {
					return json.getInt("err");
				} else {
					return -1;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns true when at least one account was unknown to the store, whether or not its lookup
	 * or pending add worked. Each unknown account is fetched from the server and added as pending.
	 * It is renamed to the fetched display name only when that add reports true.
	 */
	public boolean addUnknownContacts(List<String> contacts) {
		boolean deleted = false;
		for (String contact : contacts) {
			if (AppEngine.getInstance().getContactService().isUnknownContact(contact)) {
				deleted = true;
				NgnContact ngnContact = getInstance().getContactInfo(contact);
				if (ngnContact != null) {
					if (AppEngine.getInstance().getContactService().addPendingContact(ngnContact)) {
						AppEngine.getInstance().getContactService().renameContact(ngnContact.getKey(),
								ngnContact.getDisplayName());
					}
				}
			}
		}
		return deleted;
	}

	public boolean addUnknownContact(final String accountName) {
		return addUnknownContacts(Arrays.asList(accountName));
	}

	/**
	 * Drops the roster entry before the server call, so the entry is gone even if the removal
	 * request fails.
	 */
	public boolean removeContact(String contactName, String[] oldGroups) {
		RosterSync.getInstance().removeEntry(contactName);

		return removeContactsFromGroups(new String[] { contactName }, oldGroups);
	}

	public boolean removeContacts(String[] contactNames, String[] oldGroups) {
		return removeContactsFromGroups(contactNames, oldGroups);
	}

	/**
	 * Works like addContactWithGroups for several accounts in one request.
	 */
	public boolean addContacts(String[] contactNames, String groupName, String[] oldGroups) {
		boolean result = fetchContacts(contactNames, groupName, true) != null;
		if (oldGroups != null) {
			result &= deleteGroup(joinIds(oldGroups));
		}
		return result;
	}

	/**
	 * Posts x=3060 with the joined accounts. On code 1 the accounts move to pending locally and
	 * the old groups are deleted, and the store reloads whatever those two steps return. Null
	 * contactNames, an empty response, other codes and JSON errors return false.
	 */
	public boolean removeContactsFromGroups(String[] contactNames, String[] oldGroups) {
		if (contactNames == null) {
			return false;
		}
		PostBuilder pb = new PostBuilder().addParam("x", "3060").addParam("user_id", userId)
				.addParam("contact", joinIds(contactNames));
		try {
			String content = HttpUtil.post(pb);
			if (TextUtils.isEmpty(content)) {
				return false;
			} else {
				JSONObject json = new JSONObject(content);
				if (json.has("code") && json.getInt("code") == 1) {
					boolean success = contactStore.moveToPending(contactNames);
					if (oldGroups != null) {
						success &= deleteGroup(joinIds(oldGroups));
					}

					contactStore.loadContacts(true);

					return success;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Comma-joins ids: {"a","b","c"} gives "a,b,c", a single id is returned as is, and null or
	 * empty gives "".
	 */
	private String joinIds(String[] stringIds) {
		if (stringIds == null || stringIds.length == 0) {
			return "";
		} else if (stringIds.length == 1) {
			return stringIds[0];
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(stringIds[0]);
			for (int i = 1; i < stringIds.length; i++) {
				sb.append(",").append(stringIds[i]);
			}
			return sb.toString();
		}
	}

	/**
	 * Deletes on the server only (x=3065) and leaves the local store untouched. The comma-joined
	 * lists that callers pass travel as a single group value.
	 */
	public boolean deleteGroup(String groupName) {
		if (groupName == null) {
			return false;
		}
		PostBuilder pb = new PostBuilder().addParam("x", "3065").addParam("user_id", userId)
				.addParam("group", groupName);
		try {
			String content = HttpUtil.post(pb);
			if (TextUtils.isEmpty(content)) {
				return false;
			} else {
				JSONObject json = new JSONObject(content);
				if (json.has("code") && json.getInt("code") == 1) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies ten profile fields into a Bundle. getString throws for any missing key, so one absent
	 * field makes the whole result null, as does a null reply.
	 */
	public Bundle getUserInfo(String account) {
		Bundle info = new Bundle();
		try {
			JSONObject json = MeetingApi.getUserInfo(account);
			if (json != null) {
				info.putString("id", json.getString("user_id"));
				info.putString("name", json.getString("user_name"));
				info.putString("account", json.getString("accountName"));
				info.putString("email", json.getString("user_email"));
				info.putString("age", json.getString("age"));
				info.putString("dob", json.getString("dob"));
				info.putString("gender", json.getString("gender"));
				info.putString("country", json.getString("country"));
				info.putString("state", json.getString("state"));
				info.putString("city", json.getString("city"));
				return info;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same profile lookup, parsed into an NgnContact by RemoteContactRunner. Returns null when the
	 * lookup gives nothing.
	 */
	public NgnContact getContactInfo(final String account) {
		JSONObject json = MeetingApi.getUserInfo(account);
		if (json != null) {
			return RemoteContactRunner.parseContact(json);
		}
		return null;
	}

	/**
	 * Adds a contact through GroupTask mode 1 with a progress dialog, passing the localized group
	 * label as contact_group. On success the contact is renamed locally to its display name. In
	 * legacy mode it then either starts a chat (when hidden or locked) or sends a friend invite,
	 * and the activity finishes. On failure a toast is shown and the activity stays open.
	 */
	public static void showAddContact(final Activity activity, final String contactId, final String contactGroup) {
		final int modeAdd2 = 1;

		GroupTask.Callback2 addContactCallback = new GroupTask.Callback2() {
			public void onSuccess(Object data) {

				NgnContact contact = (NgnContact) data;
				if (contact != null) {
					AppEngine.getInstance().getContactService().renameContact(contact.getSipId(),
							contact.getDisplayName());
				}

				if (AppConfig.isLegacyMode()) {
					if (AppConfig.isHiddenOrLocked()) {
						final String roomId = ChatUtils.toUserJid(contactId);
						ChatStartingTask task = new ChatStartingTask(activity, roomId);
						task.setListener(new ChatStartingTask.ChatCreateListener() {

							// Only type 1 sessions get the initial IM payload.
							public void onCreated(String roomId, final int type) {
								if (type == 1) {
									GroupChatSession session = new GroupChatSession(roomId);
									session.sendPayload(new ImPayload(roomId));
								}
							}
						});
						task.execute();
					} else {
						sendInvite(contact);
					}
				}

				activity.finish();
			}

			public void onFailure() {
				Context appContext = AppConfig.getAppContext();
				Toast.makeText(appContext, activity.getString(R.string.string_add_contact_nok), Toast.LENGTH_SHORT).show();
			}
		};

		GroupTask addContactTask = new GroupTask(activity, modeAdd2);
		addContactTask.setCallback(addContactCallback);

		Bundle extras = new Bundle();
		extras.putString("contact_id", contactId);
		extras.putString("contact_group", ContactGroupManager.localizeGroupName(contactGroup));
		addContactTask.setExtras(extras);

		addContactTask.execute();
	}

	/**
	 * Fills the template's single %s with the local impi, which the receiver reads back as mid in
	 * handleContactXml. It sends the result to the contact's SIP id as application/cmd+xml.
	 */
	private static void sendCommand(final NgnContact contact, String command) {
		String msg = String.format(command, AppEngine.getInstance().getImpi());
		MessageSession.sendMessageWithType(msg, contact.getSipId(), "application/cmd+xml");
	}

	public static void sendInvite(final NgnContact contact) {
		String cmd = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
				+ "<command cmd=\"friend\" value=\"invite\" mid=\"%s\" />";
		sendCommand(contact, cmd);
	}

	public static void sendAccept(final NgnContact contact) {
		String cmd = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
				+ "<command cmd=\"friend\" value=\"accept\" mid=\"%s\" />";
		sendCommand(contact, cmd);
	}

	/**
	 * Reads the mid attribute by hand: for mid="123", start moves past the five characters mid="
	 * and the value runs to the next quote, giving "123". The mid contact is used only when it
	 * exists and its SIP id equals the sender's; otherwise the sender's SIP id is looked up. The
	 * notification tag is the action word, a space and the contact's VMeet id, which
	 * handleContactNotification splits again.
	 */
	public static void handleContactXml(Context context, String sipId, String data) {
		NgnContact contact = null;

		int start = data.indexOf("mid=\"");
		if (start >= 0) {
			start += 5;
			String mid = data.substring(start, data.indexOf("\"", start));
			if (!TextUtils.isEmpty(mid)) {
				contact = AppEngine.getInstance().getContactService().getContactByNumber(mid);
				if (contact == null || !TextUtils.equals(sipId, contact.getSipId())) {
					contact = AppEngine.getInstance().getContactService().getContactByNumber(sipId);
				}
			} else {
				contact = AppEngine.getInstance().getContactService().getContactByNumber(sipId);
			}
		} else {
			contact = AppEngine.getInstance().getContactService().getContactByNumber(sipId);
		}

		if (data.contains("value=\"invite\"")) {
			AppEngine.getInstance().showTaggedNotification(
					context.getString(R.string.string_contact_invite, contact.getDisplayName()),
					"invite " + contact.getVMeetId());
		} else if (data.contains("value=\"accept\"")) {
			AppEngine.getInstance().showTaggedNotification(
					context.getString(R.string.string_contact_accept, contact.getDisplayName()),
					"accept " + contact.getVMeetId());
		}
	}

	/**
	 * Handles invite or accept tags built by handleContactXml; the text after the first space is
	 * the account, so "invite 0123" gives "0123". An unknown account gets a dialog whose accept
	 * button adds it in the background under the English first default group, then replies with
	 * sendAccept once it is added. A known account gets a dialog offering its detail screen.
	 */
	public static void handleContactNotification(final Context context, Intent intent) {

		String tag = intent.getStringExtra("tag");
		if (tag.startsWith("invite ") || tag.startsWith("accept ")) {
			final String accountName = tag.substring(tag.indexOf(' ') + 1);

			if (!AppEngine.getInstance().getContactService().hasContact(accountName)) {
				DialogHelper.showTwoButtonDialog(context, R.drawable.action_main_add_contact,
						context.getString(R.string.string_contact),
						intent.getStringExtra("message") + context.getString(R.string.string_contact_accept_invitation),
						context.getString(R.string.string_accept), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs the network add off the UI thread; the params are the
								// account and group passed to execute below.
								new AsyncTask<String, Void, NgnContact>() {

									@Override
									protected NgnContact doInBackground(String... params) {
										return addContact(params);
									}

									@Override
									protected void onPostExecute(NgnContact result) {
										handleFound(result);
									}

									protected void handleFound(NgnContact result) {
										if (result != null) {
											sendAccept(result);
										}
										super.onPostExecute(result);
									}

									protected NgnContact addContact(String... params) {
										return getInstance().addContact(params[0], params[1]);
									}
								}.execute(accountName, defaultGroups[0]);
							}
						}, context.getString(R.string.string_ignore), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			} else {
				final NgnContact existingContact = AppEngine.getInstance().getContactService()
						.getContactByNumber(accountName);
				DialogHelper.showTwoButtonDialog(context, R.drawable.action_main_add_contact,
						context.getString(R.string.string_contact),
						context.getString(R.string.string_contact_accept, existingContact.getDisplayName()),
						context.getString(R.string.string_view), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								LogUtils.logContactError("PersonalContactManager", existingContact, accountName, 0, 0);

								Bundle bundle = new Bundle();
								bundle.putSerializable(NgnContact.class.getSimpleName(), existingContact);
								BaseScreen.startScreen(context, ScreenDetailContact.class, bundle);
							}
						}, context.getString(R.string.string_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			}
		}
	}

	public boolean changeGroup(String contact, String newGroup) {
		return false;
	}

	@Override
	public void update(Observable observable, Object contact) {

	}
}
