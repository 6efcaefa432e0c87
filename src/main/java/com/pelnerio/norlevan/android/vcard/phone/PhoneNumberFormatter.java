/*
 * Inserts dashes into phone number text in place, chosen by region: region 1 gets North American
 * grouping, region 2 is passed to JapanesePhoneNumberFormatter, and any other region leaves the
 * text alone. formatPhoneNumber takes the region from the default locale through regionCodeFor,
 * and formatForRegion lets a leading +1 or +81 override that region.
 */
package com.pelnerio.norlevan.android.vcard.phone;

import com.pelnerio.norlevan.android.vcard.text.EditableCharSequence;
import com.pelnerio.norlevan.android.vcard.text.TextBuffer;

import java.util.Locale;

public class PhoneNumberFormatter
{
  private static final String[] NANP_COUNTRIES = {
    "US", "CA", "AS", "AI", "AG", "BS", "BB", "BM", "VG", "KY", "DM", "DO", "GD", "GU", "JM", "PR", "MS", "MP", "KN", "LC", "VC", "TT", "TC", "VI" };

  public static void formatForRegion(EditableCharSequence text, int region)
  {
    // With a leading '+', the prefix alone decides the region: "+1" means region 1, "+81" means
    // region 2, and any other code leaves the text unchanged.
    if ((text.length() > 2) && (text.charAt(0) == '+'))
    {
      if (text.charAt(1) == '1') {
        region = 1;
      }

      else if ((text.length() >= 3) && (text.charAt(1) == '8') && (text.charAt(2) == '1')) {
        region = 2; }
      else
        return;
    }
    switch (region) {
    case 1:
      formatNanpNumber(text);
      break;
    case 2:
      formatJapaneseNumber(text);
      break;
    case 0:
    }
  }

  public static void formatJapaneseNumber(EditableCharSequence text)
  {
    JapanesePhoneNumberFormatter.format(text);
  }

  public static void formatNanpNumber(EditableCharSequence text)
  {
    int length = text.length();
    if (length > "+1-nnn-nnn-nnnn".length()) return;
    // Taken before existing dashes are stripped; each rejection writes it back, so the caller sees
    // the input as it was.
    CharSequence saved = text.subSequence(0, length);
    int index = 0;
    while (index < text.length()) {
      if (text.charAt(index) == '-') {
        text.delete(index, index + 1);
      } else {
        index++;
      }
    }
    length = text.length();
    int[] dashPositions = new int[3];
    int numDigits = 0;
    int numDashes = 0;
    // state: 1 after a digit, 2 after a leading '+', 3 after a leading '1', 4 after a '-'
    int state = 1;
    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      switch (c) {
      case '1':
        // A '1' that comes first or right after '+' is treated as a prefix: numDigits does not
        // count it, and the following digit gets a dash.
        if ((numDigits == 0) || (state == 2)) {
          state = 3;
          break;
        }
        // any other '1' is an ordinary digit
      case '0':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        if (state == 2) {
          text.replace(0, length, saved);
          return;
        }
        int newDashCount;
        if (state == 3) {
          newDashCount = numDashes + 1;
          dashPositions[numDashes] = i;
        } else if ((state != 4) && ((numDigits == 3) || (numDigits == 6))) {
          newDashCount = numDashes + 1;
          dashPositions[numDashes] = i;
        } else
          newDashCount = numDashes;
        numDashes = newDashCount;
        numDigits++;
        state = 1;
        break;
      case '-':
        state = 4;
        break;
      case '+':
        if (i == 0) {
          state = 2;
          break;
        }
      default:
        text.replace(0, length, saved);
        return;
      }
    }

    int dashesToInsert;
    // Seven digits drop the dash before the seventh digit, so "5551212" becomes "555-1212"; ten
    // digits keep both dashes, so "8005551212" becomes "800-555-1212".
    if (numDigits == 7) {
      dashesToInsert = numDashes - 1;
    }
    else
    {
      dashesToInsert = numDashes;
    }
    for (int dash = 0; dash < dashesToInsert; dash++)
    {
      // Each inserted dash shifts later indices by one, so for "18005551212" positions 1, 4 and 7
      // become 1, 5 and 9, giving "1-800-555-1212".
      int insertAt = dashPositions[dash] + dash;
      text.replace(insertAt, insertAt, "-");
    }
    int end = text.length();
    while (end > 0)
    {
      end--;
      if (text.charAt(end) != '-')
        break;
      text.delete(end, end + 1);
    }
  }

  public static String formatPhoneNumber(String number)
  {
    TextBuffer buffer = new TextBuffer(number);
    int region = regionCodeFor(Locale.getDefault());
    formatForRegion(buffer, region);
    return buffer.toString();
  }

  public static int regionCodeFor(Locale locale)
  {
    // A country in the list maps to 1; otherwise a locale equal to Locale.JAPAN maps to 2, and
    // every other locale maps to 0.
    String country = locale.getCountry();
    int i = 0;
    int count = NANP_COUNTRIES.length;
    while (i < count) {
      if (NANP_COUNTRIES[i].equals(country)) {
        return 1;
      }
      i++;
    }
    if (locale.equals(Locale.JAPAN)) {
      return 2;
    }
    return 0;
  }
}
