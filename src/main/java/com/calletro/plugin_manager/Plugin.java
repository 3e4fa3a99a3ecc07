package com.calletro.plugin_manager;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * One entry of the plugin configuration.
 */
public class Plugin {
    public enum Type {
        @SerializedName("general")
        GENERAL
    }

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("type")
    private Type type;

    /** The class that PluginManager creates for this plug-in; none for a data-only plug-in. */
    @SerializedName("class_name")
    private String className;

    @SerializedName("require_startup_execution")
    private boolean requireStartupExecution;

    @SerializedName("configuration")
    private Map<String, String> configuration;

    /** Texts by language code, then by key. */
    @SerializedName("localizations")
    private Map<String, Map<String, String>> localizations;

    public String getIdentifier() {
        return identifier;
    }

    public Type getType() {
        return type == null ? Type.GENERAL : type;
    }

    public String getClassName() {
        return className;
    }

    public boolean isRequireStartupExecution() {
        return requireStartupExecution;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public Map<String, Map<String, String>> getLocalizations() {
        return localizations;
    }
}
