/*
 * A list preference that makes sure listeners are told when the selected value changes. Below
 * KitKat it calls notifyChanged itself, but only when the new value differs from the old one.
 */
package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreferenceCompat extends ListPreference {

	public ListPreferenceCompat(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public ListPreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ListPreferenceCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListPreferenceCompat(Context context) {
		super(context);
	}

	@Override
	public void setValue(String value) {
		// From KitKat on, the superclass call is used alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			super.setValue(value);
		} else {
			// The old value must be read before super.setValue replaces it. TextUtils.equals
			// treats two nulls as equal, so setting null over null sends no notice.
			String oldValue = getValue();
			super.setValue(value);

			// notify only when the value really changed
			if (!TextUtils.equals(value, oldValue)) {
				notifyChanged();
			}
		}
	}

}
