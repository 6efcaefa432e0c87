/*
 * Provides a stringprep profile as a lazily created singleton; calling a() installs it through
 * XmppStringPrepUtil so that later preparation calls use it. Lowercasing uses Locale.US, so
 * results do not depend on the device's default locale.
 */
package org.jxmpp.stringprep.a;

import java.util.Locale;

import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.stringprep.XmppStringPrepUtil;
import org.jxmpp.stringprep.XmppStringprep;

/**
 * Localpart profile: localprep lowercases and then rejects any character listed in b, domainprep
 * only lowercases, and resourceprep returns its input unchanged.
 */
public final class a_2 implements XmppStringprep {

    public static void a() {
        XmppStringPrepUtil.setXmppStringprep(b());
    }

    private static a_2 a;

    public static a_2 b() {
        if (a == null) {
            a = new a_2();
        }
        return a;
    }

    private a_2() {
    }

    private static final char[] b = new char[]{
        0x22, 0x26, 0x27, 0x2f, 0x3a, 0x3c, 0x3e, 0x40, 0x20,
    };

    @Override
    public String localprep(String localpart) throws XmppStringprepException {
        // Lowercase before scanning, so the check and any exception message both see the
        // lowercased text.
        localpart = d(localpart);

        for (char c : localpart.toCharArray()) {
            for (char illegalChar: b) {
                if (c == illegalChar) {
                    String reason = "Localpart must not contain '" + illegalChar + "'";
                    // The outer loop walks the string, so the error names the earliest offending
                    // character in the input.
                    throw new XmppStringprepException(localpart, reason);

                }
            }
        }

        return localpart;
    }

    @Override
    public String domainprep(String localpart) {
        return d(localpart);
    }

    @Override
    public String resourceprep(String localpart) {
        return localpart;
    }

    private static String d(String string) {
        return string.toLowerCase(Locale.US);
    }

}
