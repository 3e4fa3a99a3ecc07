// Stands in for React Native's Android library: the context native modules and views share: the bridge,
// the current activity and the host's lifecycle state.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.common.LifecycleState;

import java.lang.ref.WeakReference;

public class ReactContext extends ContextWrapper {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private CatalystInstance catalystInstance;
    private WeakReference<Activity> currentActivity;
    private LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Accepts null or a second instance; React Native rejects both.
     */
    public void initializeWithInstance(CatalystInstance catalystInstance) {
        this.catalystInstance = catalystInstance;
    }

    public CatalystInstance getCatalystInstance() {
        return catalystInstance;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        // No instance gives NullPointerException here; React Native throws IllegalStateException.
        return catalystInstance.getNativeModule(nativeModuleInterface);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return catalystInstance.getJSModule(jsInterface);
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    /** Posts to the main thread. */
    public void runOnUiQueueThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * React Native also notifies lifecycle listeners; this stub has none.
     */
    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        lifecycleState = LifecycleState.RESUMED;
    }

    public void onHostPause() {
        lifecycleState = LifecycleState.BEFORE_RESUME;
    }
}
