/*
 * Holds meeting groups in an ObservableList with auto-notify off, so mutations are silent and
 * observers are told only through notifyChanged. notifyChanged sends the group id, or
 * meeting_group when none is given. addGroup puts a group at the front, while addGroups appends
 * the batch at the end.
 */
package org.norlevan.ngn.model;

import android.text.TextUtils;

import java.util.List;

import org.norlevan.ngn.utils.ObservableList;

public class NgnMeetingGroupList {
	private final ObservableList<NgnMeetingGroup> groups = new ObservableList<NgnMeetingGroup>(
			true);

	public NgnMeetingGroupList() {
		groups.setAutoNotify(false);
	}

	public ObservableList<NgnMeetingGroup> getGroups() {
		return groups;
	}

	public NgnMeetingGroup findGroup(String groupId) {
		List<NgnMeetingGroup> lst = groups.getReadOnlyItems();
		for (NgnMeetingGroup mg : lst) {
			if (mg.getId().equals(groupId)) {
				return mg;
			}
		}
		return null;
	}

	public void addGroup(NgnMeetingGroup group) {
		addGroup(group, true);
	}

	public void addGroup(NgnMeetingGroup group, boolean isNotify) {
		groups.add(0, group);
		if (isNotify)
			notifyChanged(group.getId());
	}

	public void addGroups(List<NgnMeetingGroup> lst) {
		addGroups(lst, true);
	}

	public void addGroups(List<NgnMeetingGroup> lst, boolean isNotify) {
		groups.addAll(lst);
		if (isNotify)
			notifyChanged();
	}

	/**
	 * Returns the removed group, or null when no id matched or removal failed; notifies in either
	 * case if isNotify is set.
	 */
	public NgnMeetingGroup removeGroup(String groupId, boolean isNotify) {
		NgnMeetingGroup result = null;
		List<NgnMeetingGroup> lst = groups.getReadOnlyItems();
		for (NgnMeetingGroup mg : lst) {
			if (mg.getId().equals(groupId)) {
				if (groups.remove(mg)) {
					result = mg;
				}
				break;
			}
		}
		if (isNotify)
			notifyChanged(groupId);
		return result;
	}

	public void clear() {
		groups.clear();
	}

	/**
	 * Removes every group whose status equals the argument, without notifying observers.
	 */
	public void removeGroupsByStatus(String status) {
		List<NgnMeetingGroup> lst = groups.getReadOnlyItems();
		for (NgnMeetingGroup mg : lst) {
			if (mg.getStatus().equals(status)) {
				groups.remove(mg);
			}
		}
	}

	public void notifyChanged() {
		notifyChanged(null);
	}

	public void notifyChanged(String groupId) {
		groups.setAutoNotify(true);

		String action = TextUtils.isEmpty(groupId) ? "meeting_group"
				: groupId;
		groups.setChangedAndNotifyObservers(action);

		groups.setAutoNotify(false);
	}

}
