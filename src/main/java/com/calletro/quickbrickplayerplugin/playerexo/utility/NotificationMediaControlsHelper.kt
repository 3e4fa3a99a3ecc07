package com.calletro.quickbrickplayerplugin.playerexo.utility

import android.content.Context
import com.google.android.exoplayer2.ui.PlayerNotificationManager

/** The player's media controls notification, on the "default_player" channel that PlayerService creates. */
object NotificationMediaControlsHelper {
    /** The notification's id, which the player service also goes foreground with. */
    val notificationId = 1001

    fun createNotificationManager(context: Context, listener: PlayerNotificationManager.NotificationListener): PlayerNotificationManager =
        PlayerNotificationManager.Builder(context, notificationId, "default_player").setNotificationListener(listener).build()
}
