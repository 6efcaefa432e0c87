/*
 * An MSRP session event that holds only the session id and event type. It has no public
 * constructor, so instances come only from parcels through CREATOR. Reading and writing use the
 * same order: the session id as a long, then the type's constant name.
 */
package org.norlevan.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * MSRP event; the received bytes travel as the byte[] extra "data".
 */
public class NgnMsrpEventArgs extends NgnEventArgs {
	public static final String ACTION_MSRP_EVENT = "org.norlevan.ngn.events.NgnMsrpEventArgs.ACTION_MSRP_EVENT";

	private long mSessionId;
	private NgnMsrpEventTypes mType;

	private NgnMsrpEventArgs(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<NgnMsrpEventArgs> CREATOR = new Parcelable.Creator<NgnMsrpEventArgs>() {
		public NgnMsrpEventArgs createFromParcel(Parcel in) {
			return new NgnMsrpEventArgs(in);
		}

		public NgnMsrpEventArgs[] newArray(int size) {
			return new NgnMsrpEventArgs[size];
		}
	};

	public long getSessionId() { return mSessionId; }

	public NgnMsrpEventTypes getEventType() { return mType; }

	@Override
	protected void readFromParcel(Parcel in) {
		mSessionId = in.readLong();
		// valueOf throws when the parcelled name matches no NgnMsrpEventTypes constant.
		mType = NgnMsrpEventTypes.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mType.name());
	}
}
