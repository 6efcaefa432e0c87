/*
 * Holds a public mutable flag, while isEnabled always returns false.
 */
package com.pelnerio.norlevan.util;

/**
 * Feature toggles.
 */
public class FeatureFlags {
    public static boolean enabled = true;

    public static boolean isEnabled() {
        return false;
    }
}
