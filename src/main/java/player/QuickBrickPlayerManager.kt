package player

import holder.PlayerHolder

/** The app's players: the shared one, which plays on in the background with the player service. */
class QuickBrickPlayerManager private constructor() {
    val backgroundPlayer: PlayerHolder
        get() = PlayerHolder.instance()

    companion object {
        private val instance = QuickBrickPlayerManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
