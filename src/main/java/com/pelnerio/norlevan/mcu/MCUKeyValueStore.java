/*
 * Process-wide singleton holding string values in a TreeMap keyed by id; put and remove each call
 * the empty onChanged hook after changing the map, while get reads it directly.
 */
package com.pelnerio.norlevan.mcu;

import java.util.Map;
import java.util.TreeMap;

public class MCUKeyValueStore {

    private static MCUKeyValueStore instance = new MCUKeyValueStore();

    private Map<String, String> values = new TreeMap<>();

    public static MCUKeyValueStore getInstance() {
        return instance;
    }

    private MCUKeyValueStore() {
    }

    public void put(String id, String value) {
        values.put(id, value);
        onChanged();
    }

    public void remove(String id) {
        values.remove(id);
        onChanged();
    }

    public String get(String id) {
        return values.get(id);
    }

    public void onChanged() {

    }


}
