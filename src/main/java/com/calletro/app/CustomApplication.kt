/*
 * Sets up process-wide state when the app starts: onCreate stores the application in AppContext
 * and initializes LocaleUtil. The companion's static helpers apply a locale to both the JVM
 * default and the app's resources.
 */
package com.calletro.app

import android.app.Application
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.LocaleUtil
import java.util.Locale

class CustomApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // setApplicationLocale reads AppContext.get(), so it depends on this step having run
        // first.
        AppContext.set(this)
        LocaleUtil.initialize()
    }

    companion object {
        /**
         * Takes the device's locale as the app's.
         */
        @JvmStatic
        fun initLocale() {
            val locale = Locale.getDefault()
            setApplicationLocale(locale)
            AppData.setLocale(locale)
        }

        @JvmStatic
        fun setApplicationLocale(locale: Locale) {
            Locale.setDefault(locale)
            val resources = AppContext.get().resources
            val configuration = resources.configuration
            configuration.setLocale(locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }
}
