/*
 * Tracks named groups of views and, once a second on the main thread, passes each group's views
 * that appeared, moved or disappeared since the last report to the subclass's notify. add and
 * remove keep the group-to-views map up to date. Polling starts when the first view arrives and
 * stops when the last one leaves. update compares each view's current rect with the copy cached in
 * viewRects. An attach event checks that one view at once. The mutators and listener callbacks
 * synchronize on the tracker, and notify runs while that lock is held.
 */
package com.calletro.ui.quickbrick.viewtracker;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.calletro.util.APLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class ViewTracker implements View.OnAttachStateChangeListener {
    private boolean startUpdates() {
        // Posts an immediate update, and update then reposts itself.
        return this.handler.post(this::update);
    }

    public abstract void notify(String group, Map<View, Rect> map);

    private void stopUpdates() {
        this.handler.removeCallbacksAndMessages(null);
    }

    private synchronized void update() {
        // Reuses one scratch Rect for every view, and updateView stores a copy before caching.
        Rect rect = new Rect();

        for (Map.Entry<String, Set<View>> entry : this.viewGroups.entrySet()) {
            String group = entry.getKey();
            List<View> updatedViews = new ArrayList<>();
            for (View view : entry.getValue()) {
                if (updateView(view, rect)) {
                    updatedViews.add(view);
                }
            }

            Map<View, Rect> updatedRects = new LinkedHashMap<>();
            for (View view : updatedViews) {
                // A null value means the view went offscreen since the last report.
                updatedRects.put(view, this.viewRects.get(view));
            }
            if (!updatedRects.isEmpty()) {
                notify(group, updatedRects);
            }
        }

        // Reschedules while views are tracked; stopUpdates clears the handler after the last view
        // is removed, and a run already dispatched then ends here.
        if (!this.viewGroups.isEmpty()) handler.postDelayed(this::update, UPDATE_PERIOD);
    }

    /**
     * Returns true and updates viewRects when the visible state differs from the cache: newly
     * visible, moved, or now hidden and cached as null. Returns false when nothing changed,
     * including a view that stays invisible.
     */
    private boolean updateView(View view, Rect temp) {
        Rect prevState = this.viewRects.get(view);
        if (getTrackedRect(view, temp)) {
            if (!Objects.equals(prevState, temp)) {
                if (prevState == null) {
                    APLogger.debug("ReactNativeViewTracker", "View " + view + " is now onscreen");
                } else {
                    APLogger.verbose("ReactNativeViewTracker", "View " + view + " has changed position from " + prevState + " to " + temp);
                }
            } else {
                return false;
            }
        } else if (prevState == null) {
            return false;
        } else {
            APLogger.debug("ReactNativeViewTracker", "View " + view + " is now offscreen");
            temp = null;
        }

        // Stores a copy because temp is the caller's scratch rect, which the next view overwrites.
        this.viewRects.put(view, temp == null ? null : new Rect(temp));

        return true;
    }

    public final synchronized void add(View view, String group) {

        // Reads the map before adding, so polling starts only when the map goes from empty to
        // non-empty.
        boolean start = this.viewGroups.isEmpty();

        // Adding the same view to the same group again returns false, so the listener is not
        // registered a second time.
        boolean added = this.viewGroups.computeIfAbsent(group, key -> new LinkedHashSet<>()).add(view);

        if (added) {
            view.addOnAttachStateChangeListener(this);
        }
        if (start) {
            startUpdates();
        }
    }

    public final synchronized void remove(View view, String group) {

        Set<View> views = this.viewGroups.get(group);

        if (views != null) {
            if (views.remove(view) && views.isEmpty()) {
                this.viewGroups.remove(group);
            }
        }
        this.viewRects.remove(view);
        view.removeOnAttachStateChangeListener(this);

        // Stops only when no group is left, and clearing the handler removes any pending update
        // posts.
        if (this.viewGroups.isEmpty()) {
            stopUpdates();
        }
    }

    @Override
    public synchronized void onViewAttachedToWindow(View v) {
        // A changed rect is reported to the view's groups at once, so later polls report only
        // further changes.
        if (updateView(v, new Rect())) {
            for (Map.Entry<String, Set<View>> entry : this.viewGroups.entrySet()) {
                // Each group that holds the view gets its own single-entry map, so it does not
                // wait for the next poll.
                if (entry.getValue().contains(v)) notify(entry.getKey(), Collections.singletonMap(v, this.viewRects.get(v)));
            }
        }
    }

    @Override
    public synchronized void onViewDetachedFromWindow(View view) {
        // The rect is kept, so the next poll reports the detached view offscreen.
        Rect prevState = this.viewRects.get(view);

        if (prevState != null) {
            APLogger.debug("ReactNativeViewTracker", "View " + view + " is now detached from window");
        }
    }

    private final Map<String, Set<View>> viewGroups = new LinkedHashMap<>();
    private final Map<View, Rect> viewRects = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Poll interval in milliseconds, as postDelayed expects.
     */
    public static final long UPDATE_PERIOD = 1000;

    // Only views that are attached and fully visible are tracked; temp receives their window position
    public static boolean getTrackedRect(View view, Rect temp) {
        if (!view.isAttachedToWindow()) {
            return false;
        } else if (!view.getGlobalVisibleRect(temp)) {
            return false;
        } else if (temp.width() == view.getWidth() && temp.height() == view.getHeight()) {
            int[] position = new int[2];
            view.getLocationInWindow(position);
            // Replaces temp with the window-relative bounds, so a 100x50 view at window (10,200)
            // yields (10,200,110,250).
            temp.set(position[0], position[1], position[0] + view.getWidth(), position[1] + view.getHeight());
            return true;
        } else {
            return false;
        }
    }
}
