package com.calletro.plugin_manager;

import java.util.Map;

/**
 * A plug-in that PluginManager hands its model and configuration when it creates it.
 */
public interface GenericPluginI {
    void setPluginModel(Plugin plugin);

    void setPluginConfigurationParams(Map params);
}
