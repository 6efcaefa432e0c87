/*
 * Fetches contact data over HTTP using the configured identity and turns it into NgnContact lists
 * or parser objects. The constructor reads the identity and password once.
 * getRemotePersonalContacts makes a GET request and builds a flat list of friends and grouped
 * contacts. fetchGroupTree and fetchGroupParser POST the credentials plus an optional hash, try up
 * to three times, and pass the JSON to ContactTreeParser or ContactGroupParser. parseContact maps
 * one user JSON object to an NgnContact for this class and for the tree parser, and
 * getRootGroupName supplies the label for the synthetic root that both parsers create.
 */
package org.norlevan.ngn.services.impl.contacts;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnProject;
import org.norlevan.wifi.NgnResourceIds.ProjectIds;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.StringUtils2;

public class RemoteContactRunner {		
	/**
	 * Read once in the constructor, so a later change to the configuration needs a new instance.
	 */
	private final String identityImpi;
	private final String password;
	
	public RemoteContactRunner() {
		identityImpi = NgnEngine.getInstance().getConfigService().getStringOrDefault("IDENTITY_IMPI", "");
		String pwd = NgnEngine.getInstance().getConfigService().getStringOrDefault("IDENTITY_PASSWORD", "");
		// The stored value is passed through StringUtils2.md5 unless StringUtils2.isMd5 accepts it
		// as it is, which keeps an already converted password from being converted twice.
		password = StringUtils2.isMd5(pwd) ? pwd : StringUtils2.md5(pwd);
	}
	
