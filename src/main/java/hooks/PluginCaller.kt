package hooks

import com.calletro.plugin_manager.PluginManager

/**
 * Runs one plug-in's step, then calls exactly one of the two callbacks.
 */
fun interface PluginCaller {
    fun call(plugin: PluginManager.InitiatedPlugin, onComplete: () -> Unit, onError: (String, Throwable?) -> Unit)
}
