/*
 * Keeps the editable text in a StringBuilder. The CharSequence reads and the delete and replace
 * edits all go straight to that builder, and both edits return this so calls can be chained.
 */
package com.pelnerio.norlevan.android.vcard.text;

/**
 * EditableCharSequence over a StringBuilder.
 */
public class TextBuffer implements EditableCharSequence
{
  private final StringBuilder builder;

  public TextBuffer(String text)
  {
    builder = new StringBuilder(text);
  }

  public int length()
  {
    return builder.length();
  }

  public char charAt(int index)
  {
    return builder.charAt(index);
  }

  public CharSequence subSequence(int start, int end)
  {
    return builder.substring(start, end);
  }

  public EditableCharSequence delete(int start, int end)
  {
    builder.delete(start, end);
    return this;
  }

  public EditableCharSequence replace(int start, int end, CharSequence text)
  {
    // The replacement is turned into a String before it goes to the builder's replace.
    builder.replace(start, end, text.toString());
    return this;
  }

  @Override
  public String toString()
  {
    return builder.toString();
  }
}
