package com.pelnerio.norlevan.android.vcard.text;

/**
 * Text that can be edited in place, as the phone number formatters need it.
 */
public interface EditableCharSequence extends CharSequence
{
  EditableCharSequence delete(int start, int end);

  EditableCharSequence replace(int start, int end, CharSequence text);
}
