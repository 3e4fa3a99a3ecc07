package com.calletro.reactnative.utils.obj2rn;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import kotlin.jvm.internal.Intrinsics;

/**
 * Collects values into a React Native array in push order. The enclosing ReactNativeWriter takes
 * it from get() once the array is closed.
 */
public final class ArrayWriter implements ReactNativeWriter.IWriter {
    public final WritableArray array = new WritableNativeArray();

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public Object get() {
        // Returns the same array instance each time, not a copy.
        return array;
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void name(String name) {
        // Arrays have no keys, so a name inside an array is a caller error and always throws.
        Intrinsics.checkNotNullParameter(name, "name");
        throw new IllegalStateException("Cant put name to array");
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(double value) {
        array.pushDouble(value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(int value) {
        array.pushInt(value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(WritableArray value) {
        Intrinsics.checkNotNullParameter(value, "value");
        array.pushArray(value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(WritableMap value) {
        Intrinsics.checkNotNullParameter(value, "value");
        array.pushMap(value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        array.pushString(value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(boolean value) {
        array.pushBoolean(value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void putNull() {
        array.pushNull();
    }
}
