package com.calletro.plugin_manager.dependencyplugin.playerplugin

import android.view.View

/** A player as its dependency plug-ins see it: its view, entry, media source, position and controls. */
interface PlayerSenderPlugin {
    val senderView: View
    val senderAdsUrl: String
    val pluginPlayerContainer: Any?
    val playerObject: Any
    var entry: Map<String, Any>
    var senderMediaSource: Any

    fun playbackDuration(): Long

    fun playbackPosition(): Long

    fun pluggablePlayerPause()

    fun pluggablePlayerResume()
}
