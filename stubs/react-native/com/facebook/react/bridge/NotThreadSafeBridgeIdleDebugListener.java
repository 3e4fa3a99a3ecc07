// Stands in for React Native's Android library: a listener of the bridge's busy and idle transitions.
package com.facebook.react.bridge;

public interface NotThreadSafeBridgeIdleDebugListener {
    void onTransitionToBridgeIdle();
    void onTransitionToBridgeBusy();
    void onBridgeDestroyed();
}
