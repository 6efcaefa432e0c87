package org.norlevan.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the event args that the SIP service broadcasts. Every args object travels under the
 * one extra name EXTRA_EMBEDDED, whatever its action.
 */
public abstract class NgnEventArgs implements Parcelable {
	public static final String EXTRA_EMBEDDED = "org.norlevan.ngn.events.EXTRA_EMBEDDED";

	public NgnEventArgs() {
	}

	protected NgnEventArgs(Parcel in) {
		readFromParcel(in);
	}

	protected abstract void readFromParcel(Parcel in);

	@Override
	public int describeContents() {
		return 0;
	}
}
