package com.pelnerio.norlevan.im.messages;

/**
 * Mutable record of one conversation row's display state: title, subtitle, remote party, start and
 * end times and a set of flags. It is read and written only through getters and setters that do no
 * checks and have no side effects.
 */
public class RowState {
	/**
	 * Unset strings stay null and unset times stay 0.
	 */
	private String title;
	private String subtitle;
	private String remoteParty;
	private long startTime;
	private long endTime;
	private boolean selected;
	private boolean unread;
	private boolean pinned;
	private boolean muted;
	private boolean starred;
	private boolean blocked;
	
	/**
	 * Unlike the primitive flags, which start false, checked is a boxed Boolean: it also starts
	 * false but may be set to null, so callers unboxing getChecked() must allow for that.
	 */
	private Boolean checked = false;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public boolean isPinned() {
		return pinned;
	}
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
	public boolean isMuted() {
		return muted;
	}
	public void setMuted(boolean muted) {
		this.muted = muted;
	}
	public boolean isStarred() {
		return starred;
	}
	public void setStarred(boolean starred) {
		this.starred = starred;
	}
	public boolean isBlocked() {
		return blocked;
	}
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public Boolean getChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}
	public String getRemoteParty() {
		return remoteParty;
	}
	public void setRemoteParty(String remoteParty) {
		this.remoteParty = remoteParty;
	}
	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
}
