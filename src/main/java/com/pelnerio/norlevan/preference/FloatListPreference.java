/*
 * A list preference whose entry values must all parse as floats and whose selection is stored as a
 * float. Each way of setting the values is checked after the superclass takes them, and on a bad
 * value the earlier values are put back before the exception is rethrown.
 */
package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A more type-safe list preference for {@code float} values.
 * 
 */
public class FloatListPreference extends ListPreference
{
  //===========================================================
  // Constructors
  //===========================================================

  public FloatListPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // Checks the values read from XML. A non-numeric entry leaves the values null and makes
    // construction throw.
    validateEntryValues(null);
  }

  //===========================================================
  // Overrides / Overloads
  //===========================================================

  @Override
  public void setEntryValues(CharSequence[] entryValues)
  {
    // The current values are captured before the superclass replaces them, so that validation can
    // restore them.
    CharSequence[] oldEntryValues = getEntryValues();
    super.setEntryValues(entryValues);
    validateEntryValues(oldEntryValues);
  }

  @Override
  public void setEntryValues(int entryValuesResId)
  {
    CharSequence[] oldEntryValues = getEntryValues();
    super.setEntryValues(entryValuesResId);
    validateEntryValues(oldEntryValues);
  }

  @Override
  protected String getPersistedString(String defaultReturnValue)
  {
    // Without a default, Float.MIN_VALUE is used, which is the smallest positive float, not the
    // most negative one.
    return Float.toString(getPersistedFloat(defaultReturnValue != null ? Float.parseFloat(defaultReturnValue)
        : Float.MIN_VALUE));
  }

  @Override
  protected boolean persistString(String value)
  {
    return persistFloat(Float.parseFloat(value));
  }

  //===========================================================
  // Utility Functions
  //===========================================================

  private void validateEntryValues(CharSequence[] oldEntryValues)
  {
    CharSequence[] entryValues = getEntryValues();
    if (entryValues == null)
    {
      return;
    }
    for (CharSequence entryValue : entryValues)
    {
      try
      {
        Float.parseFloat(entryValue.toString());
      } catch (NumberFormatException e)
      {
        // The superclass setter is called directly, because the overridden one would validate the
        // restored values again.
        super.setEntryValues(oldEntryValues);
        throw e;
      }
    }
  }
}
