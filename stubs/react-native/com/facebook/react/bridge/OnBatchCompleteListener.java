// Stands in for React Native's Android library: a module told when a batch of JS calls has run.
package com.facebook.react.bridge;

public interface OnBatchCompleteListener {
    void onBatchComplete();
}
