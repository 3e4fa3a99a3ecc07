/*
 * Wraps one ExoPlayer built at construction. Some settings only shape the next open (user agent,
 * autoplay, live catch-up), while others apply at once (mute, rate, track choices, live seeking).
 * The init listener turns ExoPlayer callbacks into the attached CombinedEventListener's calls and
 * runs a progress loop on the main looper while playing; attach also registers that same listener
 * with ExoPlayer directly. Every track selection change goes through updateTracks, which rebuilds
 * the player's TrackSelectionParameters. release must come last: it stops the loop, detaches the
 * notification and releases ExoPlayer.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.quickbrickplayerplugin.playerexo.utility.NotificationMediaControlsHelper
import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import tracks.TracksState

/**
 * IPlayer on ExoPlayer: plays the entry's content URL and reports states, progress (while playing),
 * seeks and tracks to the attached listener, which also hears ExoPlayer's own events. With now
 * playing enabled it shows the media controls notification through PlayerService.
 */
class PlayerExo(private val context: Context) : IPlayer {
    /**
     * The only ExoPlayer this object uses; every getter below reads it directly.
     */
    private val exoPlayer = ExoPlayer.Builder(context).build()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by attach and cleared by detach; it gets the translated calls from the init listener
     * and, being added to ExoPlayer too, ExoPlayer's own events.
     */
    private var listener: IPlayer.CombinedEventListener? = null
    private var playerView: PlayerView? = null
    private var userAgent: String? = null
    /**
     * Read at each open to set playWhenReady; true until setAutoplay changes it.
     */
    private var autoplay = true
    /**
     * False by default, so live windows report a seekable duration of 0 and ignore seeks.
     */
    private var liveSeeking = false
    /**
     * Read at each open; when false the item's live configuration pins the speed to 1.
     */
    private var liveCatchUp = true
    /**
     * Given through setNotificationListener; enableNowPlaying builds the notification manager only
     * once this is set.
     */
    private var notificationListener: PlayerNotificationManager.NotificationListener? = null
    /**
     * Built by enableNowPlaying and then kept; release detaches it from the player.
     */
    private var notificationManager: PlayerNotificationManager? = null

    override var entry: Map<String, Any>? = null
        private set
    override var tracksState: TracksState? = null
        private set
    override var mediaSource: MediaSource? = null
        private set

