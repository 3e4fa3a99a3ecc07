/*
 * Hosts the React Native UI. onCreate builds one ReactInstanceManager with CalletroReactPackage
 * and mounts a ReactRootView that runs the JS app "Calletro". The activity then forwards its own
 * resume and pause to that host. reactHost is assigned in onCreate and read by the lifecycle
 * callbacks, which skip it while it is null.
 */
package com.calletro.app

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.calletro.plugin_manager.PluginManager
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import com.calletro.ui.utils.runAppHooks
import com.calletro.ui.utils.startupHookPlugins
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView

/**
 * The app's screen, opened by the loader [MainActivity]: starts the React host with the app's
 * package and, once it is up, runs the application-ready hooks.
 */
class ReactMainActivity : AppCompatActivity() {

    var reactHost: ReactInstanceManager? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host is started before the hooks run, so the UI is mounted while the
        // application-ready hooks work.
        startReactHost()
        runAppHooks(this, PluginManager.getInstance().startupHookPlugins, then(TAG) {
            APLogger.info(TAG, "Application ready")
        }, true)
    }

    private fun startReactHost() {
        val host = ReactInstanceManager(application, listOf(CalletroReactPackage()))
        reactHost = host
        host.onHostResume(this)
        val rootView = ReactRootView(this)
        setContentView(FrameLayout(this).apply { addView(rootView) })
        rootView.startReactApplication(host, "Calletro")
        // The overlay appears only when the app property performance_overlay reads "true". A
        // missing property falls back to "false", so no overlay is shown.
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
        // The host is paused before super.onPause, the reverse of onResume, where it resumes after
        // super.
        reactHost?.onHostPause()
        super.onPause()
    }

    companion object {
        private const val TAG = "ReactMainActivity"
    }
}
