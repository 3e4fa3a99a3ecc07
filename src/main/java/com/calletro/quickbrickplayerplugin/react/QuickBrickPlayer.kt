/*
 * Each event method packs its arguments as name and value pairs into a WritableNativeMap and emits
 * it under the VideoPlayerEvent's eventName. Only getPlayerView, setInline and setPlayableItem are
 * left to implementers. Sending needs the view's context to be a ReactContext.
 */
package com.calletro.quickbrickplayerplugin.react

import android.view.View
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * A player view as JS sees it: it takes an entry and sends the player's events to JS through
 * RCTEventEmitter, from its own view. Times are sent in seconds.
 */
interface QuickBrickPlayer {
    fun getPlayerView(): View

    fun setInline(inline: Boolean)

    fun setPlayableItem(source: ReadableMap)

    /**
     * Width, height and the track arrays go out unchanged; only the three times are converted.
     */
    fun onLoad(duration: Long, position: Long, seekableDuration: Long, width: Int, height: Int,
               audioTracks: ReadableArray, textTracks: ReadableArray, videoTracks: ReadableArray, isLive: Boolean) =
        send(VideoPlayerEvent.LOAD, time("duration", duration), time("currentTime", position),
            time("seekableDuration", seekableDuration), "width" to width, "height" to height,
            "audioTracks" to audioTracks, "textTracks" to textTracks, "videoTracks" to videoTracks, "isLive" to isLive)

    /**
     * bufferedPosition goes out as playableDuration and contentDuration as duration.
     */
    fun onProgressChange(position: Long, bufferedPosition: Long, seekableDuration: Long, contentDuration: Long, isLive: Boolean) =
        send(VideoPlayerEvent.PROGRESS, time("currentTime", position), time("playableDuration", bufferedPosition),
            time("seekableDuration", seekableDuration), time("duration", contentDuration), "isLive" to isLive)

    fun sendSeekProcessed(position: Long, duration: Long, seekableDuration: Long, isLive: Boolean) =
        send(VideoPlayerEvent.SEEK, time("currentTime", position), time("duration", duration),
            time("seekableDuration", seekableDuration), "isLive" to isLive)

    fun onBuffer(position: Long, isBuffering: Boolean) =
        send(VideoPlayerEvent.BUFFER, time("currentTime", position), "isBuffering" to isBuffering)

    fun onResume(position: Long, reason: String) = send(VideoPlayerEvent.RESUME, time("currentTime", position), "reason" to reason)

    fun onPause(position: Long, reason: String) = send(VideoPlayerEvent.PAUSE, time("currentTime", position), "reason" to reason)

    fun onEnd() = send(VideoPlayerEvent.END)

    /**
     * JS gets only the message and the throwable's class name, not its stack trace.
     */
    fun onError(message: String, error: Throwable) =
        send(VideoPlayerEvent.ERROR, "error" to message, "exception" to error.javaClass.name)

    fun onReadyForDisplay() = send(VideoPlayerEvent.READY_FOR_DISPLAY)

    fun onPlaybackStalled(position: Long) = send(VideoPlayerEvent.PLAYBACK_STALLED, time("currentTime", position))

    fun onPlaybackRateChange(rate: Float) = send(VideoPlayerEvent.PLAYBACK_RATE_CHANGE, "playbackRate" to rate)

    /**
     * Selected indexes go out as doubles, like every other number here.
     */
    fun onTracksChanged(audioTracks: ReadableArray, textTracks: ReadableArray, videoTracks: ReadableArray,
                        selectedAudio: Int, selectedText: Int, selectedVideo: Int, isPlayingAd: Boolean) =
        send(VideoPlayerEvent.TRACKS_CHANGED, "audioTracks" to audioTracks, "textTracks" to textTracks,
            "videoTracks" to videoTracks, "selectedAudioTrack" to selectedAudio, "selectedTextTrack" to selectedText,
            "selectedVideoTrack" to selectedVideo, "isPlayingAd" to isPlayingAd)

    /**
     * Divides by 1000.0 so the result is a Double: 1500 ms becomes 1.5.
     */
    private fun time(name: String, milliseconds: Long) = name to milliseconds / 1000.0

    private fun send(event: VideoPlayerEvent, vararg values: Pair<String, Any>) {
        val map = WritableNativeMap()
        // Booleans stay booleans; every Number, including the Int indexes and the Float rate, goes
        // out as a double; ReadableArrays go out as arrays; anything else goes out as its
        // toString.
        for ((name, value) in values) when (value) {
            is Boolean -> map.putBoolean(name, value)
            is Number -> map.putDouble(name, value.toDouble())
            is ReadableArray -> map.putArray(name, value)
            else -> map.putString(name, value.toString())
        }
        // The event is addressed by the view's id, so JS gets it on the component that owns this
        // view; a view whose context is not a ReactContext makes the cast throw
        // ClassCastException.
        val view = getPlayerView()
        (view.context as ReactContext).getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, event.eventName, map)
    }

    /**
     * Pass VideoPlayerEvent.allEvents to register every event: onVideoLoad, for example, maps to
     * phasedRegistrationNames with bubbled set to onVideoLoad.
     */
    companion object {
        /** The bubbling event types for the view manager's constants: each event name bubbles under itself. */
        fun buildBubblingEventTypes(events: List<String>): Map<String, Any> =
            events.associateWith { mapOf("phasedRegistrationNames" to mapOf("bubbled" to it)) }
    }
}
