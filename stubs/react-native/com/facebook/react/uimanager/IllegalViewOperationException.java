// Stands in for React Native's Android library: the error of a view operation on a missing or wrong view.
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {
    public IllegalViewOperationException(String message) {
        super(message);
    }
}
