package com.calletro.player_protocol.api

/** Hears that the plug-ins are done with a player event; shouldContinue is false when one of them stops playback. */
fun interface PlayerEventCompletionListener {
    fun onFinish(shouldContinue: Boolean)
}
