/*
 * Exposes native playback controls to React Native JavaScript by resolving a player view from its
 * React tag and calling methods on it. Every view command goes through withView, which queues the
 * work onto the UI manager's view-hierarchy batch instead of touching the view directly. Times
 * from JavaScript arrive in seconds and are converted to milliseconds before reaching the player.
 * Background playback is stopped through the shared player manager rather than through any view.
 */
package com.calletro.quickbrickplayerplugin.react

import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.UIManagerModule
import player.QuickBrickPlayerManager

class QuickBrickDefaultPlayerModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    companion object {
        /**
         * Serves both as the module name JavaScript uses to find this module and as the log tag.
         */
        private const val TAG = "QuickBrickDefaultPlayerModule"

        /**
         * Truncates toward zero after scaling, so 2.5 becomes 2500 and 0.0004 becomes 0.
         */
        fun Double.secondsToMillis() = (this * 1000).toLong()
    }

    override fun getName(): String {
        return TAG
    }

    /**
     * Executes a command on the given Android View by its tag
     *
     * @param tag          the tag for the view on which to execute the command
     * @param viewClass    the class that the View which the method should correspond to
     * @param viewCallback the method on the view which should be called
     */

    private fun <T> withView(tag: Int, viewClass: Class<T>, viewCallback: (T) -> Unit) {

        // If the UI manager module is absent, the command is dropped without any log.
        context.getNativeModule(UIManagerModule::class.java)?.run {
            // The block runs later on the UI thread when the UI manager executes its pending
            // batch, so callers never see the command's result.
            addUIBlock { manager: NativeViewHierarchyManager ->

                try {

                    val view = manager.resolveView(tag)

                    // A tag that resolves to another view type is ignored silently.
                    if (viewClass.isInstance(view)) {
                        viewCallback(view as T)
                    }

                } catch (e: IllegalViewOperationException) {
                    // resolveView throws this for an unknown tag, so a stale tag is only logged.
                    APLogger.error(TAG, "Error while trying to resolve view or apply action", e)
                }
            }
        }
    }

    @ReactMethod
    fun pause(reactNode: Int) {
        withView(reactNode, QuickBrickDefaultPlayerView::class.java) {
            it.pause()
        }
    }

    @ReactMethod
    fun play(reactNode: Int) {
        // playback is only resumed while the app is not in background mode
        if (QuickBrickDefaultPlayerManager.resumeAllowed(context)) {
            withView(reactNode, QuickBrickDefaultPlayerView::class.java) {
                it.play()
            }
        } else {
            APLogger.info(TAG, "Ignoring request to resume playback in background mode")
        }
    }

    @ReactMethod
    fun seekTo(reactNode: Int, position: Double, bufferTime: Double) {
        withView(reactNode, QuickBrickDefaultPlayerView::class.java) {
            // A position of 12.3 seconds becomes 12300 ms; a view without a player ignores the
            // call.
            it.player?.seekTo(position.secondsToMillis())
        }
    }

    @ReactMethod
    fun forward(reactNode: Int, offset: Double) {
        withView(reactNode, QuickBrickDefaultPlayerView::class.java) {
            it.player?.ff(offset.secondsToMillis())
        }
    }

    @ReactMethod
    fun rewind(reactNode: Int, offset: Double) {
        withView(reactNode, QuickBrickDefaultPlayerView::class.java) {
            it.player?.rw(offset.secondsToMillis())
        }
    }

    @ReactMethod
    fun selectTextTrackById(reactNode: Int, trackId: String?) {
        withView(reactNode, QuickBrickDefaultPlayerView::class.java) {
            // A null trackId is passed through to the player unchanged.
            it.player?.selectTextTrackById(trackId)
        }
    }

    @ReactMethod
    fun selectAudioTrackById(reactNode: Int, trackId: String) {
        withView(reactNode, QuickBrickDefaultPlayerView::class.java) {
            it.player?.selectAudioTrackById(trackId)
        }
    }

    @ReactMethod
    fun stopBackgroundPlayback(): IPlayer? =
        QuickBrickPlayerManager.getInstance().backgroundPlayer.getPlayer()
            ?.apply {
                // The stop is queued on the UI queue thread, so the player is returned before it
                // has actually stopped; null when no background player exists.
                context.runOnUiQueueThread { stop() }
            }
}
