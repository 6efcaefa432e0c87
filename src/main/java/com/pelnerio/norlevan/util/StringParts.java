/*
 * Splits user ids at the last "@" and jids at the first "/"; a null input gives null.
 */
package com.pelnerio.norlevan.util;

public class StringParts {
    public static String stripDomain(String uid) {
        if (uid == null) return null;
        int index = uid.lastIndexOf("@");
        if (index < 0) return uid;
        return uid.substring(0, index);
    }

    public static String afterSlash(String jid) {
        if (jid == null) return null;
        int index = jid.indexOf("/");
        // For example, "a/b/c" gives "b/c"; with no slash the result is an empty string.
        if (index + 1 > jid.length() || index < 0) return "";
        return jid.substring(index + 1);
    }

    public static String beforeSlash(String jid) {
        if (jid == null) return null;
        int index = jid.indexOf("/");
        if (index < 0) return jid;
        // "/x" gives an empty string rather than the whole jid.
        if (index == 0) return "";
        return jid.substring(0, index);
    }
}
