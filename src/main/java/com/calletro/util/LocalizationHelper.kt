package com.calletro.util

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager

/**
 * The texts of a plug-in in the app's language (English when the plug-in has none for it).
 */
class LocalizationHelper(private val texts: Map<String, String>) {

    fun get(key: String, defaultValue: String): String = texts[key] ?: defaultValue

    companion object {
        @JvmStatic
        fun fromPlugin(plugin: Plugin): LocalizationHelper {
            val localizations = plugin.localizations.orEmpty()
            val language = AppData.getLocale()?.language
            return LocalizationHelper(localizations[language] ?: localizations["en"].orEmpty())
        }

        @JvmStatic
        fun fromPluginId(pluginId: String): LocalizationHelper =
            PluginManager.getInstance().getPlugin(pluginId)?.let { fromPlugin(it) }
                ?: LocalizationHelper(emptyMap())
    }
}
