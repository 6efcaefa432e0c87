package org.norlevan.ngn.services;

/**
 * Settings keyed by String. The *OrDefault readers take the value to use as def. putX(key, value)
 * writes; putX(key, value, commit) also commits at once when commit is set. commit() saves the
 * writes.
 */
public interface SettingsStore extends ManagedService {
    float getFloat(String key, float defaultValue);

    String getEnum(String key, Enum<?> enumValue);

    boolean putInt(String key, int value, boolean commit);

    boolean putEnum(String key, Enum<?> enumValue, boolean commit);

    boolean putString(String key, String value, boolean commit);

    boolean putBoolean(String key, boolean value, boolean commit);

    int getIntOrDefault(String key, int def);

    String getStringOrDefault(String key, String def);

    boolean getBooleanOrDefault(String key, boolean def);

    boolean putInt(String key, int value);

    boolean putString(String key, String value);

    boolean putBoolean(String key, boolean value);

    String getUsername();

    String getAccountKey();

    boolean commit();
}
