package holder

import androidx.lifecycle.MutableLiveData
import com.calletro.quickbrickplayerplugin.api.IPlayer

/**
 * The one player that the player views and the background service share. Each user binds once and
 * releases once; when the last one releases, the player is released and the live data turns null.
 */
class PlayerHolder private constructor() {
    private val player = MutableLiveData<IPlayer?>()
    private var users = 0

    fun playerLiveData(): MutableLiveData<IPlayer?> = player

    fun getPlayer(): IPlayer? = player.value

    fun bind() {
        users++
    }

    fun release() {
        if (--users > 0) return
        users = 0
        player.value?.release()
        player.value = null
    }

    companion object {
        private val instance = PlayerHolder()

        @JvmStatic
        fun instance() = instance
    }
}
