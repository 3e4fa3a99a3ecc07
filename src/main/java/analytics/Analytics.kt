package analytics

import com.calletro.util.APLogger

/**
 * The app's analytics events, written to the log under "Analytics".
 */
object Analytics {
    private const val TAG = "Analytics"

    @JvmStatic
    fun track(event: String, attributes: Map<String, String>, timestamp: Long) =
        APLogger.info(TAG, "$event at $timestamp $attributes")

    @JvmStatic
    fun onMilestone(milestone: String, attributes: Map<String, String>) =
        APLogger.info(TAG, "$milestone $attributes")
}
