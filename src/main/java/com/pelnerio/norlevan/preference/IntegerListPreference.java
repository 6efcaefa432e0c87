/*
 * A list preference whose entry values must all parse as ints and whose selection is stored as an
 * int. After every change to the entry values, each entry is parsed. On the first failure the
 * earlier values are restored and the NumberFormatException is rethrown.
 */
package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A more type-safe list preference for {@code int} values.
 * 
 */
public class IntegerListPreference extends ListPreference
{
  //===========================================================
  // Constructors
  //===========================================================

  public IntegerListPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // Checks the values read from XML. A non-integer entry leaves the values null and makes
    // construction throw.
    validateEntryValues(null);
  }

  //===========================================================
  // Overrides / Overloads
  //===========================================================

  @Override
  public void setEntryValues(CharSequence[] entryValues)
  {
    CharSequence[] oldEntryValues = getEntryValues();
    super.setEntryValues(entryValues);
    validateEntryValues(oldEntryValues);
  }

  @Override
  public void setEntryValues(int entryValuesResId)
  {
    // The old values are read before the resource is loaded, so a bad resource can be rolled back.
    CharSequence[] oldEntryValues = getEntryValues();
    super.setEntryValues(entryValuesResId);
    validateEntryValues(oldEntryValues);
  }

  @Override
  protected String getPersistedString(String defaultReturnValue)
  {
    // Without a default, Integer.MIN_VALUE is passed, so a missing value reads as "-2147483648".
    return Integer.toString(getPersistedInt(defaultReturnValue != null ? Integer.parseInt(defaultReturnValue)
        : Integer.MIN_VALUE));
  }

  @Override
  protected boolean persistString(String value)
  {
    return persistInt(Integer.parseInt(value));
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
        // Decimals such as "1.5" fail here, as do numbers beyond the int range.
        Integer.parseInt(entryValue.toString());
      } catch (NumberFormatException e)
      {
        // The superclass setter is used so that the restore is not checked again.
        super.setEntryValues(oldEntryValues);
        throw e;
      }
    }
  }
}
