package com.calletro.app

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import callbacks.CompletionCallback
import com.calletro.plugin_manager.PluginManager
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.ui.utils.consentPlugins
import com.calletro.ui.utils.runAppHooks
import com.calletro.ui.utils.runConsent
import com.calletro.ui.utils.startupHookPlugins
import com.calletro.util.APLogger

/**
 * The launcher: loads the app's data, then runs the consent plug-ins, the startup hooks and,
 * once the app is up, the application-ready hooks.
 */
class MainActivity : AppCompatActivity() {

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppDataLoader.initialize(this).subscribe { runOnUiThread { runStartupHooks() } }
    }

    private fun runStartupHooks() {
        val plugins = PluginManager.getInstance()
        APLogger.info(TAG, "App data loaded, running consent and startup hooks")
        runConsent(this, plugins.consentPlugins, then {
            runAppHooks(this, plugins.startupHookPlugins, then {
                runAppHooks(this, plugins.startupHookPlugins, then {
                    APLogger.info(TAG, "Application ready")
                }, true)
            }, false)
        })
    }

    private fun then(next: () -> Unit) = object : CompletionCallback {
        override fun onComplete() = next()

        override fun onError(error: Throwable) = APLogger.error(TAG, "App start stopped", error)
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
