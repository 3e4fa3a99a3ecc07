/*
 * Keeps counters and timers in two insertion-ordered maps of group to name to value. Every
 * mutation runs through change, which applies it under the object's lock and then posts a refresh
 * of the attached overlay to the main thread. Readers go through withState, which hands them
 * copies so they never hold the lock while using the data.
 */
package profiler

import android.os.Handler
import android.os.Looper
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView

/**
 * Counters and timers of the running app, by group, shown by the attached performance overlay.
 */
object PerformanceMonitor {

    data class State(
        val overlay: PerformanceOverlayView?,
        val counters: Map<String, Map<String, Long>>,
        val timers: Map<String, Map<String, Long>>
    )

    private val counters = LinkedHashMap<String, LinkedHashMap<String, Long>>()
    private val timers = LinkedHashMap<String, LinkedHashMap<String, Long>>()
    private var overlay: PerformanceOverlayView? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun increaseCounter(group: String, counter: String, amount: Long) = change {
        val values = counters.getOrPut(group) { LinkedHashMap() }
        // A missing counter starts at 0, so increases of 3 and then 2 leave 5.
        values[counter] = (values[counter] ?: 0L) + amount
    }

    @JvmStatic
    fun updateCounter(group: String, counter: String, value: Long) = change {
        counters.getOrPut(group) { LinkedHashMap() }[counter] = value
    }

    @JvmStatic
    fun updateTimer(group: String, timer: String, value: Long) = change {
        timers.getOrPut(group) { LinkedHashMap() }[timer] = value
    }

    @JvmStatic
    fun removeTimer(group: String, timer: String) = change { timers[group]?.remove(timer) }

    @JvmStatic
    fun removeTimerGroup(group: String) = change { timers.remove(group) }

    @JvmStatic
    fun reset() = change {
        counters.clear()
        timers.clear()
    }

    @JvmStatic
    fun resetCounters(group: String) = change { counters.remove(group) }

    @JvmStatic
    fun resetCounters() = change { counters.clear() }

    @JvmStatic
    fun resetTimers(group: String) = change { timers.remove(group) }

    @JvmStatic
    fun resetTimers() = change { timers.clear() }

    @JvmStatic
    fun setOverlay(view: PerformanceOverlayView?) = change { overlay = view }

    /**
     * Runs [block] on a copy of the state, taken under the monitor's lock.
     */
    @JvmStatic
    fun <T> withState(block: (State) -> T): T = block(synchronized(this) {
        // Inner maps are copied too, so later updates never change a snapshot already handed out.
        State(overlay, counters.mapValues { LinkedHashMap(it.value) }, timers.mapValues { LinkedHashMap(it.value) })
    })

    private fun change(update: () -> Unit) {
        val view = synchronized(this) {
            update()
            overlay
        }
        // The refresh is posted after the lock is released and runs later on the main thread.
        // setOverlay(view) therefore refreshes the new view, and setOverlay(null) posts nothing.
        view?.let { mainHandler.post { it.refresh() } }
    }
}
