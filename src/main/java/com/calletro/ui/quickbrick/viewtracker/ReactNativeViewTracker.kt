/*
 * Lets JS start and stop tracking native views by React node id, each under a named group. Every
 * call resolves the node to a view on the UI thread and adds it to or removes it from a
 * ViewTracker. When the tracker reports changed rectangles, each pixel Rect is converted to dp.
 * The results are emitted to JS as a map keyed by view id, under a "viewport:<group>:update"
 * device event.
 */
package com.calletro.ui.quickbrick.viewtracker

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.util.DisplayMetrics
import android.view.View

import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.UIManagerModule

class ReactNativeViewTracker(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        const val REACT_CLASS = "ReactNativeViewTracker"

        const val TAG = REACT_CLASS

        /**
         * Divides by densityDpi/160; e.g. densityDpi 480 gives a factor of 3, so 300 px becomes
         * 100 dp.
         */
        fun pxToDp(px: Int, context: Context) =
                px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)

        /**
         * A null rect yields null; each edge is converted on its own.
         */
        fun pxToDp(rect: Rect?, context: Context): RectF? = rect?.let {
            RectF(pxToDp(it.left, context), pxToDp(it.top, context),
                    pxToDp(it.right, context), pxToDp(it.bottom, context))
        }

        fun toRN(rect: Rect?): WritableNativeMap? = rect?.let {
            WritableNativeMap().apply {
                putInt("top", it.top); putInt("left", it.left); putInt("right", it.right); putInt("bottom", it.bottom)
            }
        }

        /**
         * Float edges are widened to doubles, since the map stores decimals as doubles.
         */
        fun toRN(rect: RectF?): WritableNativeMap? = rect?.let {
            WritableNativeMap().apply {
                putDouble("top", it.top.toDouble()); putDouble("left", it.left.toDouble())
                putDouble("right", it.right.toDouble()); putDouble("bottom", it.bottom.toDouble())
            }
        }
    }

    /**
     * Forwards the tracker's change callbacks to this module's notify, which emits them to JS.
     */
    private val tracker = object : ViewTracker() {
        override fun notify(group: String, updatedRects: Map<View, Rect>) =
                this@ReactNativeViewTracker.notify(group, updatedRects)
    }

    override fun getName() = REACT_CLASS

    @ReactMethod
    fun startViewTracking(nodeId: Int, group: String) {
        withView(nodeId, View::class.java) { tracker.add(it, group) }
    }

    @ReactMethod
    fun stopViewTracking(nodeId: Int, group: String) {
        withView(nodeId, View::class.java) { tracker.remove(it, group) }
    }

    private fun notify(group: String, updatedRects: Map<View, Rect>) {
        val payload = WritableNativeMap()

        for ((view, rect) in updatedRects) {
            // Keys are view ids as strings, so views sharing an id overwrite each other in the
            // payload.
            payload.putMap(view.id.toString(), toRN(pxToDp(rect, view.context)))
        }

        // Putting the group in the event name lets JS listen to one group's updates at a time.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("viewport:$group:update", payload)
    }

    // Resolves the view on the UI thread and runs the block only if it has the requested type
    private fun <T> withView(nodeId: Int, clazz: Class<T>, resolved: (T) -> Unit) {
        // If UIManagerModule is unavailable the request is dropped without notice; otherwise the
        // block is queued, so tracking changes take effect later, not during this call.
        context.getNativeModule(UIManagerModule::class.java)?.addUIBlock { manager ->
            try {
                val view = manager.resolveView(nodeId)

                // Views not of the requested type are skipped silently; with View::class.java
                // every resolved view passes.
                if (clazz.isInstance(view)) {
                    resolved(view as T)
                }
            } catch (error: IllegalViewOperationException) {
                // Resolution failures, such as an unknown node id, are only logged and are not
                // reported back to JS.
                APLogger.error(TAG, "Error while trying to resolve view or apply action", error)
            }
        }
    }
}
