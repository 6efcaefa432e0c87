/*
 * Immutable phone number with a local type, plus helpers that translate Android contact phone
 * types and pick out the mobile number. fromAndroid2LocalType turns a ContactsContract
 * Phone.TYPE_* into PhoneType, and PrimaryNumberComparator is a Predicate for filtering a list of
 * numbers.
 */
package org.norlevan.ngn.model;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.Serializable;

import org.norlevan.ngn.utils.Predicate;

public class NgnPhoneNumber implements Serializable {
	private static final long serialVersionUID = 5432154236894617210L;

	public enum PhoneType {
		HOME,
		MOBILE,
		WORK,
		FAX_WORK,
		FAX_HOME,
		PAGER,
		OTHER
	}

	private final PhoneType mType;
	private final String mNumber;
	private final String mLabel;

	public NgnPhoneNumber(PhoneType type, String number, String label) {
		mType = type;
		mNumber = number;
		mLabel = label;
	}

	public String getNumber() { return mNumber; }

	/** Maps an Android Phone.TYPE_* value to the local type. */
	public static PhoneType fromAndroid2LocalType(int type) {
		// Any type not listed, such as Phone.TYPE_OTHER or a custom type, becomes OTHER.
		switch (type) {
			case Phone.TYPE_HOME: return PhoneType.HOME;
			case Phone.TYPE_MOBILE: return PhoneType.MOBILE;
			case Phone.TYPE_WORK: return PhoneType.WORK;
			case Phone.TYPE_FAX_WORK: return PhoneType.FAX_WORK;
			case Phone.TYPE_FAX_HOME: return PhoneType.FAX_HOME;
			case Phone.TYPE_PAGER: return PhoneType.PAGER;
			default: return PhoneType.OTHER;
		}
	}

	/** Selects the primary (mobile) number. */
	public static class PrimaryNumberComparator implements Predicate<NgnPhoneNumber> {
		@Override
		public boolean matches(NgnPhoneNumber number) {
			// Null-safe, and it compares the type only, so every mobile number in a list matches,
			// not just one.
			return number != null && number.mType == PhoneType.MOBILE;
		}
	}
}
