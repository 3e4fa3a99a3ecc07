package com.calletro.plugin_manager

import com.calletro.util.serialization.SerializationUtils

/**
 * Holds the plugin configuration (a JSON array of plug-ins) and creates each plug-in's class once.
 */
class PluginManager private constructor() {

    class InitiatedPlugin(val plugin: Plugin, val instance: Any)

    var configurationsJson: String? = null
        private set

    var pluginsMap: Map<Plugin.Type, List<Plugin>> = emptyMap()
        private set

    private val initiatedPlugins = LinkedHashMap<String, InitiatedPlugin>()

    @Synchronized
    fun setRemotePluginConfiguration(json: String) {
        val plugins = SerializationUtils.fromJson(json, Array<Plugin>::class.java)
        configurationsJson = json
        pluginsMap = plugins.groupBy { it.type }
        initiatedPlugins.clear()
    }

    fun getPlugin(identifier: String): Plugin? =
        pluginsMap.values.flatten().firstOrNull { it.identifier == identifier }

    /**
     * Creates the plug-in's class on the first call; later calls give the same instance.
     */
    @Synchronized
    fun initiatePlugin(plugin: Plugin): InitiatedPlugin =
        initiatedPlugins.getOrPut(plugin.identifier) {
            val instance = Class.forName(plugin.className).getDeclaredConstructor().newInstance()
            if (instance is GenericPluginI) {
                instance.setPluginModel(plugin)
                instance.setPluginConfigurationParams(plugin.configuration?.toMutableMap())
            }
            InitiatedPlugin(plugin, instance)
        }

    @Synchronized
    fun getInitiatedPlugin(identifier: String): InitiatedPlugin? = initiatedPlugins[identifier]

    /**
     * Every plug-in of the type that names a class, created if it was not yet.
     */
    fun getInitiatedPlugins(type: Plugin.Type): List<InitiatedPlugin> =
        pluginsMap[type].orEmpty().filter { it.className != null }.map { initiatePlugin(it) }

    companion object {
        private val instance = PluginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
