/*
 * Keeps group chats in an ObservableList whose automatic notification is switched off at
 * construction, so add, remove and clear change the list silently. Observers hear about changes
 * only through notifyChanged, which addChat and removeChat call when isNotify is true.
 */
package org.norlevan.ngn.model;

import android.text.TextUtils;

import java.util.List;

import org.norlevan.ngn.utils.ObservableList;

/**
 *         Saving data for group chat
 * 
 */
public class NgnGroupChatList {

	private final ObservableList<NgnGroupChat> chats = new ObservableList<NgnGroupChat>(
			true);

	public NgnGroupChatList() {
		chats.setAutoNotify(false);
	}

	public ObservableList<NgnGroupChat> getChats() {
		return chats;
	}

	public NgnGroupChat findChat(String chatId) {
		List<NgnGroupChat> chatList = chats.getReadOnlyItems();
		for (NgnGroupChat item : chatList) {
			if (item.getId().equals(chatId)) {
				return item;
			}
		}
		return null;
	}

	public void addChat(NgnGroupChat chat) {
		addChat(chat, true);
	}

	public void addChat(NgnGroupChat chat, boolean isNotify) {
		chats.add(0, chat);
		if (isNotify)
			notifyChanged(chat.getId());
	}

	/**
	 * Notifies even when no chat matched, and returns false in that case.
	 */
	public boolean removeChat(String chatId, boolean isNotify) {
		boolean found = false;
		List<NgnGroupChat> lstChat = chats.getReadOnlyItems();
		for (NgnGroupChat mg : lstChat) {
			if (mg.getId().equals(chatId)) {
				found = chats.remove(mg);
				break;
			}
		}
		if (isNotify)
			notifyChanged(chatId);
		return found;
	}

	public void clear() {
		chats.clear();
	}

	public void notifyChanged() {
		notifyChanged(null);
	}

	/**
	 * Enables auto-notify just long enough for setChangedAndNotifyObservers to fire, then disables
	 * it again; a null or empty chatId sends the generic action group_chat.
	 */
	public void notifyChanged(String chatId) {
		chats.setAutoNotify(true);

		String action = TextUtils.isEmpty(chatId) ? "group_chat"
				: chatId;
		chats.setChangedAndNotifyObservers(action);

		chats.setAutoNotify(false);
	}
}
