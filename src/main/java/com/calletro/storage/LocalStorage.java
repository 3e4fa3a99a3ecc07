/*
 * Stores strings in a private SharedPreferences file per namespace, named local_storage_ followed
 * by the namespace. Each write publishes a KeyChanged or KeyRemoved event on StorageEvents/local.
 * Methods without a namespace use DEFAULT_NAMESPACE.
 */
package com.calletro.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.calletro.eventbus.EventBus;
import com.calletro.storage.api.events.KeyChanged;
import com.calletro.storage.api.events.KeyRemoved;
import com.calletro.util.AppContext;

/**
 * Persistent key/value storage, kept in SharedPreferences; each namespace is its own file.
 */
public final class LocalStorage {
    public static final String DEFAULT_NAMESPACE = "calletro";

    private LocalStorage() {
    }

    private static SharedPreferences preferences(String namespace) {
        return AppContext.get().getSharedPreferences("local_storage_" + namespace, Context.MODE_PRIVATE);
    }

    public static String get(String key) {
        return get(key, DEFAULT_NAMESPACE);
    }

    public static String get(String key, String namespace) {
        // Null when the key is absent in that namespace.
        return preferences(namespace).getString(key, null);
    }

    public static void set(String key, String value) {
        set(key, value, DEFAULT_NAMESPACE);
    }

    public static void set(String key, String value, String namespace) {
        // commit writes before returning, so listeners of the event below read the new value; a
        // null value removes the key, yet KeyChanged is still published.
        preferences(namespace).edit().putString(key, value).commit();
        EventBus.get().publish("StorageEvents/local", new KeyChanged(namespace, key));
    }

    public static void remove(String key, String namespace) {
        preferences(namespace).edit().remove(key).commit();
        EventBus.get().publish("StorageEvents/local", new KeyRemoved(namespace, key));
    }
}
