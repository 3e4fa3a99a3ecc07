/*
 * Chooses and applies the app Locale. initialize restores a JSON-serialized locale from AppData,
 * or falls back to CustomApplication.initLocale when none is stored or it fails to parse, then
 * checks it against the language string in LocalStorage. setAppLanguage resolves a string to a
 * Locale, stores it in AppData, updates the Resources configuration and writes the raw string and
 * its parts to LocalStorage and SessionStorage, which validatePersistedLocale later reads back.
 */
package com.calletro.util

import android.content.res.Resources
import android.os.Build
import com.calletro.app.CustomApplication
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.serialization.SerializationUtils
import java.util.Locale

object LocaleUtil {
    private const val TAG = "LocaleUtil"

    /**
     * On API 24 and above this returns the system LocaleList in order; an empty list or an older
     * API falls back to the single legacy configuration locale.
     */
    private fun getDeviceLocales(): List<Locale> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val systemLocales = Resources.getSystem().configuration.getLocales()
            if (!systemLocales.isEmpty) {
                return (0 until systemLocales.size()).map { systemLocales.get(it) }
            }
        }
        return listOf(Resources.getSystem().configuration.locale)
    }

    // Enumerates the device locales and returns the first one matching the given two-letter
    // language code, falling back to a locale built from the code itself.
    private fun findPreferredLocale(code: String) =
        getDeviceLocales().find { it.language.equals(code, ignoreCase = true)} ?: asLocale(code)

    @JvmStatic
    fun initialize() {
        // Set only when a stored value was present and parsed, so a parse failure still reaches
        // initLocale.
        var alreadyInitialized = false

        AppData.getPersistedLocale().let {
            if (!it.isNullOrEmpty()) {
                try {
                    val locale = SerializationUtils.fromJson(it, Locale::class.java)
                    CustomApplication.setApplicationLocale(locale)
                    AppData.setLocale(locale)

                    alreadyInitialized = true
                } catch (error: Exception) {
                    APLogger.error(TAG, "Failed to deserialize locale: $it, performing re-initialization", error)
                }
            }
        }

        if (!alreadyInitialized) {
            CustomApplication.initLocale()
        }

        // Now validate that our local storage is still in agreement with the Locale
        validatePersistedLocale()
    }

    /**
     * A two-letter code such as "pt" takes the device locale with that language, e.g. pt-BR,
     * keeping its country; longer strings such as "pt_BR" are parsed directly.
     */
    private fun resolveLocale(locale: String) =
        if (2 == locale.length) findPreferredLocale(locale) else asLocale(locale)

    private fun asLocale(language: String): Locale {
        // Underscores become hyphens so "en_US" parses as the language tag "en-US".
        return Locale.forLanguageTag(language.replace("_", "-"))
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun setAppLanguage(language: String) {
        APLogger.info(TAG, "Setting app language to $language")

        val locale = resolveLocale(language)
        // A locale with no language, country or variant has an empty toString, which is treated as
        // unresolved.
        locale.toString().let {
            if (it.isEmpty()) {
                APLogger.error(
                    TAG,
                    "Could not resolve locale $language"
                )
                throw IllegalArgumentException("Language $language is not supported")
            } else {
                APLogger.debug(
                    TAG,
                    "Language string $language resolved to locale $it"
                )
                AppData.setLocale(locale, true)

                val configuration = AppContext.get().getResources().configuration
                @Suppress("DEPRECATION")
                configuration.locale = locale

                @Suppress("DEPRECATION")
                AppContext.get().getResources().updateConfiguration(configuration, null)

                // The raw input is stored rather than the resolved tag, so a bare language or a
                // hyphenated form can both be persisted here.
                LocalStorage.set("languageLocale", language)
                SessionStorage.set("languageLocale", language)
                SessionStorage.set("languageCode", locale.language)
                SessionStorage.set("countryCode", locale.country)
            }
        }
    }

    private fun validatePersistedLocale() {
        val persistedLanguage = LocalStorage.get("languageLocale")
        if (persistedLanguage.isNullOrEmpty()) {
            // Nothing to do here
            return
        }

        val currentLocale = AppData.getLocale()
        // Locale includes country so we have to check both
        if (persistedLanguage != currentLocale.language && persistedLanguage != currentLocale.toString().replace("_", "-")) {
            APLogger.warn(
                TAG,
                "App locale ${currentLocale.toString().replace("_", "-")} and UI language $persistedLanguage do not match"
            )
        }
    }
}