	/**
	 * Returns null when "code" is absent or not 1, or when an exception escapes the inner catches,
	 * e.g. a network failure, a non-JSON response, or a missing "total" or "group_num". Otherwise
	 * it returns a list, possibly empty.
	 */
	public List<NgnContact> getRemotePersonalContacts() {
		String response = null;
		List<NgnContact> contacts = new ArrayList<NgnContact>();
		try {
			HttpUtil.GetBuilder getBuilder = new HttpUtil.GetBuilder();
			getBuilder.addParam("x", "3040");
			getBuilder.addParam("user_id", this.identityImpi);
			response = HttpUtil.fetch(getBuilder);
			
			JSONObject result_json = new JSONObject(response);
			// 鉴权判断
			boolean code = result_json.has("code") && result_json.getInt("code") == 1;
			if (!code) {
				return null;
			}
			// 系统好友
			int totalCounts = result_json.getInt("total"); // 好友数量
			// The count only decides whether the array is read; the number of contacts added
			// follows the array length.
			if (totalCounts > 0) {
				try {
					JSONArray contacts_json = result_json.getJSONArray("contacts");
					
					for (int i = 0; i < contacts_json.length(); i++) {
						NgnContact contact = parseContact(contacts_json.getJSONObject(i));
						if (contact == null) {
							continue;
						}
						// Friends all get the friends label and no group id.
						contact.setGroupName(NgnApplication.getContext().getResources().getString(ProjectIds.friends));
						contacts.add(contact);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			//系统分组
			totalCounts = result_json.getInt("group_num"); // 分组数量
			if (totalCounts > 0) {
				//站内分组联系人
				try {
					JSONArray group_contacts_json = result_json.getJSONArray("group_contacts");
					
					for (int j = 0; j < group_contacts_json.length(); j++) {
						JSONObject group = group_contacts_json.getJSONObject(j);
						String groupName = group.getString("group");
						// A name equal to any of the listed literals is replaced by the app's
						// friends, family or colleagues string; any other name is kept as the
						// server sent it.
						if (groupName.equals("Friends") || groupName.equals("B\u1ea1n") || groupName.equals("\u597d\u53cb") || groupName.equals("\u597d\u53cb")) {
							groupName = NgnApplication.getContext().getResources().getString(ProjectIds.friends);
						} else if (groupName.equals("Family") || groupName.equals("Gia \u0111\u00ecnh") || groupName.equals("\u5bb6\u4eba") || groupName.equals("\u5bb6\u4eba")) {
							groupName = NgnApplication.getContext().getResources().getString(ProjectIds.family);
						} else if(groupName.equals("Colleagues") || groupName.equals("\u0110\u1ed3ng nghi\u1ec7p") || groupName.equals("\u540c\u4e8b") || groupName.equals("\u540c\u4e8b")) {
							groupName = NgnApplication.getContext().getResources().getString(ProjectIds.colleagues);
						}
						String groupId = group.getString("group_id");
						// The catch wraps the whole loop, so a group missing "group", "group_id"
						// or "contacts" stops the remaining groups while earlier contacts are
						// kept.
						JSONArray contacts_json = group.getJSONArray("contacts");
						for (int i = 0; i < contacts_json.length(); i++) {
							NgnContact contact = parseContact(contacts_json.getJSONObject(i));
							if (contact == null) {
								continue;
							}
							contact.setGroupName(groupName);
							contact.setGroupId(groupId);
							contacts.add(contact);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e("api", "REMOTE_CONTACT @getRemotePersonalContacts error, response = " + response);
			return null;
		}
		return contacts;
	}
	
	/**
	 * Returns null when user_id, avatar or user_email is missing. The name falls back from
	 * user_name to name to the raw id, and a non-empty user_alias wins over both: user_name "",
	 * name "Ann", alias "A." gives "A.".
	 */
	public static NgnContact parseContact(JSONObject contact) {
		try {
			String userId = contact.getString("user_id");
			String displayName = contact.has("user_name") ? contact.getString("user_name") : "";
			if (displayName.isEmpty()) {
				displayName = contact.has("name") ? contact.getString("name") : "";
			}		
			displayName = displayName.isEmpty() ? userId : displayName;
			if (contact.has("user_alias")) {
				String _displayName = contact.getString("user_alias");
				displayName = _displayName.isEmpty() ? displayName : _displayName;
			}
			String avatarRemoteUrl = contact.getString("avatar");
			String accountName = contact.has("accountName") ? contact.getString("accountName") : "";
			String registerEmail = contact.getString("user_email");
			String title = contact.has("user_title") ? contact.getString("user_title") : "";
			
			// Adds a leading "0", e.g. "123" becomes "0123". The name fallback above used the id
			// before this step, so a contact with no names shows "123".
			userId = userId.startsWith("0") ? userId : "0" + userId;
			// The name can only be empty here when user_id was "", in which case it becomes "0".
			displayName = TextUtils.isEmpty(displayName) ? userId : displayName;
			// Blank values and the literal texts "null" and "(null)" all fall back to the prefixed
			// id.
			if (TextUtils.isEmpty(accountName) || accountName.equals("null") || accountName.equals("(null)")) {
				accountName = userId;
			}
			int priority = contact.has("priority") ? contact.getInt("priority") : 0;
			
			NgnContact contacts = new NgnContact(userId, accountName, displayName);
			contacts.setAvatarRemoteUrl(avatarRemoteUrl);
			contacts.setRegisterEmail(registerEmail);
			contacts.setAccountName(accountName);
			contacts.setTitle(title);
			contacts.setPriority(priority);
			contacts.setPhoneNumber(contact.has("user_phone") ? contact.getString("user_phone") : "");
			return contacts;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Makes up to 3 attempts, and only an exception from postCompressed causes a retry. There is a
	 * 100 ms pause after each of the first two failures and none after the last. Returns null when
	 * every attempt fails or parseResponse reports false.
	 */
	public ContactTreeParser fetchGroupTree(String hash) {
		DebugLog.logContact("3500 running with hash = [" + hash + "], ID = " + this.identityImpi);
		String response = null;
		
		HttpUtil.PostBuilder postBuilder = new HttpUtil.PostBuilder();
		postBuilder.addParam("x", "3500").addParam("user_id", this.identityImpi).addParam("user_secret", this.password);
		// The hash is sent only when it is non-empty.
		if (!TextUtils.isEmpty(hash)) {
			postBuilder.addParam("hash", hash);
		}
		// Fetch, parse & return result
		for (int i = 0; i < 3; i++) {
			try {
				response = HttpUtil.postCompressed(postBuilder);
				break;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			DebugLog.logContact("3500 RETRY at i =" + i);
			if (i < 2) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
		if (response != null) {
			ContactTreeParser parser = new ContactTreeParser();
			return parser.parseResponse(response) ? parser : null;
		}
		return null;
	}
	
	/**
	 * Never returns null. If every attempt fails or "code" is not 1, the parser is returned
	 * without parsing, so its maps are empty and isUpToDate() reports true.
	 */
	public ContactGroupParser fetchGroupParser(String hash) {
		DebugLog.logContact("3100 running with hash = [" + hash + "], ID = " + this.identityImpi);
		ContactGroupParser parser = new ContactGroupParser();
		try {
			HttpUtil.PostBuilder params = new HttpUtil.PostBuilder();
			params.addParam("x", "3100").addParam("user_id", this.identityImpi).addParam("user_secret", this.password);
			if (!TextUtils.isEmpty(hash)) {
				params.addParam("hash", hash);
			}
			JSONObject data = null;
			for (int i = 0; i < 3; i++) {
				// postAndParse returns null on a network error or a non-JSON body, and either one
				// triggers the next attempt.
				data = postAndParse(params);
				if (data != null) {
					break;
				}
				DebugLog.logContact("3100 RETRY at i =" + i);
				if (i < 2) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			if (data != null) {
				boolean code = (data.has("code") ? data.getInt("code") == 1 : false);
				if (code) {
					parser.parse(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parser;
	}
	
	/**
	 * Logs the raw response text, which is null if the request itself failed, before returning
	 * null.
	 */
	private static JSONObject postAndParse(HttpUtil.PostBuilder postBuilder) {
		String responseString = null;
		try {
			responseString = HttpUtil.post(postBuilder);
			return new JSONObject(responseString);
		} catch(Exception e) {
			Log.w("api", "NgnRemoteContactRunner$postParameterGetJSON error, response = " + responseString);
			e.printStackTrace();
			return null;
		}
	}
	
	// label of the synthetic root group, chosen by the build's project
	protected static String getRootGroupName() {
		// The checks run in order and the first true one chooses the resource; when none is true
		// the ProjectIds.pelnerio string is used.
		int res = ProjectIds.pelnerio;
		if (NgnProject.isChinaMobileCode()) {
			res = ProjectIds.china_mobile;
		} else if (NgnProject.isSmartfrenCode()) {
			res = ProjectIds.smartfren;
		} else if (NgnProject.isViettelCode()) {
			res = ProjectIds.viettel;
		} else if (NgnProject.isIsoftstoneCode()) {
			res = ProjectIds.isoftstone;
		} else if (NgnProject.isTzuchiCode()) {
			res = ProjectIds.tzuchi;
		} else if (NgnProject.isSxtCode()) {
			res = ProjectIds.sxt;
		} else if (NgnProject.isOcnCode()) {
			res = ProjectIds.ocn;
		}
		return NgnApplication.getContext().getString(res);
	}
}
