/*
 * Makes a React Native view group that checks its own window rectangle every second while attached
 * and sends an "onPositionUpdated" event to JS when that rectangle appears, moves or disappears.
 * Attaching starts a self-reposting loop on the main thread. Each tick runs updateView, which
 * compares the fresh rect from ViewTracker.getTrackedRect with prevState and emits only on a
 * change. Detaching cancels the loop and runs one last check.
 */
package com.calletro.ui.quickbrick.viewtracker;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.calletro.util.APLogger;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;

import java.util.Objects;

public final class TrackedView extends ReactViewGroup {

    public static final long UPDATE_PERIOD = 1000;

    private final Handler handler;

    private final ReactContext reactContext;

    /**
     * Holds the last reported rect in window pixels, or null while the view is not tracked as
     * visible; notifyUpdated sends this value.
     */
    private Rect prevState;

    public static final String EVENT_POSITION_UPDATED = "onPositionUpdated";

    public static final String KEY_RECT = "rect";

    private void notifyUpdated() {
        WritableNativeMap params = new WritableNativeMap();
        ReactNativeViewTracker.Companion companion = ReactNativeViewTracker.Companion;
        // Converts prevState from px to dp and sends it under "rect" to the JS element with this
        // view's tag.
        params.putMap(KEY_RECT, companion.toRN(companion.pxToDp(prevState, reactContext)));
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), EVENT_POSITION_UPDATED, params);
    }

    private void scheduledUpdate() {
        updateView();

        // Reposts itself every UPDATE_PERIOD ms, and only removeCallbacksAndMessages on detach
        // ends the loop.
        handler.postDelayed(this::scheduledUpdate, UPDATE_PERIOD);
    }

    private void updateView() {
        Rect rect = new Rect();
        if (ViewTracker.getTrackedRect(this, rect)) {
            // An unchanged rect returns early, so JS gets one event per change rather than one per
            // tick.
            if (!Objects.equals(prevState, rect)) {
                if (prevState == null) {
                    APLogger.debug("ReactNativeViewTracker", "View " + getId() + " is now onscreen");
                } else {
                    APLogger.verbose("ReactNativeViewTracker", "View " + getId() + " has changed position from " + prevState + " to " + rect);
                }
            } else {
                return;
            }
        } else if (prevState == null) {
            // The view was not visible before and is not visible now, so there is nothing to
            // report.
            return;
        } else {
            APLogger.debug("ReactNativeViewTracker", "View " + getId() + " is now offscreen");
            // A null rect records the view as offscreen, and the event sends that value.
            rect = null;
        }

        this.prevState = rect;

        notifyUpdated();
    }

    public void setGroup(String group) {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        scheduledUpdate();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clears the pending tick first, so polling stops before the final check runs.
        handler.removeCallbacksAndMessages(null);

        // Runs one more check so a change since the last tick is still reported.
        updateView();
    }

    public TrackedView(@NonNull ReactContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
        // Uses the main looper so ticks run on the UI thread, where view geometry is read.
        handler = new Handler(Looper.getMainLooper());
    }
}
