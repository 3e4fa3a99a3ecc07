// Stands in for React Native's Android library: the debug view showing the frames per second drawn while attached.
package com.facebook.react.devsupport;

import android.os.SystemClock;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;

import java.util.Locale;

/**
 * Shows only the rate of draws of the view tree; React Native's FpsView also shows JS frame rate
 * and dropped frames.
 */
public class FpsView extends TextView {
    private int frames;
    private long since;
    private final ViewTreeObserver.OnDrawListener frameCounter = () -> frames++;
    private final Runnable updater = this::showFps;

    public FpsView(ReactContext reactContext) {
        super(reactContext);
    }

    private void showFps() {
        long now = SystemClock.uptimeMillis();
        setText(String.format(Locale.US, "%.1f FPS", frames * 1000.0 / Math.max(1, now - since)));
        frames = 0;
        since = now;
        postDelayed(updater, 500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        frames = 0;
        since = SystemClock.uptimeMillis();
        getViewTreeObserver().addOnDrawListener(frameCounter);
        postDelayed(updater, 500);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnDrawListener(frameCounter);
        removeCallbacks(updater);
    }
}
