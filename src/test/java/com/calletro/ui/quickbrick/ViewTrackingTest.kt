/*
 * Tests view tracking. TrackedView nodes are created through the UIManager under a React root,
 * ReactNativeViewTracker reports their on-screen rectangles to JS as viewport:group:update device
 * events, and each TrackedView sends its own onPositionUpdated view event. Listeners registered in
 * init catch both kinds of event, and tick() advances the main looper by one second so that
 * pending tracking work runs.
 */
package com.calletro.ui.quickbrick

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.FrameLayout
import com.calletro.app.CalletroReactPackage
import com.calletro.ui.quickbrick.viewtracker.ReactNativeViewTracker
import com.calletro.ui.quickbrick.viewtracker.TrackedViewManager
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewTrackingTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = ReactInstanceManager(activity.application, listOf(CalletroReactPackage()))
    private val context = host.currentReactContext
    private val ui = context.getNativeModule(UIManagerModule::class.java)!!
    private val root = ReactRootView(activity)
    /**
     * Device events as name and payload, in the order they were emitted.
     */
    private val deviceEvents = mutableListOf<Pair<String, ReadableMap?>>()
    /**
     * View events as tag, event name and payload.
     */
    private val viewEvents = mutableListOf<Triple<Int, String, ReadableMap?>>()

    init {
        activity.setContentView(FrameLayout(activity).apply { addView(root) })
        root.startReactApplication(host, "Calletro")
        // These listeners stand in for the JS modules, so emitted events land in the lists above.
        context.catalystInstance.addJSModuleListener(RCTDeviceEventEmitter::class.java,
            RCTDeviceEventEmitter { name, data -> deviceEvents += name to data as ReadableMap? })
        context.catalystInstance.addJSModuleListener(RCTEventEmitter::class.java,
            RCTEventEmitter { tag, name, data -> viewEvents += Triple(tag, name, data) })
    }

    private fun trackedView(tag: Int): View {
        // Creates a TrackedView in group g under the root, makes it the root's only child, and
        // finds it by its tag, which serves as its view id.
        ui.createView(tag, "TrackedView", root.rootViewTag, WritableNativeMap().apply { putString("group", "g") })
        ui.setChildren(root.rootViewTag, Arguments.createArray().apply { pushInt(tag) })
        return root.findViewById(tag)
    }

    private fun View.place(left: Int, top: Int, width: Int, height: Int) {
        // Places the view with frame margins, so left and top are offsets inside the root's frame.
        layoutParams = FrameLayout.LayoutParams(width, height).apply { leftMargin = left; topMargin = top }
    }

    private fun tick() = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000))

    /**
     * Reads a rectangle payload as integer left, top, right and bottom.
     */
    private fun ReadableMap.rect() = listOf("left", "top", "right", "bottom").map { getDouble(it).toInt() }

    @Test
    fun jsHearsOfTrackedViewsThatMoveOrLeaveTheScreen() {
        val view = trackedView(2)
        view.place(10, 20, 100, 50)
        // Tracking tag 2 in group g ties its updates to the viewport:g:update event.
        context.getNativeModule(ReactNativeViewTracker::class.java)!!.startViewTracking(2, "g")
        tick()
        val (name, first) = deviceEvents.last()
        assertEquals("viewport:g:update", name)
        val (left, top, right, bottom) = first!!.getMap("2")!!.rect()
        // Only the size, 100 by 50, is checked here, because the absolute position also depends on
        // where the root sits.
        assertEquals(100 to 50, (right - left) to (bottom - top))

        view.place(10, 40, 100, 50)
        tick()
        // Moving the view down by 20 shifts the reported top by 20.
        assertEquals(top + 20, deviceEvents.last().second!!.getMap("2")!!.rect()[1])

        view.place(-500, 40, 100, 50)
        tick()
        // Placed at left -500, the view is off the screen and its entry is null.
        assertNull(deviceEvents.last().second!!.getMap("2"))
        val count = deviceEvents.size
        // A further tick with nothing changed sends no event.
        tick()
        assertEquals(count, deviceEvents.size)

        // A detached view goes offscreen, and comes back when it is attached again.
        view.place(10, 40, 100, 50)
        tick()
        root.removeView(view)
        tick()
        // Removal from the root is reported the same way as leaving the screen.
        assertNull(deviceEvents.last().second!!.getMap("2"))
        root.addView(view)
        tick()
        // Once re-added, the view reports the rectangle of its last place, 20 lower than at first.
        assertEquals(listOf(left, top + 20, right, bottom + 20), deviceEvents.last().second!!.getMap("2")!!.rect())
        // A node that cannot be resolved is only logged.
        context.getNativeModule(ReactNativeViewTracker::class.java)!!.startViewTracking(99, "g")
    }

    @Test
    fun trackedViewSendsItsPositionAndTheManagerExportsTheEvent() {
        val view = trackedView(3)
        view.place(0, 0, 40, 40)
        tick()
        val (tag, name, data) = viewEvents.last()
        // The view itself emits onPositionUpdated under its own tag.
        assertEquals(3 to "onPositionUpdated", tag to name)
        // The rect payload carries the 40-pixel width set above.
        assertEquals(40, data!!.getMap("rect")!!.rect().let { it[2] - it[0] })
        // The manager exports the event as bubbling under the same name.
        assertEquals(
            mapOf("onPositionUpdated" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onPositionUpdated"))),
            TrackedViewManager(context).exportedCustomBubblingEventTypeConstants
        )
    }
}
