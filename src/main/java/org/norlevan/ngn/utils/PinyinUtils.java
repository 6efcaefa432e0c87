/*
 * Collects string and small data helpers. They convert Chinese characters to pinyin through
 * pinyin4j, title-case words, URL-encode, create folders, and copy maps and JSON objects into
 * Android Bundles. The helpers are independent of each other, apart from toPinyin relying on
 * isChineseChar and join, and mkdirs relying on exists.
 */
package org.norlevan.ngn.utils;

import android.os.Bundle;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONException;
import org.json.JSONObject;

public class PinyinUtils {

    /**
     * Used by toPinyinFirst. The static block sets it to drop tones before any conversion runs.
     */
    private static HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();
    static {
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }


    public static String capitalize(String str) {
        return capitalize(str, null);
    }

    /**
     * Title-cases the first character of every word; words are separated by the
     * given delimiters, or by whitespace when no delimiters are given.
     */
    public static String capitalize(String str, char[] delimiters) {
        // For example, "hello world" with null delimiters gives "Hello World". "a-b c" with {'-'}
        // gives "A-B c", because the space is then an ordinary character. An empty delimiter array
        // capitalizes only the first character, and a null or empty str is returned unchanged.
        int delimLen = (delimiters == null ? -1 : delimiters.length);
        if (str == null || str.length() == 0) {
            return str;
        }
        int strLen = str.length();
        StringBuffer buffer = new StringBuffer(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            char ch = str.charAt(i);

            boolean isDelimiter = false;
            if (delimiters == null) {
                isDelimiter = Character.isWhitespace(ch);
            } else {
                for (int j = 0; j < delimLen; j++) {
                    if (ch == delimiters[j]) {
                        isDelimiter = true;
                        break;
                    }
                }
            }
            if (isDelimiter) {
                buffer.append(ch);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }


    /**
     * Replaces each character that has a pinyin reading with its first toneless reading and copies
     * every other character unchanged. For a character with several readings, only the first is
     * kept. Null input throws NullPointerException.
     */
    public static String toPinyinFirst(String input) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            try {
                String[] array = PinyinHelper.toHanyuPinyinStringArray(ch, pinyinFormat);
                if (array != null && array.length > 0) {
                    builder.append(array[0]);
                } else {
                    builder.append(ch);
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }


    /**
     * Unlike toPinyinFirst, this converts only characters in the CJK Unified Ideographs block and
     * uses pinyin4j's default output format. It also joins every reading of a character with no
     * separator.
     */
    public static String toPinyin(String input)  {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (isChineseChar(ch)) {
                builder.append(join(PinyinHelper.toHanyuPinyinStringArray(ch)));
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }


    /**
     * Concatenates the elements; null or empty input gives an empty string.
     */
    private static String join(String[] input) {
        StringBuilder builder = new StringBuilder();
        if (input != null && input.length > 0) {
            for (int i = 0; i < input.length; i++) {
                builder.append(input[i]);
            }
        }
        return builder.toString();
    }

    public static boolean startsWithChinese(String input) {
        return input != null && input.length() != 0 && isChineseChar(input.charAt(0));
    }

    /**
     * Characters from CJK extension or compatibility blocks count as non-Chinese here.
     */
    private static boolean isChineseChar(char ch) {
        return Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
    }


    /**
     * True only for one or more ASCII letters; an empty string gives false and null throws.
     */
    public static boolean isAlphabetic(String input) {
        return input.matches("[a-zA-Z]+");
    }


    /**
     * Returns -1, 0 or 1, the same ordering as Long.compare.
     */
    public static int compareLong(long x, long y) {
        return x < y ? -1 : (x == y ? 0 : 1);
    }


    /**
     * Form-encodes s as UTF-8, so a space becomes "+". The fallback to the raw string runs only if
     * the charset is reported unsupported.
     */
    public static String urlEncode(String s) {
        String result;
        try {
            result = URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = s;
        }
        return result;
    }




    /**
     * Creates the folder after recursively creating any missing parent, found by cutting at the
     * last "/". For "/a/b", a missing "/a" is created first, then "/a/b". A name containing no "/"
     * is left untouched, and mkdir failures are ignored.
     */
    public static void mkdirs(String folder) {
        if (!StringUtils2.isEmpty(folder)) {
            int index = folder.lastIndexOf("/");
            if (index == -1) {
                return;
            }
            String parentDir = folder.substring(0, index);
            if (!exists(parentDir)) {
                mkdirs(parentDir);
            }
            File file = new File(folder);
            file.mkdir();
        }
    }


    public static boolean exists(String file) {
        return new File(file).exists();
    }


    /**
     * Writes each entry as "key = value;" in key-set order, or a fixed message for an empty
     * bundle. Null values print as "null".
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        if (!bundle.isEmpty()) {
            for (String key : bundle.keySet()) {
                sb.append(key);
                sb.append(" = ");
                sb.append(String.valueOf(bundle.get(key)));
                sb.append(";");
            }
        } else {
            sb.append("Bundle is empty!");
        }
        return sb.toString();
    }


    /**
     * Copies every entry as a string value into a new Bundle.
     */
    public static Bundle mapToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Wraps json.keys() in an anonymous Iterable so the for-each loop can walk it. A String,
     * Integer, Long, Boolean or Double value keeps its type. Anything else, such as a nested
     * object, an array or JSONObject.NULL, is stored through toString. A key whose read fails is
     * logged and skipped.
     */
    public static Bundle jsonToBundle(final JSONObject json) {
        Bundle bundle = new Bundle();
        for (String key : new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {
                return json.keys();
            }
        }) {
            try {
                Object value = json.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else {
                    bundle.putString(key, value.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return bundle;
    }
}
