/*
 * Static, process-wide store: settings are read lazily from a raw resource and cached. The locale
 * and its persist flag are always set together. persistAppData writes the locale as Gson JSON to a
 * private SharedPreferences file, and getPersistedLocale reads it back. AppContext.set must have
 * run before the first setting or persisted-locale read.
 */
package com.calletro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calletro.app.R;
import com.calletro.util.serialization.SerializationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The app's data: its settings (res/raw/app_settings.properties, each overridable by a system
 * property "calletro.<key>"), the remote configuration and localizations loaded at start, and the
 * app locale, which persistAppData keeps across starts when it was set to persist.
 */
public final class AppData {
    private static final String PREFERENCES = "app_data";
    private static final String PERSISTED_LOCALE_KEY = "locale";

    private static Properties properties;
    private static Locale locale;
    private static boolean persistLocale;
    private static String remoteConfigurationJson;
    private static List<String> availableLocalizations;
    private static LocalizationHelper appLocalization;

    private AppData() {
    }

    /**
     * Synchronized so that concurrent first calls load the resource once. If reading fails, the
     * error is logged and the partly or wholly empty Properties stays cached. The file is then not
     * read again, and lookups fall back to their defaults.
     */
    private static synchronized Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            try (InputStream stream = AppContext.get().getResources().openRawResource(R.raw.app_settings)) {
                properties.load(stream);
            } catch (IOException e) {
                APLogger.error("AppData", "Failed to read the app settings", e);
            }
        }
        return properties;
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        // The file lookup runs on every call, even when the system property exists. For example,
        // with "calletro.user_agent" set, getProperty("user_agent") returns that value; otherwise
        // it returns the file value, and otherwise defaultValue.
        return System.getProperty("calletro." + key, getProperties().getProperty(key, defaultValue));
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void setLocale(Locale value) {
        // Clears the persist flag, so a later persistAppData leaves the saved locale as it is.
        setLocale(value, false);
    }

    public static void setLocale(Locale value, boolean persist) {
        locale = value;
        persistLocale = persist;
    }

    /**
     * The locale saved by persistAppData, as JSON, or null.
     */
    public static String getPersistedLocale() {
        return preferences(AppContext.get()).getString(PERSISTED_LOCALE_KEY, null);
    }

    public static void persistAppData(Context context) {
        // Nothing is written, and nothing is removed, unless the last setLocale asked to persist;
        // commit writes synchronously.
        if (persistLocale && locale != null) {
            preferences(context).edit()
                    .putString(PERSISTED_LOCALE_KEY, SerializationUtils.getGson().toJson(locale))
                    .commit();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getRemoteConfigurationJson() {
        return remoteConfigurationJson;
    }

    public static void setRemoteConfigurationJson(String json) {
        remoteConfigurationJson = json;
    }

    public static void setAvailableLocalizations(List<String> localizations) {
        availableLocalizations = localizations;
    }

    public static void setAppLocalization(LocalizationHelper localization) {
        appLocalization = localization;
    }
}
