/*
 * Builds one React Native map for ReactNativeWriter from alternating name and value calls. name
 * stores a pending key, and the next put consumes it and writes the entry, so at most one key can
 * wait at a time.
 */
package com.calletro.reactnative.utils.obj2rn;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Objects;

public final class MapWriter implements ReactNativeWriter.IWriter {
    public final WritableMap map = new WritableNativeMap();
    /**
     * Holds the key set by name until a put uses it; null means the writer is between entries.
     */
    public String pendingName;

    public final String takePendingName() {
        // A put with no preceding name fails here with NullPointerException, and clearing the
        // field afterwards lets the next name be accepted.
        String name = Objects.requireNonNull(this.pendingName);
        this.pendingName = null;
        return name;
    }

    @Override
    public Object get() {
        // Closing the object while a key still waits for its value, as in name("a") followed by
        // endObject, is rejected.
        if (this.pendingName == null) {
            return this.map;
        }
        throw new IllegalStateException("Map object is not closed");
    }

    @Override
    public void name(String name) {
        if (this.pendingName == null) {
            this.pendingName = name;
            return;
        }
        throw new IllegalStateException("Another name is pending");
    }

    @Override
    public void put(double value) {
        this.map.putDouble(takePendingName(), value);
    }

    @Override
    public void put(int value) {
        this.map.putInt(takePendingName(), value);
    }

    @Override
    public void put(WritableArray value) {
        this.map.putArray(takePendingName(), value);
    }

    @Override
    public void put(WritableMap value) {
        this.map.putMap(takePendingName(), value);
    }

    @Override
    public void put(String value) {
        this.map.putString(takePendingName(), value);
    }

    @Override
    public void put(boolean value) {
        this.map.putBoolean(takePendingName(), value);
    }

    @Override
    public void putNull() {
        this.map.putNull(takePendingName());
    }
}
