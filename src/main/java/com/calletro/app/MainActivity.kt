package com.calletro.app

import android.annotation.SuppressLint
import android.content.Intent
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
 * The launcher, a loader screen: loads the app's data, runs the consent plug-ins and the startup
 * hooks, then opens [ReactMainActivity] and finishes.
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
        runConsent(this, plugins.consentPlugins, then(TAG) {
            runAppHooks(this, plugins.startupHookPlugins, then(TAG) {
                startActivity(Intent(this, ReactMainActivity::class.java))
                finish()
            }, false)
        })
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}

/** A step of the start: [next] runs when it completes; an error stops the start and is logged under [tag]. */
internal fun then(tag: String, next: () -> Unit) = object : CompletionCallback {
    override fun onComplete() = next()

    override fun onError(error: Throwable) = APLogger.error(tag, "App start stopped", error)
}
