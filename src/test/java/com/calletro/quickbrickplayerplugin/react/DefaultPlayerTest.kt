/*
 * Tests the default player the way JS uses it. A React host for the app's package shows the player
 * view through the UI manager, the test collects every event sent to RCTEventEmitter, and it calls
 * the module's commands by view tag. The shared player is reached through PlayerHolder; after each
 * test the view is removed and the holder released until empty. The tests cover playback of a
 * short WAV from a local server, prop and command handling, the TV rule that needs a resumed
 * activity, error events, and the foreground PlayerService.
 */
package com.calletro.quickbrickplayerplugin.react

import android.app.Notification
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import com.calletro.app.CalletroReactPackage
import com.calletro.quickbrickplayerplugin.playerexo.PlayerService
import com.calletro.testing.Content
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import contentserver.ContentServer
import holder.PlayerHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The default player as JS uses it: the view through the UI manager, its events, the module's commands. */
@RunWith(RobolectricTestRunner::class)
class DefaultPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ContentServer(Content.sampleData, 0)
    private val host = ReactInstanceManager(app, listOf(CalletroReactPackage()))
    private val context = host.currentReactContext
    private val ui = context.getNativeModule(UIManagerModule::class.java)
    private val module = context.getNativeModule(QuickBrickDefaultPlayerModule::class.java)
    private lateinit var activity: ActivityController<ComponentActivity>
    private lateinit var root: ReactRootView
    private val events = mutableListOf<Pair<String, WritableMap>>()
    private val tone = mapOf("id" to "tone", "title" to "Tone", "content" to mapOf("src" to "${server.url}/media/tone.wav"))
    /**
     * Unwraps the shared player as an ExoPlayer; this throws if the holder has none.
     */
    private val exo get() = PlayerHolder.instance().getPlayer()!!.playerImpl as ExoPlayer

    /**
     * Converts Kotlin pairs into the map JS would send: nested maps become nested maps, every
     * number a double and anything else a string.
     */
    private fun js(vararg props: Pair<String, Any>): WritableNativeMap = WritableNativeMap().apply {
        for ((name, value) in props) when (value) {
            is Map<*, *> -> putMap(name, js(*value.map { (k, v) -> k as String to v!! }.toTypedArray()))
            is Boolean -> putBoolean(name, value)
            is Number -> putDouble(name, value.toDouble())
            else -> putString(name, value.toString())
        }
    }

    /** Starts the host with an activity at [state] and shows a player view (tag 2) with [props]. */
    private fun show(vararg props: Pair<String, Any>, resumed: Boolean = true) {
        // The activity is always created and started, and resumed only on request, so the TV test
        // can show a player whose activity is not resumed.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).create().start()
        if (resumed) activity.resume()
        host.onHostResume(activity.get())
        root = ReactRootView(activity.get()).also { activity.get().setContentView(it) }
        root.startReactApplication(host, "App")
        // Every event the native side sends to JS is kept as a name and map pair.
        context.catalystInstance.addJSModuleListener(RCTEventEmitter::class.java, RCTEventEmitter { _, name, map -> events += name to map })
        ui.createView(2, QuickBrickDefaultPlayerManager.REACT_CLASS, root.rootViewTag, js(*props))
        // The view is created with tag 2 and then attached as the root's only child.
        ui.setChildren(root.rootViewTag, WritableNativeArray().apply { pushInt(2) })
    }

    /**
     * Returns the latest event of that name, or null if there has been none.
     */
    private fun received(name: String) = events.lastOrNull { it.first == name }?.second

    @After
    fun stop() {
        ui.removeSubviewsFromContainerWithID(root.rootViewTag)
        // release is called until the holder has no player, since one call may not empty it.
        while (PlayerHolder.instance().getPlayer() != null) PlayerHolder.instance().release()
        server.stop()
    }

    @Test
    fun entryPlaysToItsEndAndJsHearsLoadProgressAndEnd() {
        show("entry" to tone)
        Content.idleUntil { received("onVideoEnd") != null }
        // The tone file is one second long, reported in seconds.
        assertEquals(1.0, received("onVideoLoad")!!.getDouble("duration"), 0.0)
        assertTrue(received("onVideoProgress")!!.getDouble("currentTime") >= 0.0)
        assertTrue(events.any { it.first == "onVideoResume" && it.second.getString("reason") == "videoReady" })
    }

    @Test
    fun propsAndModuleCommandsReachThePlayer() {
        show("autoplay" to false, "entry" to tone)
        Content.idleUntil { received("onVideoLoad") != null }
        // The seek time is in seconds, so 0.5 lands at 500 ms.
        ui.updateView(2, QuickBrickDefaultPlayerManager.REACT_CLASS, js("paused" to false, "rate" to 1.5, "seek" to mapOf("time" to 0.5)))
        assertTrue(exo.playWhenReady)
        assertEquals(1.5f, exo.playbackParameters.speed)
        assertEquals(1.5, received("onPlaybackRateChange")!!.getDouble("playbackRate"), 0.0)
        assertEquals(500L, exo.currentPosition)
        assertEquals(0.5, received("onVideoSeek")!!.getDouble("currentTime"), 0.0)

        module.pause(2)
        assertFalse(exo.playWhenReady)
        module.seekTo(2, 0.1, 0.0)
        module.forward(2, 0.4)
        module.rewind(2, 0.2)
        // Seek to 0.1 s gives 100 ms, forward 0.4 s gives 500 ms, and rewind 0.2 s leaves 300 ms.
        assertEquals(300L, exo.currentPosition)
        // A seek prop that JS clears and a command for a view that is gone change nothing.
        ui.updateView(2, QuickBrickDefaultPlayerManager.REACT_CLASS, WritableNativeMap().apply { putNull("seek") })
        // Tag 99 has no view, so this pause has no effect.
        module.pause(99)
        assertEquals(300L, exo.currentPosition)
        module.play(2)
        assertTrue(exo.playWhenReady)
        module.stopBackgroundPlayback()
        // Stopping background playback brings the player to the idle state.
        Content.idleUntil { exo.playbackState == Player.STATE_IDLE }
    }

    @Test
    @Config(qualifiers = "television")
    fun resumeIsRefusedOnTvWhileTheActivityIsNotResumed() {
        // UiModeManager's shadow does not follow the qualifier.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        show("autoplay" to false, "entry" to tone, resumed = false)
        ui.updateView(2, QuickBrickDefaultPlayerManager.REACT_CLASS, js("paused" to false))
        module.play(2)
        // On TV, a play or resume is refused while the activity is not resumed.
        assertFalse(exo.playWhenReady)

        activity.resume()
        // Once the activity is resumed, the same command plays.
        module.play(2)
        assertTrue(exo.playWhenReady)
    }

    @Test
    fun entryErrorsReachJs() {
        show("entry" to mapOf("id" to "empty"))
        // An entry with no content src fails before loading and reports its id.
        assertEquals("No content src in entry empty", received("onVideoError")!!.getString("error"))

        ui.updateView(2, QuickBrickDefaultPlayerManager.REACT_CLASS, js("entry" to mapOf("id" to "gone", "content" to mapOf("src" to "${server.url}/media/gone.wav"))))
        Content.idleUntil { events.count { it.first == "onVideoError" } == 2 }
        // A missing file on the server gives ExoPlayer's bad HTTP status error, passed on to JS
        // with this prefix.
        assertEquals("onPlayerError error: ERROR_CODE_IO_BAD_HTTP_STATUS", received("onVideoError")!!.getString("error"))
    }

    @Test
    fun serviceKeepsTheSharedPlayerInTheForegroundUntilItIsReleased() {
        show("entry" to tone, "nowPlayingEnabled" to true)
        // With nowPlayingEnabled, showing the player starts PlayerService, which Robolectric only
        // records.
        val intent = shadowOf(app).nextStartedService
        assertEquals(PlayerService::class.java.name, intent.component!!.className)
        // The recorded intent is run by hand so the service can post its foreground notification.
        val service = Robolectric.buildService(PlayerService::class.java, intent).create().startCommand(0, 1)
        val shadow = shadowOf(service.get())
        // The notification's title is the entry's title.
        Content.idleUntil { shadow.lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Tone" }

        ui.removeSubviewsFromContainerWithID(root.rootViewTag)
        // Removing the view leaves the shared player playing, so playback can go on in the
        // background.
        assertTrue(exo.playWhenReady)
        module.stopBackgroundPlayback()
        Content.idleUntil { shadow.isForegroundStopped }
        service.get().onTaskRemoved(Intent(Intent.ACTION_MAIN))
        // Once foreground is stopped, removing the task stops the service.
        assertTrue(shadow.isStoppedBySelf)
        service.destroy()
        // Destroying the service releases the shared player, so the holder is empty afterwards.
        assertNull(PlayerHolder.instance().getPlayer())
    }
}
