/*
 * Hosts a video player inside a React Native view and relays the player's state to the JavaScript
 * side and to sender plugins. The player instance lives in a shared PlayerHolder LiveData, so
 * every view of this type works with the same player, and this view observes that LiveData while
 * attached to a window. Player callbacks are turned into QuickBrickPlayer events.
 * PlayerDependencyPluginManager is told about creation, progress, finish and dismissal through one
 * cached SenderPluginAdapter. onDetachedFromRN is the teardown call: it notifies plugins, detaches
 * and releases the holder, and must come last.
 */
package com.calletro.quickbrickplayerplugin.react

import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.quickbrickplayerplugin.R
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.ui.PlayerView
import holder.PlayerHolder
import subtitles.SubtitleSettings
import tracks.TracksState
import utils.PlayerUtils

/**
 * The view implements three roles at once: it listens to the player, it is the QuickBrickPlayer
 * that emits events, and it observes the shared player LiveData.
 */
class QuickBrickDefaultPlayerView(context: Context) : FrameLayout(context), IPlayer.CombinedEventListener, QuickBrickPlayer, Observer<IPlayer?> {

    var player: IPlayer? = null
    var playerId: String = ""

    /**
     * Last buffering state that was reported; setBufferingState compares against it so only
     * changes are sent.
     */
    private var buffering: Boolean = false
    /**
     * Entry requested from React; it is compared with the player's own entry to decide whether to
     * reopen.
     */
    private var entry: Map<String, Any>? = null
    private var inline: Boolean = true

    /**
     * Built lazily by getOrCreateSenderAdapter and kept until onDetachedFromRN.
     */
    private var senderAdapter: SenderPluginAdapter? = null

    private val inflatedView: View
    private val playerHolder: PlayerHolder
    private val playerView: PlayerView

//  View overrides

    // Assigned before the init block, whose addView already calls requestLayout()
    private val layoutRunnable: Runnable = Runnable { layoutAndMeasure() }

    init {
        OSUtil.getLayoutInflater(context).apply {
            // Fire TV models matching isAmazonFireTv get the texture-based layout; all others get
            // the surface-based layout.
            val layout = if (isAmazonFireTv) R.layout.video_view_texture else R.layout.video_view_surface
            inflatedView = inflate(layout, null)
            playerView = inflatedView.findViewById(R.id.video_view)
            addView(inflatedView)
        }

        playerHolder = PlayerHolder.instance()
        // A player is created only when the shared holder has none, so a new view reuses a player
        // that is already running.
        if (playerHolder.playerLiveData().value == null) {
            playerHolder.playerLiveData().value = PlayerExo(context.applicationContext)
        }

        player = playerHolder.playerLiveData().value
        playerHolder.bind()
        keepScreenOn = true

        PlayerUtils.userAgent()?.let { player?.setUserAgent(it) }

        (context.resources.getDimensionPixelOffset(R.dimen.subtitles_padding)).also {
            playerView.subtitleView?.setPadding(it, it, it, it)
            // Subtitles start hidden; applySubtitleState later enables them only if a subtitle is
            // selected.
            playerView.subtitleView?.visibility = INVISIBLE
        }

        player?.attach(playerView, this)

        // Queued on the view's message loop instead of running inside the constructor.
        post { applySubtitleState() }

        updateDisplayFlags()
    }

    private fun applySubtitleState() {
        player?.enableSubtitles(SubtitleSettings.selectedSubtitle() != null)
    }

