package com.calletro.quickbrickplayerplugin.api

/** The events the player view sends to JS, by their JS names. */
enum class VideoPlayerEvent(val eventName: String) {
    LOAD("onVideoLoad"),
    PROGRESS("onVideoProgress"),
    SEEK("onVideoSeek"),
    BUFFER("onVideoBuffer"),
    RESUME("onVideoResume"),
    PAUSE("onVideoPause"),
    END("onVideoEnd"),
    ERROR("onVideoError"),
    READY_FOR_DISPLAY("onReadyForDisplay"),
    PLAYBACK_STALLED("onPlaybackStalled"),
    PLAYBACK_RATE_CHANGE("onPlaybackRateChange"),
    TRACKS_CHANGED("onTracksChanged");

    /** Why playback resumed or paused, besides ExoPlayer's own reasons (see PlayerUtils.reasonName). */
    enum class PlayWhenReadyChangeReason(val value: String) {
        VideoReady("videoReady"),
        Idle("idle")
    }

    companion object {
        val allEvents: List<String>
            get() = values().map { it.eventName }
    }
}
