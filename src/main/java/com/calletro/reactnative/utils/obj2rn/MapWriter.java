package com.calletro.reactnative.utils.obj2rn;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds a React Native map from alternating name() and put calls. pendingName holds the key
 * between the two calls.
 */
public final class MapWriter implements ReactNativeWriter.IWriter {
    public final WritableMap map = new WritableNativeMap();
    public String pendingName;

    /**
     * Every put consumes the key set by the preceding name() and clears it, so each value needs
     * its own name. A put without one fails the not-null check.
     */
    public final String takePendingName() {
        String str = this.pendingName;
        Intrinsics.checkNotNull(str);
        this.pendingName = null;
        return str;
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public Object get() {
        // A name with no value yet means the map is still mid-entry, so returning it now would
        // lose that key.
        String str = this.pendingName;
        if (str == null) {
            return this.map;
        }
        throw new IllegalStateException("Map object is not closed");
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void name(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // A second name in a row would silently drop the first key, so it is rejected.
        if (this.pendingName == null) {
            this.pendingName = name;
            return;
        }
        throw new IllegalStateException("Another name is pending");
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(double value) {
        this.map.putDouble(takePendingName(), value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(int value) {
        this.map.putInt(takePendingName(), value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(WritableArray value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.map.putArray(takePendingName(), value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(WritableMap value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.map.putMap(takePendingName(), value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.map.putString(takePendingName(), value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void put(boolean value) {
        this.map.putBoolean(takePendingName(), value);
    }

    @Override // com.calletro.reactnative.utils.obj2rn.ReactNativeWriter.IWriter
    public void putNull() {
        this.map.putNull(takePendingName());
    }
}