    /**
     * Forces a measure and layout at the current bounds so inner views are laid out even when no
     * parent layout pass follows.
     */
    private fun layoutAndMeasure() {
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))

        layout(left, top, right, bottom)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playerHolder.playerLiveData().removeObserver(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Requires that the context is a ThemedReactContext whose current activity is a
        // LifecycleOwner; otherwise the cast throws.
        playerHolder.playerLiveData().observe((context as ThemedReactContext).currentActivity as LifecycleOwner, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateDisplayFlags()
    }

    /**
     * Returns this container rather than the inner PlayerView.
     */
    override fun getPlayerView(): View = this

    /**
     * Runs whenever the shared holder publishes a player. A null player ends playback. A playing
     * player is adopted as is, taking its entry. An idle player is reopened with this view's entry
     * only if that entry differs. If this view has no entry, nothing further happens.
     */
    override fun onChanged(value: IPlayer?) {
        player = value
        if (value == null) {
            onEnd()
            return
        }

        value.attach(playerView, this)
        if (value.isPlaying) {
            entry = value.entry
            reportPlayerState(value)
            value.tracksState?.let(::onTracksChanged)

            getOrCreateSenderAdapter(value)?.apply(PlayerDependencyPluginManager::playerDidCreate)
        } else {
            entry?.let { entry ->
                if (entry.isEntryChanged) {
                    // Reset so the coming BUFFERING state is reported again.
                    buffering = false
                    getOrCreateSenderAdapter(value)?.apply(PlayerDependencyPluginManager::playerDidCreate)

                    player?.open(entry)
                } else {
                    reportPlayerState(value)
                    value.tracksState?.let(::onTracksChanged)

                    getOrCreateSenderAdapter(value)?.apply(PlayerDependencyPluginManager::playerDidCreate)
                }
            }
        }
    }

    /**
     * Plugins are told about dismissal before the adapter is cleared, because the notification
     * needs the adapter. If there is no player, the dismiss notice is skipped.
     */
    fun onDetachedFromRN() {
        player?.run { getOrCreateSenderAdapter(this)?.apply(PlayerDependencyPluginManager::playerDidDismiss) }
        clearSenderAdapter()

        player?.detach(playerView)
        // Removing the observer before release keeps onChanged from firing for this view during
        // teardown.
        playerHolder.playerLiveData().removeObserver(this)
        playerHolder.release()
        removeAllViews()

        player = null
    }

//  Player callbacks

    fun onBufferingStarted() {
        setBufferingState(true)
    }

    override fun onCues(cues: MutableList<Cue>) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        APLogger.debug(TAG, "isLoading: $isLoading")
    }

    /**
     * Reports readiness, ends buffering, raises a resume event if playback will start, then sends
     * a full load and progress snapshot.
     */
    fun onPlayerReady(playWhenReady: Boolean) {
        onReadyForDisplay()
        setBufferingState(false)

        if (playWhenReady)
            onResume(player?.currentPosition ?: 0, VideoPlayerEvent.PlayWhenReadyChangeReason.VideoReady.value)

        player?.let(::reportPlayerState)
    }

    fun onVideoFinished() {
        APLogger.debug(TAG, "videoFinished")
        buffering = false

        // Ending needs a player; with no player nothing is reported.
        val player = player ?: return
        // With no adapter, playback ends at once.
        val pluginAdapter = getOrCreateSenderAdapter(player) ?: return onEnd()

        // Progress is reported at the full duration, for example 90000 of 90000, so plugins see
        // completion before the finish notice.
        PlayerDependencyPluginManager.playerProgressUpdate(pluginAdapter, player.duration, player.duration)
        PlayerDependencyPluginManager.playerDidFinishPlayItem(pluginAdapter, object : PlayerEventCompletionListener {
            override fun onFinish(shouldContinue: Boolean) {
                // onEnd waits for the plugin's completion callback.
                onEnd()
            }
        })
    }

    override fun onPlayerError(error: PlaybackException) {
        // Behind-live-window errors are dropped with no log and no error event.
        if (PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW == error.errorCode) {
            return
        }

        val errorMessage: String = "onPlayerError error: ${error.errorCodeName}"
        // The underlying cause is preferred as the reported throwable, falling back to the
        // exception itself.
        APLogger.error(TAG, errorMessage, error.cause ?: error)

        onError(errorMessage, error.cause ?: error)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        APLogger.debug(TAG, "playbackParameters: ${playbackParameters.speed}")
    }

    fun onPlayerIdle() {
        setBufferingState(false)

        onPlaybackStalled(player?.currentPosition ?: 0L)
        onPause(player?.currentPosition ?: 0L, VideoPlayerEvent.PlayWhenReadyChangeReason.Idle.value)
    }

    /**
     * Maps each player state to one handler; READY also carries playWhenReady through to
     * onPlayerReady.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: IPlayer.PlayerState) {
        when (playbackState) {
            IPlayer.PlayerState.IDLE -> onPlayerIdle()
            IPlayer.PlayerState.BUFFERING -> onBufferingStarted()
            IPlayer.PlayerState.READY -> onPlayerReady(playWhenReady)
            IPlayer.PlayerState.ENDED -> onVideoFinished()
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        player?.let {
            val position = it.currentPosition
            // The numeric reason is turned into a name by PlayerUtils before it is sent.
            if (playWhenReady) onResume(position, PlayerUtils.reasonName(reason))
            else onPause(position, PlayerUtils.reasonName(reason))
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        APLogger.debug(TAG, "onPositionDiscontinuity. reason: $reason")
    }

    /**
     * Each tick goes to React and, when an adapter can be built, to the plugins with the content
     * duration.
     */
    override fun onProgressUpdate(position: Long, bufferedPosition: Long, seekableDuration: Long, contentDuration: Long, isLive: Boolean) {
        onProgressChange(position, bufferedPosition, seekableDuration, contentDuration, isLive)

        player?.let { getOrCreateSenderAdapter(it) }
                ?.apply { PlayerDependencyPluginManager.playerProgressUpdate(this, position, contentDuration) }
    }

    override fun onSeekProcessed() {
        player?.let { player ->
            val currentPosition = player.contentPosition
            APLogger.debug(TAG, "onSeekProcessed: ${currentPosition}")
            sendSeekProcessed(currentPosition, player.contentDuration, player.contentSeekableDuration, player.isCurrentWindowLive)
        }
    }

    /**
     * Builds fresh audio, text and video arrays for every change and sends them with the selected
     * indices. The ad flag is false when there is no player.
     */
    override fun onTracksChanged(tracksState: TracksState) {
        val audioTracks = Arguments.createArray()
        val textTracks = Arguments.createArray()
        val videoTracks = Arguments.createArray()
        PlayerUtils.fillTrackArrays(tracksState, audioTracks, textTracks, videoTracks)

        onTracksChanged(audioTracks, textTracks, videoTracks,
                tracksState.selectedAudioIndex(), tracksState.selectedTextIndex(), tracksState.selectedVideoIndex(), player?.isPlayingAd
                ?: false)
    }


