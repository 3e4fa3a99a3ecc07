/*
 * Puts a profiling overlay at the top-right of the React root view's parent. The overlay holds a
 * React performance overlay, a counters label and control buttons. While the overlay is attached
 * to a window it is registered with PerformanceMonitor, and refresh rewrites the label from the
 * monitor's timers and counters. On TV the widget panel is always shown and both buttons are
 * hidden. Elsewhere the panel starts hidden and the toggle button shows or hides it.
 */
package com.calletro.ui.quickbrick.profiling

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.calletro.ui.R
import com.calletro.util.OSUtil
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext

import profiler.PerformanceMonitor

class PerformanceOverlayView
private constructor(
        context: ReactContext
) : LinearLayout(context) {
    companion object {
        @JvmStatic
        fun create(
                reactContext: ReactContext,
                reactRootView: ReactRootView
        ): PerformanceOverlayView {
            val profilingView = PerformanceOverlayView(reactContext)
            val layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.RIGHT)
            profilingView.layoutParams = layoutParams

            // The cast requires the root view to already have a parent; a root view without one
            // fails here, before the overlay is added.
            val viewGroup = reactRootView.parent as ViewGroup

            viewGroup.addView(profilingView)
            return profilingView
        }
    }

    private val tvMode = OSUtil.isTv()

    private val countersView: TextView

    init {
        orientation = LinearLayout.VERTICAL
        isFocusable = !tvMode
        inflate(context, R.layout.view_performance_overlay, this)

        val widgets = findViewById<ViewGroup>(R.id.cnt_widgets)
        // On TV the panel stays visible because no toggle is offered there; elsewhere it starts
        // hidden until the toggle is tapped.
        widgets.visibility = if (tvMode) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val toggleButton = findViewById<View>(R.id.btn_toggle)
        if (tvMode) {
            toggleButton.visibility = View.GONE
        } else {
            toggleButton.setOnClickListener {
                widgets.visibility =
                        if (widgets.visibility == View.VISIBLE) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
            }
        }

        val overlay = ReactPerformanceOverlay.create(context)
        overlay.layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        overlay.setBackgroundColor(resources.getColor(android.R.color.transparent))
        val overlayCnt = widgets.findViewById<FrameLayout>(R.id.cnt_rn_fps)
        overlayCnt.addView(overlay)

        val resetButton = widgets.findViewById<View>(R.id.btn_reset)
        if (tvMode) {
            resetButton.visibility = View.GONE
        } else {
            // Reset clears the monitor's data; the label keeps its old text until the next
            // refresh.
            resetButton.setOnClickListener { PerformanceMonitor.reset() }
        }

        // Assigned last in init; refresh writes only to this label.
        countersView = widgets.findViewById(R.id.lbl_counters)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration lasts only while attached, and detaching clears it, so a removed overlay
        // does not stay registered with the monitor.
        PerformanceMonitor.setOverlay(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        PerformanceMonitor.setOverlay(null)
    }

    fun refresh() {
        val sb = StringBuilder()
        // The first component of the state is ignored. Timers are printed before counters, each
        // group as a "[name]" header with one "key: value" line per entry, e.g. timers {net:
        // {load: 120}} gives "---Timers---\n[net]\nload: 120\n".
        PerformanceMonitor.withState { (_, counters, timers) ->
            sb.append("---Timers---\n")
            timers.forEach {
                sb.append("[${it.key}]\n")
                it.value.forEach { entry -> sb.append("${entry.key}: ${entry.value}\n") }
            }

            sb.append("---Counters---\n")
            counters.forEach {
                sb.append("[${it.key}]\n")
                it.value.forEach { entry -> sb.append("${entry.key}: ${entry.value}\n") }
            }
        }

        // The label is set once, after the whole text is built.
        countersView.text = sb
    }

    fun release() {
        val viewGroup = parent as ViewGroup
        // Removing the view detaches it from its window, which in turn unregisters it from the
        // monitor.
        viewGroup.removeView(this)
    }
}
