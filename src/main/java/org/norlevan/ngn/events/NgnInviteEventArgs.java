/*
 * A call event that crosses process boundaries as a Parcelable. writeToParcel and readFromParcel
 * must keep the same field order: session id, event type name, media type name, then phrase.
 * Android rebuilds instances through CREATOR, which calls the private parcel constructor, and that
 * constructor fills the fields through readFromParcel.
 */
package org.norlevan.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.norlevan.ngn.media.NgnMediaType;

/**
 * Call event. The broadcast also carries the SIP code as the short extra "sipCode".
 */
public class NgnInviteEventArgs extends NgnEventArgs {
	public static final String ACTION_INVITE_EVENT = "org.norlevan.ngn.events.NgnInviteEventArgs.ACTION_INVITE_EVENT";

	private long mSessionId;
	private NgnInviteEventTypes mType;
	private NgnMediaType mMediaType;
	private String mPhrase;

	public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes type, NgnMediaType mediaType, String phrase) {
		mSessionId = sessionId;
		mType = type;
		mMediaType = mediaType;
		mPhrase = phrase;
	}

	/**
	 * Fields are left unset here and filled by the superclass constructor calling readFromParcel.
	 */
	private NgnInviteEventArgs(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
		public NgnInviteEventArgs createFromParcel(Parcel in) {
			return new NgnInviteEventArgs(in);
		}

		public NgnInviteEventArgs[] newArray(int size) {
			return new NgnInviteEventArgs[size];
		}
	};

	public long getSessionId() { return mSessionId; }

	public NgnInviteEventTypes getEventType() { return mType; }

	public NgnMediaType getMediaType() { return mMediaType; }

	public String getPhrase() { return mPhrase; }

	@Override
	protected void readFromParcel(Parcel in) {
		mSessionId = in.readLong();
		// Enums travel by name, so a name that is not a constant of the receiving enum makes
		// valueOf throw.
		mType = NgnInviteEventTypes.valueOf(in.readString());
		mMediaType = NgnMediaType.valueOf(in.readString());
		mPhrase = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		// The event type and media type must be non-null, since name() is called on both.
		dest.writeString(mType.name());
		dest.writeString(mMediaType.name());
		dest.writeString(mPhrase);
	}
}
