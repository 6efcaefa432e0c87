/*
 * Checks phone number formatting. formatPhoneNumber formats under the default locale.
 * formatForRegion formats a TextBuffer in place for a numeric region code: region 1 dashes bare
 * digit runs and region 0 leaves them as typed. A "+1" or "+81" prefix chooses its own grouping,
 * and regionCodeFor maps locales to those codes.
 */
package com.pelnerio.norlevan.android.vcard.phone;

import static org.junit.Assert.assertEquals;

import com.pelnerio.norlevan.android.vcard.text.TextBuffer;

import java.util.Locale;

import org.junit.Test;

public class PhoneNumberFormatterTest {
    /**
     * Formats in place: formatForRegion changes the TextBuffer, which is then read back as a
     * string.
     */
    private static String format(String number, int region) {
        TextBuffer text = new TextBuffer(number);
        PhoneNumberFormatter.formatForRegion(text, region);
        return text.toString();
    }

    @Test
    public void nanpNumbersGetDashesAndOtherFormsStayAsTyped() {
        // formatPhoneNumber takes its region from the default locale, so US is set for it. The
        // saved locale is restored in finally, even when the assertion fails.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("1-212-555-1234", PhoneNumberFormatter.formatPhoneNumber("12125551234"));
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("+1-212-555-1234", format("+1212-5551234", 0)); // "+1" picks NANP whatever the region
        assertEquals("212-555-1234", format("2125551234", 1));
        assertEquals("555-1234", format("5551234", 1));
        assertEquals("(212) 555-1234", format("(212) 555-1234", 1));
        assertEquals("+44 20 7946", format("+44 20 7946", 1));
        // These are the same digits that region 1 dashed above, left unchanged under region 0.
        assertEquals("2125551234", format("2125551234", 0));
        // "+81" and the Japan region go to the Japanese groups
        assertEquals("+81-90-1234-5678", format("+819012345678", 1));
        assertEquals("03-1234-5678", format("0312345678", PhoneNumberFormatter.regionCodeFor(Locale.JAPAN)));
        assertEquals(1, PhoneNumberFormatter.regionCodeFor(Locale.CANADA));
        assertEquals(0, PhoneNumberFormatter.regionCodeFor(Locale.CHINA));
    }
}