    /**
     * Reports, then posts itself again after PROGRESS_INTERVAL_MS, so it runs until removed from
     * the handler; onIsPlayingChanged and release remove it.
     */
    private val progressUpdate: Runnable = object : Runnable {
        override fun run() {
            listener?.onProgressUpdate(currentPosition, bufferedPosition, contentSeekableDuration, contentDuration, isCurrentWindowLive)
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Maps ExoPlayer's state ints onto the enum by offset: STATE_BUFFERING (2) minus
                // STATE_IDLE (1) gives index 1, BUFFERING.
                listener?.onPlayerStateChanged(exoPlayer.playWhenReady, IPlayer.PlayerState.values()[playbackState - Player.STATE_IDLE])
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Removing first keeps at most one loop queued even if isPlaying turns true twice;
                // post then sends a first update without waiting an interval.
                handler.removeCallbacks(progressUpdate)
                if (isPlaying) handler.post(progressUpdate)
            }

            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Only seek discontinuities are reported; auto transitions and other reasons send
                // nothing.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) listener?.onSeekProcessed()
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Caches the snapshot for the tracksState getter before notifying, so a listener
                // reading the getter sees the new tracks.
                TracksState(tracks).also { tracksState = it; listener?.onTracksChanged(it) }
            }
        })
    }

    override val isPlaying get() = exoPlayer.isPlaying
    override val isPlayingAd get() = exoPlayer.isPlayingAd
    override val isCurrentWindowLive get() = exoPlayer.isCurrentMediaItemLive
    override val currentPosition get() = exoPlayer.currentPosition
    override val duration get() = exoPlayer.duration
    override val contentPosition get() = exoPlayer.contentPosition
    override val contentDuration get() = exoPlayer.contentDuration
    override val bufferedPosition get() = exoPlayer.bufferedPosition
    override val videoFormat get() = exoPlayer.videoFormat
    override val playerImpl get() = exoPlayer
    /**
     * Null before any open, or when the entry has no video_ads string.
     */
    override val adsUrl get() = entry?.let(EntryHelpers::adsUrl)

    /** A live window is seekable only with live seeking enabled. */
    override val contentSeekableDuration get() = if (isCurrentWindowLive && !liveSeeking) 0L else maxOf(contentDuration, 0L)

    override fun open(entry: Map<String, Any>) {
        // Throws before any state changes, so a bad entry leaves the previous entry and media in
        // place.
        val url = EntryHelpers.contentUrl(entry) ?: throw IllegalArgumentException("No content src in entry ${entry["id"]}")
        // The media id falls back to the URL when the entry has no id.
        val item = MediaItem.Builder().setUri(url).setMediaId(entry["id"]?.toString() ?: url)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(entry["title"] as? String).build())
        if (!liveCatchUp) {
            // Min and max speed of 1 keep ExoPlayer from changing speed to reach its live target
            // offset.
            item.setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setMinPlaybackSpeed(1f).setMaxPlaybackSpeed(1f).build())
        }
        // A new factory per open picks up the userAgent set since the last open.
        val dataSource = DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setUserAgent(userAgent))
        val source = DefaultMediaSourceFactory(dataSource).createMediaSource(item.build())
        // entry and mediaSource change together, just before the player switches to the new
        // source.
        this.entry = entry
        mediaSource = source
        exoPlayer.setMediaSource(source)
        exoPlayer.prepare()
        // prepare starts loading even with autoplay off; playback then waits for play.
        exoPlayer.playWhenReady = autoplay
    }

    override fun attach(playerView: PlayerView, listener: IPlayer.CombinedEventListener) {
        // Drops the previous listener so ExoPlayer never calls two views' listeners at once.
        this.listener?.let(exoPlayer::removeListener)
        this.listener = listener
        this.playerView = playerView
        exoPlayer.addListener(listener)
        playerView.player = exoPlayer
    }

    /** Another view attached since keeps its listener. */
    override fun detach(playerView: PlayerView) {
        // Runs before the check below, so a stale view stops rendering even when the method
        // returns early.
        playerView.player = null
        if (playerView != this.playerView) return
        listener?.let(exoPlayer::removeListener)
        listener = null
        this.playerView = null
    }

    override fun play() {
        // After stop or an error the player is idle and needs prepare before play can restart the
        // same source.
        if (exoPlayer.playbackState == Player.STATE_IDLE) exoPlayer.prepare()
        exoPlayer.play()
    }

    override fun pause() = exoPlayer.pause()

    override fun stop() = exoPlayer.stop()

    override fun release() {
        // Stops the progress loop, which would otherwise keep posting after the player is
        // released.
        handler.removeCallbacks(progressUpdate)
        // Detaches the notification so it no longer controls the released player.
        notificationManager?.setPlayer(null)
        exoPlayer.release()
    }

    /** A live window takes seeks only with live seeking enabled. */
    override fun seekTo(position: Long) {
        // A skipped seek is silent: the listener gets no seek event.
        if (!isCurrentWindowLive || liveSeeking) exoPlayer.seekTo(position)
    }

    /**
     * Goes through seekTo, so the live seeking rule still holds; ff(10000) at 5000 ms targets
     * 15000 ms.
     */
    override fun ff(offset: Long) = seekTo(currentPosition + offset)

    /**
     * Clamped at 0: rw(10000) at 4000 ms seeks to 0.
     */
    override fun rw(offset: Long) = seekTo(maxOf(currentPosition - offset, 0L))

    /** Whether the entries opened from now on start playing once ready. */
    override fun setAutoplay(autoplay: Boolean) {
        this.autoplay = autoplay
    }

    override fun setMuted(muted: Boolean) {
        // Only the player's volume changes, from full to silent and back.
        exoPlayer.volume = if (muted) 0f else 1f
    }

    override fun setVideoRate(rate: Float) = exoPlayer.setPlaybackSpeed(rate)

    override fun setUserAgent(userAgent: String) {
        // Used only by the next open; the current media keeps its data source.
        this.userAgent = userAgent
    }

    override fun enableLiveSeeking(enabled: Boolean) {
        // Read at seek time and by contentSeekableDuration, so it applies to the current item at
        // once.
        liveSeeking = enabled
    }

    /** Without catch-up, live entries opened from now on play at normal speed only. */
    override fun enableLiveCatchUp(enabled: Boolean) {
        liveCatchUp = enabled
    }

    /** Enabling drops a chosen audio track and language, so the player picks one itself. */
    override fun enableAutoAudioTrackSelection(enable: Boolean) {
        // Disabling does nothing, so the current audio choice stays.
        if (enable) updateTracks { clearOverridesOfType(C.TRACK_TYPE_AUDIO).setPreferredAudioLanguage(null) }
    }

    override fun enableSubtitles(enabled: Boolean) {
        // Disabling the text type stops text selection, and the subtitle view is hidden too;
        // INVISIBLE keeps its layout space.
        updateTracks { setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled) }
        playerView?.subtitleView?.visibility = if (enabled) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Enabling starts PlayerService, which sets the notification listener and enables now playing
     * again: the media controls notification then shows this player.
     */
    override fun enableNowPlaying(enable: Boolean) {
        // An existing manager follows enable directly; the manager is null until a call with a
        // listener set builds it.
        notificationManager?.setPlayer(if (enable) exoPlayer else null)
        val listener = notificationListener
        when {
            // Nothing more when disabling or when a manager already exists.
            !enable || notificationManager != null -> Unit
            // Without a listener yet, starting the service is the only effect of this call; the
            // manager is built on the later call.
            listener == null -> ContextCompat.startForegroundService(context, Intent(context, PlayerService::class.java))
            else -> notificationManager = NotificationMediaControlsHelper.createNotificationManager(context, listener)
                .apply { setPlayer(exoPlayer) }
        }
    }

    fun setNotificationListener(listener: PlayerNotificationManager.NotificationListener) {
        notificationListener = listener
    }

    /** A paused, stopped or ended player stops with the app's task; a playing one plays on. */
    fun shouldStopOnTaskRemoved() = !exoPlayer.playWhenReady || exoPlayer.playbackState.let { it == Player.STATE_IDLE || it == Player.STATE_ENDED }

    /** A null id turns text tracks off. */
    override fun selectTextTrackById(trackId: String?) {
        // Runs first so the text type is enabled before the override below, or stays disabled with
        // no override for a null id.
        enableSubtitles(trackId != null)
        trackId?.let { selectTrack(C.TRACK_TYPE_TEXT, it) }
    }

    /**
     * An unknown id only logs a warning and keeps the current audio choice.
     */
    override fun selectAudioTrackById(trackId: String) = selectTrack(C.TRACK_TYPE_AUDIO, trackId)

    /** A null id lets the player pick the video track itself. */
    override fun selectVideoTrackById(trackId: String?) {
        if (trackId == null) updateTracks { clearOverridesOfType(C.TRACK_TYPE_VIDEO) } else selectTrack(C.TRACK_TYPE_VIDEO, trackId)
    }

    override fun setTextLanguage(language: String?) = updateTracks { setPreferredTextLanguage(language) }

    override fun setAudioLanguage(language: String?) = updateTracks { setPreferredAudioLanguage(language) }

    private fun selectTrack(type: Int, trackId: String) {
        // Searches only the tracks loaded now; the first group and index whose format id equals
        // trackId wins.
        for (group in exoPlayer.currentTracks.groups.filter { it.type == type }) {
            for (index in 0 until group.length) {
                if (group.getTrackFormat(index).id == trackId) {
                    // setOverrideForType replaces any earlier override of the same track type, so
                    // one override per type is kept.
                    return updateTracks { setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)) }
                }
            }
        }
        // Reached only with no match, for example before tracks load or for an id of another type.
        APLogger.warn(TAG, "No track $trackId of type $type")
    }

    private fun updateTracks(change: TrackSelectionParameters.Builder.() -> TrackSelectionParameters.Builder) {
        // Copies the current parameters, applies the change and sets the result, and ExoPlayer
        // selects tracks again from it.
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon().change().build()
    }

    companion object {
        private const val TAG = "PlayerExo"
        /**
         * Two progress updates per second while playing.
         */
        private const val PROGRESS_INTERVAL_MS = 500L
    }
}
