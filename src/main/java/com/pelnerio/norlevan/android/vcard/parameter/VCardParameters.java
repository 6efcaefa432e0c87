/*
 * Stores vCard parameter name/value pairs in a hash map whose contents alone decide equality and
 * hash code, and prints them as space-separated name=value text.
 */
package com.pelnerio.norlevan.android.vcard.parameter;

import java.util.HashMap;
import java.util.Iterator;

public final class VCardParameters
{
  private HashMap<String, Object> values = new HashMap<String, Object>(8);

  public boolean equals(Object obj)
  {
    if (!(obj instanceof VCardParameters)) {
      return false;
    }
    return this.values.equals(((VCardParameters)obj).values);
  }

  public int hashCode() {
    return this.values.hashCode();
  }

  public void put(String paramName, String paramValue) {
    this.values.put(paramName, paramValue);
  }

  public String get(String name) {
    // An absent name or a null value gives null; any other value is returned in its string form.
    return this.values.get(name) != null ? this.values.get(name).toString() : null;
  }

  @Override
public String toString() {
    StringBuilder builder = new StringBuilder();
    // Keys come out in the HashMap's iteration order, which is unspecified, so two equal parameter
    // sets may print in different orders.
    Iterator<String> iterator = this.values.keySet().iterator();
    String key;
    while (iterator.hasNext())
    {
      key = iterator.next();
      String value = get(key);
      if (builder.length() > 0) {
        builder.append(" ");
      }
      builder.append(key + "=" + value);
    }
    return builder.toString();
  }
}
