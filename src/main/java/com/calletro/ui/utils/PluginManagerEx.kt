/*
 * Extension properties that pick plugins by capability: consent plugins come from
 * already-initiated GENERAL plugins whose instance implements IUserConsent. Startup hooks are
 * drawn from every list in pluginsMap, initiated each time the property is read, and kept only if
 * the instance implements ApplicationLoaderHookUpI.
 */
package com.calletro.ui.utils

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.util.APLogger

val PluginManager.consentPlugins: List<PluginManager.InitiatedPlugin>
    get() = getInitiatedPlugins(Plugin.Type.GENERAL)
        .filter { it.instance is IUserConsent }

val PluginManager.startupHookPlugins: List<PluginManager.InitiatedPlugin>
    get() = pluginsMap.values.asSequence()
        .flatten()
        .filter { it.isRequireStartupExecution }
        .map { initiatePlugin(it) }
        .filter {
            if (it.instance is ApplicationLoaderHookUpI) {
                true
            } else {
                APLogger.error(
                    "PluginManager",
                    "Plugin ${it.plugin.identifier} is declared as a startup hook but does not implement ApplicationLoaderHookUpI"
                )
                false
            }
        }
        .toList()
