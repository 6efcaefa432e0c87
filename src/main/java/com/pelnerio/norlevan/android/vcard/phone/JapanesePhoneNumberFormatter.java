package com.pelnerio.norlevan.android.vcard.phone;

import com.pelnerio.norlevan.android.vcard.text.EditableCharSequence;

/**
 * Dashes for Japanese numbers, by the national number's prefix: mobile and IP numbers
 * (070/080/090/050) as 0X0-XXXX-XXXX, toll free 0120-XXX-XXX and 0800-XXX-XXXX, Tokyo and Osaka
 * (03/06) as 0X-XXXX-XXXX, other ten-digit numbers as 0XX-XXX-XXXX. A leading "+81" is kept with
 * a dash after it and the national number is read without its 0. Anything else is left as is.
 */
public class JapanesePhoneNumberFormatter
{
  public static void format(EditableCharSequence text)
  {
    StringBuilder digits = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '-') {
        continue;
      }
      if ((c == '+') && (i == 0)) {
        digits.append(c);
        continue;
      }
      if ((c < '0') || (c > '9')) {
        return;
      }
      digits.append(c);
    }
    String number = digits.toString();
    String prefix = "";
    if (number.startsWith("+81")) {
      prefix = "+81-";
      number = "0" + number.substring(3);
    } else if (number.startsWith("+")) {
      return;
    }
    int[] groups = groupsFor(number);
    if (groups == null) {
      return;
    }
    StringBuilder out = new StringBuilder();
    int pos = 0;
    for (int g : groups) {
      if (out.length() > 0) {
        out.append('-');
      }
      out.append(number, pos, pos + g);
      pos += g;
    }
    String result = prefix + (prefix.length() > 0 ? out.substring(1) : out.toString());
    text.replace(0, text.length(), result);
  }

  /** Group lengths for a national number starting with 0, or null when it has an unknown form. */
  private static int[] groupsFor(String number)
  {
    int n = number.length();
    if ((n < 2) || (number.charAt(0) != '0')) {
      return null;
    }
    if ((n == 11) && (number.startsWith("070") || number.startsWith("080") || number.startsWith("090") || number.startsWith("050"))) {
      return new int[] { 3, 4, 4 };
    }
    if ((n == 10) && number.startsWith("0120")) {
      return new int[] { 4, 3, 3 };
    }
    if ((n == 11) && number.startsWith("0800")) {
      return new int[] { 4, 3, 4 };
    }
    if ((n == 10) && (number.startsWith("03") || number.startsWith("06"))) {
      return new int[] { 2, 4, 4 };
    }
    if (n == 10) {
      return new int[] { 3, 3, 4 };
    }
    return null;
  }
}
