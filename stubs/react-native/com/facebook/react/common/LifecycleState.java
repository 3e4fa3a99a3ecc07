// Stands in for React Native's Android library: the host's lifecycle state.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE, BEFORE_RESUME, RESUMED
}
