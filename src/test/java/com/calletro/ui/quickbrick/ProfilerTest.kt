/*
 * Tests the profiling path: ReactNativeProfilerBridge forwards JS calls into PerformanceMonitor,
 * which keeps counters and timers grouped by name, and PerformanceOverlayView shows them over a
 * React root. Each test reads the state back through PerformanceMonitor.withState, and the monitor
 * is reset before each test. Other tests check the counters and timers recorded from UIManager
 * calls inside a JS batch, and the overlay's layout on TV.
 */
package com.calletro.ui.quickbrick

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.calletro.app.CalletroReactPackage
import com.calletro.ui.R
import com.calletro.ui.quickbrick.modules.ReactNativeProfilerBridge
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.UIManagerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import profiler.PerformanceMonitor
import android.os.Looper.getMainLooper

@RunWith(RobolectricTestRunner::class)
class ProfilerTest {
    /**
     * Built with only the app's React package; the overlay helper attaches it to a resumed
     * activity.
     */
    private val host = ReactInstanceManager(RuntimeEnvironment.getApplication(), listOf(CalletroReactPackage()))
    private val context = host.currentReactContext
    private val profiler = context.getNativeModule(ReactNativeProfilerBridge::class.java)!!

    /**
     * Builds a bridge map from pairs: numbers become doubles as JS sends them, nested maps stay
     * maps, null stays null, and anything else becomes its string.
     */
    private fun map(vararg entries: Pair<String, Any?>) = WritableNativeMap().apply {
        entries.forEach { (key, value) ->
            when (value) {
                is Number -> putDouble(key, value.toDouble())
                is WritableNativeMap -> putMap(key, value)
                null -> putNull(key)
                else -> putString(key, value.toString())
            }
        }
    }

    /**
     * Returns counters and timers as a pair and ignores the first part of the state.
     */
    private fun state() = PerformanceMonitor.withState { (_, counters, timers) -> counters to timers }

    /**
     * Clears the monitor, which every test reaches through the same object, so counts from an
     * earlier test don't carry over.
     */
    @Before
    fun clear() = PerformanceMonitor.reset()

    @Test
    fun profilerBridgeSetsCountersAndTimersAndStopsABatchAtABadEntry() {
        // Increases add up: 2 and then 3 give 5.
        profiler.increaseCounter("net", "requests", 2)
        profiler.increaseCounter("net", "requests", 3)
        // updateCounter sets the value rather than adding to it, and 12.9 is stored as 12; timers
        // likewise keep 99.7 as 99.
        profiler.updateCounter("net", "errors", 12.9)
        profiler.updateTimer("load", "home", 99.7)
        profiler.updateTimer("load", "feed", 10.0)
        assertEquals(mapOf("net" to mapOf("requests" to 5L, "errors" to 12L)), state().first)
        // Removing feed leaves only home under load.
        profiler.removeTimer("load", "feed")
        assertEquals(mapOf("load" to mapOf("home" to 99L)), state().second)

        // views and late are numbers but bad is a string, so the batch meets a bad entry between
        // two good ones.
        profiler.updateCounters(map("ui" to map("views" to 4, "bad" to "x", "late" to 1)))
        // The batch stops at the bad entry: never are both good entries applied.
        assertTrue(state().first["ui"].orEmpty().size < 2)
        // The failure is logged under the ProfilerBridge tag rather than thrown.
        assertTrue(ShadowLog.getLogsForTag("ProfilerBridge").any { it.msg == "Failed to batch update counters" })
        // A well-formed timer batch is applied in full, with 7.0 stored as 7.
        profiler.updateTimers(map("rn" to map("layout" to 7)))
        assertEquals(mapOf("layout" to 7L), state().second["rn"])

        profiler.increaseCounter("ui", "views", 1)
        // resetCounters drops only the net group, resetTimers clears every timer group, and reset
        // then clears the counters as well.
        profiler.resetCounters("net")
        profiler.resetTimers()
        assertEquals(setOf("ui"), state().first.keys)
        assertEquals(emptyMap<String, Any>(), state().second)
        profiler.reset()
        assertEquals(emptyMap<String, Any>(), state().first)
    }

    /**
     * Shows a React root in a resumed activity and creates the overlay over it, so the overlay has
     * a real view tree.
     */
    private fun overlay(): PerformanceOverlayView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.onHostResume(activity)
        val root = ReactRootView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(root) })
        root.startReactApplication(host, "Calletro")
        return PerformanceOverlayView.create(context, root)
    }

    @Test
    fun overlayListsTimersAndCountersTogglesAndResets() {
        val view = overlay()
        val widgets = view.findViewById<View>(R.id.cnt_widgets)
        // Outside TV the widgets start hidden, and btn_toggle shows them.
        assertEquals(View.GONE, widgets.visibility)
        view.findViewById<View>(R.id.btn_toggle).performClick()
        assertEquals(View.VISIBLE, widgets.visibility)

        PerformanceMonitor.updateTimer("load", "a", 12)
        PerformanceMonitor.increaseCounter("net", "requests", 3)
        // The overlay text changes only after the main looper is idled.
        shadowOf(getMainLooper()).idle()
        val counters = view.findViewById<TextView>(R.id.lbl_counters)
        // Timers are listed before counters, with each group in brackets and each entry as name:
        // value.
        assertEquals("---Timers---\n[load]\na: 12\n---Counters---\n[net]\nrequests: 3\n", counters.text.toString())

        view.findViewById<View>(R.id.btn_reset).performClick()
        shadowOf(getMainLooper()).idle()
        // Reset empties both sections and leaves only their headers.
        assertEquals("---Timers---\n---Counters---\n", counters.text.toString())
    }

    @Test
    fun bridgeBusyPeriodsAndTheKeptUIManagerCountersAreRecorded() {
        overlay()
        val ui = context.getNativeModule(UIManagerModule::class.java)!!
        // Both UI calls run in one JS batch, so the recorded busy period covers them.
        context.catalystInstance.runJSBatch {
            ui.createView(50, "TrackedView", 1, map("group" to "g"))
            ui.updateView(50, "TrackedView", map("group" to "h"))
        }
        val (counters, timers) = state()
        // The create and the update each count once under RN Performance Counters, while layout
        // time is kept under RN Performance Timers.
        assertEquals(mapOf("CreateView" to 1L, "UpdateProps" to 1L), counters["RN Performance Counters"])
        assertEquals(setOf("Layout"), timers["RN Performance Timers"]!!.keys)
        // The bridge's busy time is recorded under ReactNative.
        assertEquals(setOf("Busy time"), timers["ReactNative"]!!.keys)
    }

    /**
     * With the television qualifier the widgets are visible from the start, and the toggle and
     * reset buttons are hidden.
     */
    @Test
    @Config(qualifiers = "television")
    fun onTvTheWidgetsShowWithoutToggleOrReset() {
        val view = overlay()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cnt_widgets).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_toggle).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_reset).visibility)
    }
}
