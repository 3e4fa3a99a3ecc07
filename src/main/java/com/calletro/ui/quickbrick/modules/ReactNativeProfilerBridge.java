/*
 * Exposes the profiler's counters and timers to JavaScript as a React Native native module that JS
 * looks up by the name "ProfilerBridge". Each @ReactMethod passes its arguments straight to a
 * static PerformanceMonitor call, so all counter and timer state lives there and this module keeps
 * none. Single-value updates turn JS doubles into longs by truncation. The two batch methods walk
 * a nested map of group to name to number and log a failure instead of throwing it back to JS.
 */
package com.calletro.ui.quickbrick.modules;

import androidx.annotation.NonNull;

import com.calletro.util.APLogger;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Map;

import profiler.PerformanceMonitor;

public final class ReactNativeProfilerBridge extends ReactContextBaseJavaModule {

    /**
     * Returned by getName, so JS reaches this module under this name.
     */
    private static final String NAME = "ProfilerBridge";

    private static final String TAG = "ProfilerBridge";

    public ReactNativeProfilerBridge(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public final void increaseCounter(@NonNull String group, @NonNull String counter, long amount) {
        PerformanceMonitor.increaseCounter(group, counter, amount);
    }

    @ReactMethod
    public final void updateCounter(@NonNull String group, @NonNull String counter, double value) {
        // JS numbers arrive as double, and the cast truncates toward zero, so 12.9 is stored as
        // 12.
        PerformanceMonitor.updateCounter(group, counter, (long) value);
    }

    @ReactMethod
    public final void updateCounters(@NonNull ReadableMap groups) {
        try {
            // The expected shape is { group: { counter: number } }, and toHashMap turns it into
            // nested Java maps.
            for (Map.Entry<String,Object> group: groups.toHashMap().entrySet()) {
                // A group whose value is not a map is skipped without error, and the rest of the
                // batch still runs.
                Map<String,Object> counters = group.getValue() instanceof Map ? (Map)group.getValue() : null;

                if (counters != null) {
                    for (Map.Entry<String,Object> counter: counters.entrySet()) {
                        // A non-numeric value throws ClassCastException, which the catch below
                        // logs. Counters set earlier in the loop keep their new values, so a bad
                        // entry can leave a batch partly applied.
                        PerformanceMonitor.updateCounter(group.getKey(), counter.getKey(), ((Number)counter.getValue()).longValue());
                    }
                }

            }
        } catch (Exception e) {
            APLogger.error(TAG, "Failed to batch update counters", e);
        }
    }

    @ReactMethod
    public final void updateTimer(@NonNull String group, @NonNull String timer, double value) {
        PerformanceMonitor.updateTimer(group, timer, (long) value);
    }

    @ReactMethod
    public final void updateTimers(@NonNull ReadableMap groups) {
        try {
            for (Map.Entry<String,Object> group: groups.toHashMap().entrySet()) {
                Map<String,Object> timers = group.getValue() instanceof Map ? (Map)group.getValue() : null;

                if (timers != null) {
                    for (Map.Entry<String,Object> timer: timers.entrySet()) {
                        // Uses the same nested shape and the same partial-apply behaviour as
                        // updateCounters, but for timers.
                        PerformanceMonitor.updateTimer(group.getKey(), timer.getKey(), ((Number)timer.getValue()).longValue());
                    }
                }

            }
        } catch (Exception e) {
            APLogger.error(TAG, "Failed to batch update timers", e);
        }
    }

    @ReactMethod
    public final void removeTimer(@NonNull String group, @NonNull String timer) {
        PerformanceMonitor.removeTimer(group, timer);
    }

    @ReactMethod
    public final void removeTimerGroup(@NonNull String group) {
        PerformanceMonitor.removeTimerGroup(group);
    }

    @ReactMethod
    public final void reset() {
        PerformanceMonitor.reset();
    }

    @ReactMethod
    public final void resetCounters(@NonNull String group) {
        PerformanceMonitor.resetCounters(group);
    }

    @ReactMethod
    public final void resetCounters() {
        PerformanceMonitor.resetCounters();
    }

    @ReactMethod
    public final void resetTimers(@NonNull String group) {
        PerformanceMonitor.resetTimers(group);
    }

    @ReactMethod
    public final void resetTimers() {
        PerformanceMonitor.resetTimers();
    }
}
