// Stands in for React Native's Android library: marks an interface whose calls go to JS.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
