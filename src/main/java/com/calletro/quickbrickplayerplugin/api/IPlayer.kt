package com.calletro.quickbrickplayerplugin.api

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import tracks.TracksState

/**
 * A player the views share: it opens an entry, takes the React props and commands, and reports to
 * the listener attached with its view. Positions and durations are in milliseconds.
 */
interface IPlayer {
    /** The player's states, in the order of ExoPlayer's Player.STATE_IDLE .. STATE_ENDED. */
    enum class PlayerState { IDLE, BUFFERING, READY, ENDED }

    /** The player's own listener, plus the states, progress, seeks and tracks it reports itself. */
    interface CombinedEventListener : Player.Listener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: PlayerState)
        fun onProgressUpdate(position: Long, bufferedPosition: Long, seekableDuration: Long, contentDuration: Long, isLive: Boolean)
        fun onSeekProcessed()
        fun onTracksChanged(tracksState: TracksState)
    }

    val entry: Map<String, Any>?
    val isPlaying: Boolean
    val isPlayingAd: Boolean
    val isCurrentWindowLive: Boolean
    val currentPosition: Long
    val duration: Long
    val contentPosition: Long
    val contentDuration: Long
    val contentSeekableDuration: Long
    val bufferedPosition: Long
    val videoFormat: Format?
    val tracksState: TracksState?
    val playerImpl: Any?
    val mediaSource: Any?
    val adsUrl: String?

    /** Opens the entry's media; throws when the entry has none. */
    fun open(entry: Map<String, Any>)
    fun attach(playerView: PlayerView, listener: CombinedEventListener)
    fun detach(playerView: PlayerView)
    fun play()
    fun pause()
    fun stop()
    fun release()
    fun seekTo(position: Long)
    fun ff(offset: Long)
    fun rw(offset: Long)
    fun setAutoplay(autoplay: Boolean)
    fun setMuted(muted: Boolean)
    fun setVideoRate(rate: Float)
    fun setUserAgent(userAgent: String)
    fun enableLiveSeeking(enabled: Boolean)
    fun enableLiveCatchUp(enabled: Boolean)
    fun enableAutoAudioTrackSelection(enable: Boolean)
    fun enableSubtitles(enabled: Boolean)
    fun enableNowPlaying(enable: Boolean)
    fun selectTextTrackById(trackId: String?)
    fun selectAudioTrackById(trackId: String)
    fun selectVideoTrackById(trackId: String?)
    fun setTextLanguage(language: String?)
    fun setAudioLanguage(language: String?)
}
