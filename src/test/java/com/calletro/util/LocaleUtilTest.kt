/*
 * Runs the same checks against both setAppLanguage functions, the one in this package and the one
 * imported as UiLocaleUtil, with the device locale set to English in Great Britain by the Config
 * qualifier.
 */
package com.calletro.util

import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale
import com.calletro.ui.utils.LocaleUtil as UiLocaleUtil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rGB")
class LocaleUtilTest {

    @Test
    fun setAppLanguageResolvesAndStoresTheLanguage() {
        for (setAppLanguage in listOf(LocaleUtil::setAppLanguage, UiLocaleUtil::setAppLanguage)) {
            // A bare language takes its country from the device locale, so en gives Locale.UK and
            // GB.
            setAppLanguage("en")
            assertEquals(Locale.UK, AppData.getLocale())
            assertEquals("GB", SessionStorage.get("countryCode"))

            setAppLanguage("pt_BR")
            assertEquals(Locale("pt", "BR"), AppData.getLocale())
            assertEquals("pt_BR", LocalStorage.get("languageLocale"))
            assertEquals("pt", SessionStorage.get("languageCode"))
            assertEquals("BR", SessionStorage.get("countryCode"))
        }
    }

    @Test
    fun unusableTagIsRefusedBeforeAnythingChanges() {
        for (setAppLanguage in listOf(LocaleUtil::setAppLanguage, UiLocaleUtil::setAppLanguage)) {
            try {
                setAppLanguage("12345")
                throw AssertionError("accepted")
            } catch (expected: IllegalArgumentException) {
            }
            // Holds for the second function too, since no earlier call in this test stored a
            // value.
            assertEquals(null, LocalStorage.get("languageLocale"))
        }
    }

    @Test
    fun persistedLocaleIsAppliedAtStart() {
        AppData.setLocale(Locale("pt", "BR"), true)
        AppData.persistAppData(AppContext.get())
        // Clears the in-memory locale so the value seen after initialize() can only come from what
        // persistAppData stored.
        AppData.setLocale(null)

        LocaleUtil.initialize()
        assertEquals(Locale("pt", "BR"), AppData.getLocale())
        assertEquals(Locale("pt", "BR"), Locale.getDefault())
    }
}
