/*
 * Stores per-account boolean chat flags (block, mute and burn) for other users in a
 * SharedPreferences file, and notifies observers when a burn flag or a group notice changes. A
 * single lazily created instance opens the file for the logged-in id. refreshSettings must be
 * called after that id changes, so that reads and writes go to the new account's file.
 * Notifications carry a Bundle with an action and the jid, plus the notice text for a notice
 * change.
 */
package com.pelnerio.norlevan.service;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;

import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.NotifyingObservable;

public class ChatSettings extends NotifyingObservable {
	
	private String profileId;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private static ChatSettings instance;
	
	private ChatSettings() {
    	DebugLog.logGroupChat("CHAT_SETTING constructor");
		refreshSettings();
	}
	
	public static ChatSettings getInstance() {
		if (instance == null) {
			instance = new ChatSettings();
		}
		return instance;
	}
	
	public void blockUser(String jid) {
		writeFlag(buildKey("block", jid), true);
	}
	
	public void unblockUser(String jid) {
		writeFlag(buildKey("block", jid), false);
	}
	
	public boolean isBlocked(String jid) {
		return readFlag(buildKey("block", jid));
	}
	

	public void muteUser(String jid) {
		writeFlag(buildKey("mute", jid), true);
	}
	
	public void unmuteUser(String jid) {
		writeFlag(buildKey("mute", jid), false);
	}
	
	public boolean isMuted(String jid) {
		return readFlag(buildKey("mute", jid));
	}
	
	public void addBurn(String jid, boolean notify) {
		// The prior value is read for the log before the write replaces it.
		GroupChatSession.logBurn("ADD burn jid = " + jid + ", had before ? " + readFlag(buildKey("burn", jid)));
		writeFlag(buildKey("burn", jid), true);
		if (notify) {
			Bundle data = new Bundle();
			data.putString("action", "add");
			data.putString("jid", jid);
			setChangedAndNotifyObservers(data);
		}
	}
	
	public boolean removeBurn(String jid, boolean notify) {
		GroupChatSession.logBurn("REMOVE burn jid = " + jid + ", had before ? " + readFlag(buildKey("burn", jid)));
		writeFlag(buildKey("burn", jid), false);
		// The flag is read back after the commit, so the result is false whenever the write took
		// effect.
		boolean result = readFlag(buildKey("burn", jid));
		if (notify) {
			Bundle data = new Bundle();
			data.putString("action", "remove");
			data.putString("jid", jid);
			setChangedAndNotifyObservers(data);
		}
		return result;
	}
	
	public boolean isBurn(String jid) {
		GroupChatSession.logBurn("CHECK burn jid = " + jid + ", had before ? " + readFlag(buildKey("burn", jid)));
		return readFlag(buildKey("burn", jid));
	}

	public boolean changeNotice(String jid, String notice, boolean notify) {
		GroupChatSession session = new GroupChatSession(jid);
		boolean success = session.sendNotice(notice);
		// Observers hear of the notice only when sending succeeded and notify is true.
		if (success && notify) {
			Bundle data = new Bundle();
			data.putString("action", "changenotice");
			data.putString("jid", jid);
			data.putString("notice", notice);
			setChangedAndNotifyObservers(data);
		}
		return success;
	}
	
	public boolean isEncryptionEnabled() {
		return ChatEngine.isClickToSendMessage();
	}
	
	public boolean isLogEnabled() {
		return ChatEngine.isPlayTone();
	}
	
	public boolean isNotificationEnabled() {
		return ChatEngine.isVibrateDevice();
	}
	
	public boolean isReadReceiptDisabled() {
		return !ChatEngine.isHideNotificationContent();
	}
	
	public void refreshSettings() {
		String loggedInId = AppEngine.getInstance().getImpi();
		DebugLog.logGroupChat("CHAT_SETTING @refreshChatSettings mProfileId = " + profileId + ", loggedInId = " + loggedInId);
		// The file and its editor are reopened only when the logged-in id differs from the last
		// one, so calling this again for the same account keeps them. The file name is built from
		// the id, so each account's flags stay apart; mode 0 keeps the file private to the app.
		if (profileId == null || !profileId.equals(loggedInId)) {
			profileId = loggedInId;
			String prefName = String.format("%s_chat_pref", profileId);
			preferences = AppConfig.getAppContext().getSharedPreferences(prefName, 0);
			editor = preferences.edit();
		}
	}
	
	private boolean readFlag(String key) {
		// Keys that were never written read as false, so unknown users count as neither blocked,
		// muted nor burned.
		return preferences.getBoolean(key, false);
	}
	
	private void writeFlag(String key, boolean flag) {
		// commit stores the change synchronously before returning.
		editor.putBoolean(key, flag).commit();
	}
	
	private String buildKey(String option, String jid) {
		// The key is the option and the bare id joined by an underscore, e.g. block_<bare id>, so
		// jids with the same bare id share one flag.
		return String.format("%s_%s", option, ChatUtils.getBareId(jid));
	}
}
