/*
 * Collects the values pushed by ReactNativeWriter into one React Native array, appending each in
 * call order, as the stack frame used between beginArray and endArray.
 */
package com.calletro.reactnative.utils.obj2rn;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

public final class ArrayWriter implements ReactNativeWriter.IWriter {
    /**
     * get returns this same instance, so the parent frame receives this array object itself.
     */
    public final WritableArray array = new WritableNativeArray();

    @Override
    public Object get() {
        return array;
    }

    @Override
    public void name(String name) {
        // Array elements have no keys, so a name call here means a property name was emitted
        // inside an array.
        throw new IllegalStateException("Cant put name to array");
    }

    @Override
    public void put(double value) {
        array.pushDouble(value);
    }

    @Override
    public void put(int value) {
        array.pushInt(value);
    }

    @Override
    public void put(WritableArray value) {
        array.pushArray(value);
    }

    @Override
    public void put(WritableMap value) {
        array.pushMap(value);
    }

    @Override
    public void put(String value) {
        array.pushString(value);
    }

    @Override
    public void put(boolean value) {
        array.pushBoolean(value);
    }

    @Override
    public void putNull() {
        array.pushNull();
    }
}
