// Stands in for React Native's Android library: a JS object read by native code.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);
    ReadableType getType(String name);
    boolean getBoolean(String name);
    double getDouble(String name);
    String getString(String name);
    ReadableMap getMap(String name);
    ReadableArray getArray(String name);
    ReadableMapKeySetIterator keySetIterator();
    HashMap<String, Object> toHashMap();
}
