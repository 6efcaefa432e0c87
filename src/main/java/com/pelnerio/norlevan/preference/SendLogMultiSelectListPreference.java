/*
 * A multi-select preference that starts with no entries, an empty default set and an empty
 * summary, and that opens no dialog when clicked.
 */
package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.HashSet;

public class SendLogMultiSelectListPreference extends MultiSelectListPreference {

	public SendLogMultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Any default given in XML is replaced by an empty set.
		return new HashSet<String>();
	}

	private void initDefaults() {
		String[] entries = new String[0];
		setEntries(entries);
		setEntryValues(entries);
		setDefaultValue(new HashSet<String>());	// Set the defaults here
		setSummary("");
	}

	/**
	 * Left empty, so a click on this preference shows no choices.
	 */
	@Override
	protected void showDialog(Bundle state) {
		// Doesn't show a Dialog
	}

}
