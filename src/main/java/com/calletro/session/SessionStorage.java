package com.calletro.session;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value storage that lives as long as the app's process.
 */
public final class SessionStorage {
    private static final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    private SessionStorage() {
    }

    public static String get(String key) {
        return values.get(key);
    }

    public static void set(String key, String value) {
        values.put(key, value);
    }

    /** The values held now, sorted by key. */
    public static Map<String, String> getAll() {
        return new TreeMap<>(values);
    }
}
