/*
 * Stores the typed text as an int instead of a string, parsing it on save and formatting it on
 * read.
 */
package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Edit text preference for {@code Integer} values.
 * 
 */
public class IntegerEditTextPreference extends EditTextPreference
{
  //===========================================================
  // Constructors
  //===========================================================

  public IntegerEditTextPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public IntegerEditTextPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  //===========================================================
  // Overrides / Overloads
  //===========================================================

  @Override
  protected String getPersistedString(String defaultReturnValue)
  {
    // The caller's default is ignored, and -1 is reported when nothing is stored.
    return String.valueOf(getPersistedInt(-1));
  }

  @Override
  protected boolean persistString(String value)
  {
    // Integer.valueOf turns "007" into 7, so the value reads back as "7". Non-numeric or
    // out-of-range text throws NumberFormatException and is not saved.
    return persistInt(Integer.valueOf(value));
  }
}
