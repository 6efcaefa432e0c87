/*
 * Registration outcome carried in a broadcast and rebuilt from a Parcel. NgnSipService fills it
 * with a type, SIP code and reason phrase and puts it under NgnEventArgs.EXTRA_EMBEDDED.
 * writeToParcel and readFromParcel must keep the same field order: long, type name, int, string.
 */
package org.norlevan.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnRegistrationEventArgs extends NgnEventArgs {
	/**
	 * Intent action that registration broadcasts are sent under.
	 */
	public static final String ACTION_REGISTRATION_EVENT = "org.norlevan.ngn.events.NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT";

	private long mSessionId;
	private NgnRegistrationEventTypes mType;
	private short mSipCode;
	private String mPhrase;

	public NgnRegistrationEventArgs(long sessionId, NgnRegistrationEventTypes type, short sipCode, String phrase) {
		mSessionId = sessionId;
		mType = type;
		mSipCode = sipCode;
		mPhrase = phrase;
	}

	/**
	 * Builds an instance from a Parcel; the fields are filled only through readFromParcel.
	 */
	private NgnRegistrationEventArgs(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationEventArgs(in);
		}

		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};

	public NgnRegistrationEventTypes getEventType() { return mType; }

	public short getSipCode() { return mSipCode; }

	public String getPhrase() { return mPhrase; }

	@Override
	protected void readFromParcel(Parcel in) {
		mSessionId = in.readLong();
		// The type travels as its constant name, so renaming a constant breaks parcels; valueOf
		// throws on an unknown name.
		mType = NgnRegistrationEventTypes.valueOf(in.readString());
		// The code is written as an int and narrowed back, so a short round-trips exactly.
		mSipCode = (short) in.readInt();
		mPhrase = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		// mType must be set before writing, since its name() is taken here.
		dest.writeString(mType.name());
		dest.writeInt(mSipCode);
		dest.writeString(mPhrase);
	}
}