//  Quickbrick Controls

    fun pause() {
        // Display flags are refreshed before each control call so the current inline mode is
        // applied.
        updateDisplayFlags()
        player?.pause()
    }

    fun play() {
        updateDisplayFlags()
        player?.play()
    }

// Configure API

    override fun setInline(inline: Boolean) {
        this.inline = inline
    }

    /**
     * Stores the map from React and opens it only when the player is not playing or the entry
     * differs. For example, re-sending the same entry during playback leaves the stream running.
     * An empty map is logged and never opened.
     */
    override fun setPlayableItem(source: ReadableMap) {
        entry = source.toHashMap()
        entry.let { entry ->
            if (!entry.isNullOrEmpty()) {
                player?.run {
                    if (!isPlaying || entry.isEntryChanged) {
                        buffering = false
                        open(entry)
                    }
                }

                // Screen-on is updated only for non-empty entries.
                keepScreenOn = entry.shouldKeepScreenOn
            } else {
                APLogger.error(TAG, "Null or empty entry passed to the player")
            }
        }

        updateDisplayFlags()
    }

    fun setResizeMode(resizeMode: Int) {
        playerView.resizeMode = resizeMode
    }

    fun setVideoRate(rate: Float) {
        player?.let {
            it.setVideoRate(rate)
        }
        // The rate event is sent even when there is no player.
        onPlaybackRateChange(rate)
    }

    fun setSource(source: ReadableMap) {
        setPlayableItem(source)
    }

    fun stop() {
        player?.stop()
    }

