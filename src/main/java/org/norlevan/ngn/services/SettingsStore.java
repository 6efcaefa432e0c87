package org.norlevan.ngn.services;

/**
 * Settings keyed by String. The *OrDefault readers take the value to use as def; the *WithFlag
 * forms add notifyChange.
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

    String getUsername();

    boolean isConfigured();
}
