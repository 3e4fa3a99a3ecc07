package utils

import com.calletro.util.AppData
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import tracks.TracksState

/** The player view's helpers: its user agent, the JS names of play/pause reasons and the track lists for JS. */
object PlayerUtils {
    /** The "user_agent" app setting; without it the player sends ExoPlayer's own. */
    fun userAgent(): String? = AppData.getProperty("user_agent")

    fun reasonName(reason: Int): String = when (reason) {
        Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> "userRequest"
        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> "audioFocusLoss"
        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> "audioBecomingNoisy"
        Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> "remote"
        Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> "endOfMediaItem"
        Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG -> "suppressedTooLong"
        else -> "unknown"
    }

    /** Each track as {id, language, label, bitrate, width, height}. */
    fun fillTrackArrays(tracksState: TracksState, audio: WritableArray, text: WritableArray, video: WritableArray) {
        tracksState.audio.forEach { audio.pushMap(track(it.first)) }
        tracksState.text.forEach { text.pushMap(track(it.first)) }
        tracksState.video.forEach { video.pushMap(track(it.first)) }
    }

    private fun track(format: Format) = WritableNativeMap().apply {
        putString("id", format.id)
        putString("language", format.language)
        putString("label", format.label)
        putInt("bitrate", format.bitrate)
        putInt("width", format.width)
        putInt("height", format.height)
    }
}
