/*
 * Shows React Native's FPS overlay and also measures how long the JS bridge stays busy, feeding
 * that time and selected UIManager counters into PerformanceMonitor. Attaching to the window asks
 * UIManager to profile the next batch and registers this view as a bridge idle listener. Each
 * busy-to-idle transition then records the busy time, warns when it exceeds 250 ms, harvests the
 * batch counters and asks for profiling again. Detaching removes the listener and the
 * "ReactNative" timer group. enterTime is the only state the two transition callbacks share.
 */
package com.calletro.ui.quickbrick.profiling;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.FpsView;
import com.facebook.react.uimanager.UIManagerModule;

import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;

import profiler.PerformanceMonitor;

@SuppressLint({"ViewConstructor"})
public final class ReactPerformanceOverlay extends FpsView implements NotThreadSafeBridgeIdleDebugListener {

    private static final String Group = "ReactNative";
    private static final String BusyTimeTimer = "Busy time";
    private static final String TAG = "TransitionTimer";

    private final ReactContext reactContext;

    // Holds the System.nanoTime value of the last busy transition. It stays zero until the first
    // one, and idle callbacks skip while it is zero.
    private long enterTime;

    private ReactPerformanceOverlay(ReactContext context) {
        super(context);

        reactContext = context;
    }

    // The constructor is private, so instances are made only through this factory.
    public static final ReactPerformanceOverlay create(@NonNull ReactContext context) {
        return new ReactPerformanceOverlay(context);
    }

    private UIManagerModule getUIManager() {
        return this.reactContext.getNativeModule(UIManagerModule.class);
    }

    @Override
    public void onBridgeDestroyed() {
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the busy-time timer group so its values do not outlive the overlay.
        PerformanceMonitor.removeTimerGroup(Group);
        reactContext.getCatalystInstance().removeBridgeIdleDebugListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ask for the next batch profile info
        UIManagerModule manager = getUIManager();
        if (manager != null) {
            // Requests profiling for the first batch. onTransitionToBridgeIdle requests it again
            // after each read.
            manager.profileNextBatch();
        }
        reactContext.getCatalystInstance().addBridgeIdleDebugListener(this);
    }

    @Override
    public void onTransitionToBridgeBusy() {
        enterTime = System.nanoTime();
    }

    // Only these UIManager counter keys reach parseCounters; all other keys are dropped.
    private static final Set<String> RNCounters = SetsKt.setOf(new String[]{"LayoutTime", "CreateViewCount", "UpdatePropsCount"});

    // A key ending in "Count" adds its value to a counter named without that suffix, so
    // "CreateViewCount" feeds counter "CreateView". A key ending in "Time" becomes a timer, so
    // "LayoutTime" feeds "Layout", unless the stripped name starts with Start or End. Any other
    // key is ignored.
    private void parseCounters(Map<String, Long> data) {
        for (Map.Entry<String, Long> item: data.entrySet()) {
            if (item.getKey().endsWith("Count")) {
                PerformanceMonitor.increaseCounter("RN Performance Counters", StringsKt.removeSuffix(item.getKey(), "Count"), item.getValue());
            } else if (item.getKey().endsWith("Time")) {
                String timer = StringsKt.removeSuffix(item.getKey(), "Time");
                if (timer.startsWith("Start") || timer.startsWith("End")) continue;
                PerformanceMonitor.updateTimer("RN Performance Timers", timer, item.getValue());
            }
        }
    }

    @Override
    public void onTransitionToBridgeIdle() {
        // Skips idle callbacks that come before any busy callback, which would otherwise measure
        // from nanoTime zero.
        if (0L == enterTime) {
            return;
        }
        // Integer division by 1,000,000 turns nanoseconds into whole milliseconds, so 3,400,000 ns
        // becomes 3 ms.
        long busyTime = (System.nanoTime() - enterTime) / 1000000L; // in ms

        PerformanceMonitor.updateTimer(Group, BusyTimeTimer, busyTime);

        // Above 250 ms the stall is logged and shown as a toast; 300 ms shows "Bridge was busy for
        // 300 ms".
        if (busyTime > 250L) {
            String msg = "Bridge was busy for " + busyTime + " ms";
            Log.w(TAG, msg);
            Toast.makeText(reactContext, msg, Toast.LENGTH_SHORT).show();
        }

        // Ask for the next batch profile info
        UIManagerModule manager = getUIManager();
        if (manager != null) {
            Map<String, Long> counters = manager.getPerformanceCounters();

            Map<String, Long> filteredCounters = new LinkedHashMap<>();

            for (Map.Entry<String, Long> entry : counters.entrySet()) {
                if (RNCounters.contains(entry.getKey())) {

                    filteredCounters.put(entry.getKey(), entry.getValue());
                }
            }

            parseCounters(filteredCounters);

            // Asks again for profiling so the next batch has counters to read at its own idle
            // transition.
            manager.profileNextBatch();
        }
    }
}
