/*
 * A SIP MESSAGE event as a Parcelable with a raw byte payload. The field order is session id, type
 * name, phrase, then payload, and it is identical in writeToParcel and readFromParcel. Instances
 * rebuilt from a parcel go through CREATOR and the private constructor, which fills the fields
 * through readFromParcel. The three EXTRA constants name the separate broadcast extras for the
 * sender, date and content type.
 */
package org.norlevan.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SIP MESSAGE event; sender, date and content type travel as their own extras.
 */
public class NgnMessagingEventArgs extends NgnEventArgs {
	public static final String ACTION_MESSAGING_EVENT = "org.norlevan.ngn.events.NgnMessagingEventArgs.ACTION_MESSAGING_EVENT";
	public static final String EXTRA_REMOTE_PARTY = "from";
	public static final String EXTRA_DATE = "date";
	public static final String EXTRA_CONTENT_TYPE = "content-type";

	private long mSessionId;
	private NgnMessagingEventTypes mType;
	private String mPhrase;
	private byte[] mPayload;

	public NgnMessagingEventArgs(long sessionId, NgnMessagingEventTypes type, String phrase, byte[] payload) {
		mSessionId = sessionId;
		mType = type;
		mPhrase = phrase;
		mPayload = payload;
	}

	/**
	 * The superclass constructor reads every field, so none is assigned here.
	 */
	private NgnMessagingEventArgs(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR = new Parcelable.Creator<NgnMessagingEventArgs>() {
		public NgnMessagingEventArgs createFromParcel(Parcel in) {
			return new NgnMessagingEventArgs(in);
		}

		public NgnMessagingEventArgs[] newArray(int size) {
			return new NgnMessagingEventArgs[size];
		}
	};

	public NgnMessagingEventTypes getEventType() { return mType; }

	public byte[] getPayload() { return mPayload; }

	@Override
	protected void readFromParcel(Parcel in) {
		mSessionId = in.readLong();
		// The type is restored by constant name; an unknown name throws.
		mType = NgnMessagingEventTypes.valueOf(in.readString());
		mPhrase = in.readString();
		// A null payload written by writeByteArray comes back as null from createByteArray.
		mPayload = in.createByteArray();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		// A null event type fails here, because name() is called on it.
		dest.writeString(mType.name());
		dest.writeString(mPhrase);
		dest.writeByteArray(mPayload);
	}
}
