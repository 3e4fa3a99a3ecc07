/*
 * Keeps the app locale in step with a chosen language string. initialize makes sure AppData holds
 * a locale, calling CustomApplication.initLocale when it has none, and warns when the stored
 * languageLocale disagrees with it. setAppLanguage resolves a language string to a Locale,
 * persists it in AppData and overrides the resources configuration. It then mirrors the input, the
 * language code and the country code into LocalStorage and SessionStorage.
 */
package com.calletro.ui.utils

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import com.calletro.app.CustomApplication
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData
import java.util.Locale

object LocaleUtil {
    private const val TAG = "LocaleUtil"

    @JvmStatic
    fun initialize() {
        // When AppData has no locale yet, initLocale runs and the locale is read a second time.
        val appLocale = AppData.getLocale() ?: run {
            CustomApplication.initLocale()
            AppData.getLocale()
        }

        //  If locale is already set in local storage, verify it matches the app locale
        LocalStorage.get("languageLocale")
            ?.takeIf { it.isNotEmpty() }?.let {
                // The stored value may be a bare language or a full tag; for locale en_US, both
                // "en" and "en-US" pass without a warning.
                val currentValue = appLocale.toString().replace("_", "-")
                if (it != appLocale.language && it != currentValue) {
                    APLogger.warn(
                        TAG,
                        "App locale $currentValue and UI language $it do not match"
                    )
                }
            }
    }

    @JvmStatic
    fun setAppLanguage(language: String) {
        APLogger.info(TAG, "Setting app language to $language")
        val resolvedLocale = resolveLocale(language)
        // forLanguageTag drops ill-formed subtags, so garbage input yields an empty locale and
        // throws here before any state is changed.
        if (resolvedLocale.toString().isEmpty()) {
            APLogger.error(TAG, "Could not resolve locale $language")
            throw IllegalArgumentException("Language $language is not supported")
        }
        APLogger.debug(TAG, "Language string $language resolved to locale $resolvedLocale")

        AppData.setLocale(resolvedLocale, true)
        AppData.persistAppData(AppContext.get())

        // Override locale at runtime
        val config: Configuration = AppContext.get().resources.configuration
        @Suppress("DEPRECATION")
        config.locale = resolvedLocale
        AppContext.get().resources.updateConfiguration(config, null)

        // LocalStorage keeps the raw input string, while SessionStorage also gets the split
        // language and country codes.
        LocalStorage.set("languageLocale", language)
        SessionStorage.set("languageLocale", language)
        SessionStorage.set("languageCode", resolvedLocale.language)
        SessionStorage.set("countryCode", resolvedLocale.country)
    }

    private fun resolveLocale(language: String): Locale {
        // Only two-letter input is matched against device locales, so "de" can pick up a device
        // locale such as de_AT with its country; "de-CH" is parsed directly.
        return if (2 == language.length) {
            // If it's 2 letters, use getDeviceLocales to check if that language matches
            // any device locales and return the first match IF found, but if no match is found,
            // do not attempt to use some default locale.

            getDeviceLocales().firstOrNull { locale ->
                locale.language.equals(language, ignoreCase = true)
            } ?: asLocale(language)
        } else {
            asLocale(language)
        }
    }

    private fun getDeviceLocales(): List<Locale> {
        // LocaleList exists only from API 24; an empty list and older devices both fall back to
        // the single legacy configuration locale.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = Resources.getSystem().configuration.locales
            if (!locales.isEmpty) {
                List(locales.size()) { i -> locales[i] }
            } else {
                listOf(Resources.getSystem().configuration.locale)
            }
        } else {
            @Suppress("DEPRECATION")
            listOf(Resources.getSystem().configuration.locale)
        }
    }

    /**
     * forLanguageTag expects hyphens, so "pt_BR" is rewritten to "pt-BR" before parsing.
     */
    private fun asLocale(language: String) = Locale.forLanguageTag(language.replace("_", "-"))
}
