// Stands in for React Native's Android library: a native module JS calls by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
