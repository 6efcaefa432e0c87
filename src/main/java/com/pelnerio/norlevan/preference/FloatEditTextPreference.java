/*
 * Stores the typed text as a float instead of a string, converting it in both directions when the
 * preference is read or saved.
 */
package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Edit text preference for {@code float} values.
 * 
 */
public class FloatEditTextPreference extends EditTextPreference
{
  //===========================================================
  // Constructors
  //===========================================================

  public FloatEditTextPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public FloatEditTextPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  //===========================================================
  // Overrides / Overloads
  //===========================================================

  @Override
  protected String getPersistedString(String defaultReturnValue)
  {
    // The caller's default is ignored, and -1 is reported when nothing is stored. A saved "2"
    // reads back as "2.0".
    return String.valueOf(getPersistedFloat(-1));
  }

  @Override
  protected boolean persistString(String value)
  {
    // Text that is not a number makes Float.valueOf throw NumberFormatException, and nothing is
    // saved.
    return persistFloat(Float.valueOf(value));
  }
}
