/*
 * Mutable call or chat history entry whose media type is fixed at construction while status,
 * times, database id and transfer progress are set later. Observers can watch it through
 * NotifyingObservable, and it is Serializable so it can be passed whole. isCallEvent and
 * isMeetingEvent derive the entry's kind from the media type and the remote-party text.
 */
package org.norlevan.ngn.model;

import java.io.Serializable;

import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.utils.NotifyingObservable;

/**
 * Call or chat history entry. Media type and status are stored in SQLite as ordinals.
 */
public class NgnHistoryEvent extends NotifyingObservable implements Serializable {
	private static final long serialVersionUID = -2431962233364456712L;

	/** Stored as ordinal (status_type): new constants go at the end. */
	public enum StatusType {
		Outgoing,
		Incoming,
		Failed,
		Cancelled,
		Seen,
		Missed,
		WaitingDownload,
		Delivered,
		Waiting,
		Sent,
		Sending
	}

	/**
	 * Final, so an entry never changes between chat and call after creation.
	 */
	private final NgnMediaType mMediaType;
	private String mRemoteParty;
	protected String mDisplayName;
	/**
	 * A new entry counts as Missed until a status is set.
	 */
	private StatusType mStatus = StatusType.Missed;
	private long mStartTime;
	private long mEndTime;
	private long mDBId;
	private String mCallCode;
	private int mUploadPercent;
	private int mDownloadPercent;

	/**
	 * Start and end are both set to now, so a new entry has zero duration until setEndTime is
	 * called.
	 */
	public NgnHistoryEvent(NgnMediaType mediaType, String remoteParty) {
		mMediaType = mediaType;
		mRemoteParty = remoteParty;
		mStartTime = System.currentTimeMillis();
		mEndTime = mStartTime;
	}

	public NgnMediaType getMediaType() { return mMediaType; }

	public String getRemoteParty() { return mRemoteParty; }

	public void setRemoteParty(String remoteParty) { mRemoteParty = remoteParty; }

	public String getDisplayName() { return mDisplayName; }

	public void setDisplayName(String displayName) { mDisplayName = displayName; }

	public StatusType getStatus() { return mStatus; }

	public void setStatus(StatusType status) { mStatus = status; }

	public long getStartTime() { return mStartTime; }

	public void setStartTime(long startTime) { mStartTime = startTime; }

	public long getEndTime() { return mEndTime; }

	public void setEndTime(long endTime) { mEndTime = endTime; }

	public long getDBId() { return mDBId; }

	public void setDBId(long id) { mDBId = id; }

	public String getCallCode() { return mCallCode; }

	public void setCallCode(String callCode) { mCallCode = callCode; }

	public int getUploadPercent() { return mUploadPercent; }

	public void setUploadPercent(int percent) { mUploadPercent = percent; }

	public int getDownloadPercent() { return mDownloadPercent; }

	public void setDownloadPercent(int percent) { mDownloadPercent = percent; }

	/**
	 * True for Audio, Video and AudioVideo; false for Chat.
	 */
	public boolean isCallEvent() {
		return NgnMediaType.isAudioVideoType(mMediaType);
	}

	/** Meeting calls keep all members in the remote party: "id,name;id,name". */
	public boolean isMeetingEvent() {
		// For example, "1,Ann;2,Bob" on a video call is a meeting, "1,Ann" is not, and a chat
		// entry never is, even with a ';' in it.
		return isCallEvent() && mRemoteParty != null && mRemoteParty.contains(";");
	}
}
