package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.PluginManager

/**
 * Tells the player dependency plug-ins (the plug-ins PluginManager has created that are
 * [PlayerDependencyPlugin]s) of a player's life.
 */
object PlayerDependencyPluginManager {
    interface PlayerDependencyPlugin {
        fun playerDidCreate(player: PlayerSenderPlugin) {}

        fun playerDidDismiss(player: PlayerSenderPlugin) {}

        fun playerProgressUpdate(player: PlayerSenderPlugin, position: Long, duration: Long) {}

        /** Calls [listener] once done with the finished item. */
        fun playerDidFinishPlayItem(player: PlayerSenderPlugin, listener: PlayerEventCompletionListener) = listener.onFinish(true)
    }

    private fun plugins() = PluginManager.getInstance().run {
        pluginsMap.values.flatten().mapNotNull { getInitiatedPlugin(it.identifier)?.instance as? PlayerDependencyPlugin }
    }

    fun playerDidCreate(player: PlayerSenderPlugin) = plugins().forEach { it.playerDidCreate(player) }

    fun playerDidDismiss(player: PlayerSenderPlugin) = plugins().forEach { it.playerDidDismiss(player) }

    fun playerProgressUpdate(player: PlayerSenderPlugin, position: Long, duration: Long) =
        plugins().forEach { it.playerProgressUpdate(player, position, duration) }

    /** The plug-ins finish one after another; [listener] then hears whether all of them let playback continue. */
    fun playerDidFinishPlayItem(player: PlayerSenderPlugin, listener: PlayerEventCompletionListener) =
        finish(plugins(), player, listener, true)

    private fun finish(plugins: List<PlayerDependencyPlugin>, player: PlayerSenderPlugin,
                       listener: PlayerEventCompletionListener, shouldContinue: Boolean) {
        if (plugins.isEmpty()) return listener.onFinish(shouldContinue)
        plugins[0].playerDidFinishPlayItem(player) { finish(plugins.drop(1), player, listener, shouldContinue && it) }
    }
}
