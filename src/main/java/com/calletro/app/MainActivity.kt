package com.calletro.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import callbacks.CompletionCallback
import com.calletro.plugin_manager.PluginManager
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import com.calletro.ui.utils.consentPlugins
import com.calletro.ui.utils.runAppHooks
import com.calletro.ui.utils.runConsent
import com.calletro.ui.utils.startupHookPlugins
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView

/**
 * The launcher: loads the app's data, then runs the consent plug-ins and the startup hooks, starts
 * the React host with the app's package and, once it is up, runs the application-ready hooks.
 */
class MainActivity : AppCompatActivity() {

    var reactHost: ReactInstanceManager? = null
        private set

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
                startReactHost()
                runAppHooks(this, plugins.startupHookPlugins, then {
                    APLogger.info(TAG, "Application ready")
                }, true)
            }, false)
        })
    }

    private fun startReactHost() {
        val host = ReactInstanceManager(application, listOf(CalletroReactPackage()))
        reactHost = host
        host.onHostResume(this)
        val rootView = ReactRootView(this)
        setContentView(FrameLayout(this).apply { addView(rootView) })
        rootView.startReactApplication(host, "Calletro")
        if (AppData.getProperty("performance_overlay", "false").toBoolean()) {
            PerformanceOverlayView.create(host.currentReactContext, rootView)
        }
        APLogger.info(TAG, "React host started")
    }

    override fun onResume() {
        super.onResume()
        reactHost?.onHostResume(this)
    }

    override fun onPause() {
        reactHost?.onHostPause()
        super.onPause()
    }

    private fun then(next: () -> Unit) = object : CompletionCallback {
        override fun onComplete() = next()

        override fun onError(error: Throwable) = APLogger.error(TAG, "App start stopped", error)
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
