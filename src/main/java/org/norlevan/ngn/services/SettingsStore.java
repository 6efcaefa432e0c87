package org.norlevan.ngn.services;

/**
 * Settings keyed by String. The *OrDefault readers take the value to use as def. getX(key, value)
 * and putX write; the *WithFlag forms commit at once when the flag is set. isConfigured() and
 * commit() save the writes.
 */
public interface SettingsStore extends ManagedService {
    float getFloat(String key, float defaultValue);

    String getEnum(String key, Enum<?> enumValue);

    boolean getInt(String key, int value);

    boolean getIntWithFlag(String key, int value, boolean notifyChange);

    boolean getEnumWithFlag(String key, Enum<?> enumValue, boolean notifyChange);

    boolean getString(String key, String value);

    boolean getStringWithFlag(String key, String value, boolean notifyChange);

    boolean getBoolean(String key, boolean value);

    boolean getBooleanWithFlag(String key, boolean value, boolean notifyChange);

    int getIntOrDefault(String key, int def);

    String getStringOrDefault(String key, String def);

    boolean getBooleanOrDefault(String key, boolean def);

    boolean putInt(String key, int value);

    boolean putString(String key, String value);

    boolean putBoolean(String key, boolean value);

    String getUsername();

    String getAccountKey();

    boolean isConfigured();

    boolean commit();
}