//  Common private helpers

    fun updateDisplayFlags() {
        // Inline mode leaves the flags at 0, which clears any immersive flags set earlier. Full
        // screen combines hide, fullscreen and sticky-immersive flags. Both modes set short-edge
        // cutout mode on Android P and later.
        var flags = 0

        if (inline) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (context as ThemedReactContext).currentActivity?.window?.attributes?.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (context as ThemedReactContext).currentActivity?.window?.attributes?.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            flags = SYSTEM_UI_FLAG_LOW_PROFILE or
                    SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_FULLSCREEN or
                    SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        systemUiVisibility = flags
    }

    /**
     * True when the id or any other field differs from the entry the current player holds; with no
     * player, any non-null map counts as changed.
     */
    private val Map<String, Any>.isEntryChanged
        get() = this["id"] != player?.entry?.get("id") || this != player?.entry

    /**
     * TV devices always keep the screen on; other devices do so unless the entry allows sleep.
     */
    private val Map<String, Any>.shouldKeepScreenOn
        get() = OSUtil.isTv() || !EntryHelpers.allowsScreenSleep(this)

    /**
     * Sends nothing until track state exists. Otherwise it sends onLoad with the sizes, using 0
     * when there is no format, and then one progress update.
     */
    private fun reportPlayerState(player: IPlayer) {
        player.tracksState?.let {
            val availableAudios = Arguments.createArray()
            val availableSubtitles = Arguments.createArray()
            val availableVideos = Arguments.createArray()
            PlayerUtils.fillTrackArrays(it, availableAudios, availableSubtitles, availableVideos)

            val format = player.videoFormat
            val contentDuration = player.contentDuration
            val contentPosition = player.contentPosition
            val isLive = player.isCurrentWindowLive
            val bufferedPosition = player.bufferedPosition
            val seekableDuration = player.contentSeekableDuration
            onLoad(contentDuration, contentPosition, seekableDuration,
                    format?.width ?: 0, format?.height ?: 0,
                    availableAudios, availableSubtitles, availableVideos, isLive)

            onProgressUpdate(contentPosition, bufferedPosition, seekableDuration,
                    contentDuration, isLive)
        }
    }

    /**
     * Returns the cached adapter. A new adapter is made only when the player exposes an
     * implementation object, so the result is null until one exists. A missing ads URL becomes an
     * empty string.
     */
    private fun getOrCreateSenderAdapter(player: IPlayer): SenderPluginAdapter? {
        if (senderAdapter == null) {
            player.playerImpl?.run {
                senderAdapter = SenderPluginAdapter(inflatedView,
                        player.adsUrl ?: "",
                        playerView,
                        this)
            }
        }

        return senderAdapter
    }

    private fun clearSenderAdapter() {
        senderAdapter = null
    }

    /**
     * Sends onBuffer only on a change of state. For example, two BUFFERING states in a row produce
     * one onBuffer(true).
     */
    private fun setBufferingState(isBuffering: Boolean) {
        if (buffering == isBuffering) {
            return
        }

        buffering = isBuffering
        onBuffer(this.player?.contentPosition ?: 0, buffering)
    }

    override fun requestLayout() {
        super.requestLayout()
        // Each layout request is followed by an explicit measure and layout once the message loop
        // runs layoutRunnable.
        post(layoutRunnable)
    }

    companion object {
        private const val TAG = "QuickBrickDefaultPlayerView"

        val isAmazonFireTv: Boolean
            get() = Build.MODEL == "AFTT" && Build.MANUFACTURER == "Amazon"
    }

    /**
     * Exposes the view's current player to sender plugins. Its members read the outer player
     * field, not playerObject, so they follow whichever player the view holds at the time.
     */
    inner class SenderPluginAdapter(
            override var senderView: View,
            override var senderAdsUrl: String,
            override var pluginPlayerContainer: Any?,
            override var playerObject: Any) : PlayerSenderPlugin {

        /**
         * Reading gives the player's entry, or an empty map when there is none. Setting opens the
         * given entry on the player.
         */
        override var entry: Map<String, Any>
            get() {
                player?.let {
                    it.entry?.run { return this }
                }

                return emptyMap()
            }
            set(value) {
                player?.let {
                    it.open(value)
                }
            }

        override var senderMediaSource: Any
            get() {
                player?.let {
                    it.mediaSource?.run { return this }
                }

                // Callers must handle this exception when no player or media source is present.
                throw java.lang.IllegalStateException("No media source")
            }
            set(value) {
                throw UnsupportedOperationException()
            }

        override fun playbackDuration(): Long {
            // Both timing reads fall back to 0 when there is no player.
            return player?.duration ?: 0L
        }

        override fun playbackPosition(): Long {
            return player?.currentPosition ?: 0L
        }

        override fun pluggablePlayerPause() {
            player?.pause()
        }

        override fun pluggablePlayerResume() {
            player?.play()
        }
    }
}
