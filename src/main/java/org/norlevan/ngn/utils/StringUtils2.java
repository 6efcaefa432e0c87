/*
 * Static string helpers: null-aware emptiness and equality checks, removing a marker that both
 * starts and ends a string, a lowercase 32-digit hex MD5 of a string's UTF-8 bytes, a check that
 * text has that hash's shape, and reducing a phone-style number to its digits.
 */
package org.norlevan.ngn.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class StringUtils2 {

    /**
     * Created on the first md5 call and reused afterwards; hashing locks on it so only one thread
     * resets and feeds it at a time.
     */
    private static MessageDigest md5Digest;

    public static boolean isEmpty(String value) {
        
        return (value == null || "".equals(value));
        
    }

    public static boolean isEqual(String v0, String v1, boolean ignoreCase) {
        if(v0 == null || v1 == null) {
            
            // True only when both are null; a null and a non-null string are unequal.
            return v0 == null && v1 == null;
        }
        
        if(ignoreCase) {
            return v0.equalsIgnoreCase(v1);
        }
        else {
            return v0.equals(v1);
        }
        
    }

    public static String unwrap(String text, String decapper) {
        if(isEmpty(text) || isEmpty(decapper)) return text;
        
        // Both ends must carry the marker, e.g. text "'abc'" with marker "'" gives abc, while
        // "'abc" comes back unchanged.
        if(text.startsWith(decapper) && text.endsWith(decapper)) {
            return text.substring(decapper.length(), text.length() - decapper.length());
        }
        else {
            return text;
        }
    }
    
    
    // MD5
    
    public static String md5(String source) {

        if(source == null) return null;
        
        try {
            if(md5Digest == null) md5Digest = MessageDigest.getInstance("MD5");
            BigInteger hash = null;
            synchronized(md5Digest) {
                md5Digest.reset();
                byte[] data = source.getBytes("UTF-8");
                // Signum 1 makes the 16 digest bytes read as a non-negative number, so
                // toString(16) never yields a minus sign.
                hash = new BigInteger(1, md5Digest.digest(data));
            }
            String hex = hash.toString(16);
            // toString drops leading zero digits, e.g. a digest whose first byte is 0x0a prints 31
            // digits and gets one zero back here.
            while(hex.length() < 32)
                hex = "0" + hex;
            return hex;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
    }

    public static boolean isMd5(String md5) {
        
        if(md5 == null) return false;
        if(md5.length() != 32) return false;
        try {
            // Only whether the text parses in base 16 matters; the value is discarded.
            new BigInteger(md5, 16);
            return true;
        }
        catch(Exception ex) {
            return false;
        }
        
    }

    public static String normalizeNumber(String rawNumber) {
        
        // Every non-digit is stripped, then one leading zero is dropped, e.g. "(0)12-345" becomes
        // "012345" and then "12345"; a lone "0" is kept.
        String val = rawNumber.replaceAll("\\D+", "");
        
        if(val.startsWith("0") && val.length() > 1) {
            val = val.substring(1);
        }
        
        return val;
        
    }
    
    
}
