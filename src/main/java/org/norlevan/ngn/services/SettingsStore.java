package org.norlevan.ngn.services;

/**
 * Settings keyed by String. The getX(key, def) and *OrDefault readers take the value to use as
 * def; putX writes, and the get*WithFlag writers commit at once when the flag is set.
 */
public interface SettingsStore extends ManagedService {
    float getFloat(String key, float defaultValue);

    String getEnum(String key, Enum<?> enumValue);

    int getInt(String key, int def);

    boolean getIntWithFlag(String key, int value, boolean notifyChange);

    boolean getEnumWithFlag(String key, Enum<?> enumValue, boolean notifyChange);

    String getString(String key, String def);

    boolean getStringWithFlag(String key, String value, boolean notifyChange);

    boolean getBoolean(String key, boolean def);

    boolean getBooleanWithFlag(String key, boolean value, boolean notifyChange);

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
