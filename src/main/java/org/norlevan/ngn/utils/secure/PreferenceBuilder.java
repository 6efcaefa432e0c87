/*
 * Wraps one SharedPreferences file. Each read encrypts the key to find its entry and decrypts the
 * stored value. Each write through PreferenceEditor encrypts both key and value before handing
 * them to the platform editor. Typed getters and putters pass through strings, so getInt on a
 * value stored as "true" throws NumberFormatException. Writes take effect only after commit or
 * apply.
 */
package org.norlevan.ngn.utils.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * SharedPreferences with every key and value stored as an AesCipher string. ECB gives the same
 * text for the same key, so a key is found by encrypting it again. Values of every type are kept as
 * strings (PreferenceMigrator copies old plain preferences in with putString). An empty name
 * means the app's default preferences.
 */
public class PreferenceBuilder {
    private final SharedPreferences prefs;
    /**
     * The reader and every editor share this one cipher. Lookups depend on it turning a key into
     * the same text each time.
     */
    private final AesCipher cipher = new AesCipher();

    public PreferenceBuilder(Context context, String name) {
        prefs = TextUtils.isEmpty(name) ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public PreferenceEditor edit() {
        return new PreferenceEditor(prefs.edit());
    }

    private String read(String key) {
        String value = prefs.getString(cipher.encrypt(key), null);
        // A missing entry returns null without calling decrypt, and each getter maps that null to
        // its default.
        return value == null ? null : cipher.decrypt(value);
    }

    public String getString(String key, String defValue) {
        String value = read(key);
        return value == null ? defValue : value;
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = read(key);
        // Boolean.parseBoolean never throws. Any text other than "true", case ignored, reads as
        // false.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defValue) {
        String value = read(key);
        // Throws NumberFormatException when the stored text is not an int, for example a value put
        // with putLong beyond int range.
        return value == null ? defValue : Integer.parseInt(value);
    }

    public long getLong(String key, long defValue) {
        String value = read(key);
        return value == null ? defValue : Long.parseLong(value);
    }

    public class PreferenceEditor {
        private final SharedPreferences.Editor editor;

        PreferenceEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public PreferenceEditor putString(String key, String value) {
            editor.putString(cipher.encrypt(key), cipher.encrypt(value));
            return this;
        }

        public PreferenceEditor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        public PreferenceEditor putInt(String key, int value) {
            return putString(key, String.valueOf(value));
        }

        public PreferenceEditor putLong(String key, long value) {
            return putString(key, String.valueOf(value));
        }

        public PreferenceEditor remove(String key) {
            editor.remove(cipher.encrypt(key));
            return this;
        }

        /**
         * Clears every entry in the file, not only keys written through this class.
         */
        public PreferenceEditor clear() {
            editor.clear();
            return this;
        }

        public boolean commit() {
            return editor.commit();
        }

        public void apply() {
            editor.apply();
        }
    }
}
