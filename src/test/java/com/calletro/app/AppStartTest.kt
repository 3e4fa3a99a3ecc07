/*
 * Starts the whole app against a local content server and checks what the start leaves behind. It
 * checks the remote configuration, the theme plugin, the session value, the loader cache entries,
 * and the React host's native modules together with the optional performance overlay. The overlay
 * is turned on through a system property that the teardown clears again.
 */
package com.calletro.app

import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.testing.AppStart
import com.calletro.testing.Content
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.util.AppData
import android.view.ViewGroup
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.calletro.ui.quickbrick.modules.ReactNativeProfilerBridge
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import com.calletro.ui.quickbrick.viewtracker.ReactNativeViewTracker
import com.facebook.react.ReactRootView
import com.facebook.react.uimanager.UIManagerModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (also the README's start command): the loader loads the configuration from the
 * content server, caches the default layout and runs the hooks; the screen it opens starts the
 * React host, then runs the application-ready hooks.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Content.serve() gives a nullable server, hence the safe call when stopping it.
     */
    private val server = Content.serve()

    @After
    fun stop() {
        server?.stop()
        // System properties live for the whole JVM, so the overlay switch is cleared to keep it
        // from reaching later tests.
        System.clearProperty("calletro.performance_overlay")
    }

    @Test
    fun startLoadsDataAndRunsTheHooks() {
        // The property is set before the start, because the screen decides then whether to add the
        // overlay checked at the end.
        System.setProperty("calletro.performance_overlay", "true")
        val activity = AppStart.run().get()

        assertNotNull(AppData.getRemoteConfigurationJson())
        assertNotNull(PluginManager.getInstance().getPlugin("default_theme"))
        // The rivers configuration id in session storage matches the id of the layout cached
        // below.
        assertEquals("home", SessionStorage.get("rivers_configuration_id"))
        val cache = LoaderCache.default
        assertEquals("home", org.json.JSONObject(cache.getCached(AppDataLoader.CACHE_KEY_LAYOUT)!!.value).getString("id"))
        assertNotNull(cache.getCached(AppDataLoader.CACHE_KEY_CELL_STYLES))
        // The presets mapping is cached as the raw response body, trailing newline included, not
        // as parsed JSON.
        assertEquals("{ \"hero\": \"default_cell\" }\n", cache.getCached(AppDataLoader.CACHE_KEY_PRESETS_MAPPING)!!.value)
        assertNotNull(cache.getCached(AppDataLoader.CACHE_KEY_ENDPOINTS))

        // The React host runs every module and view manager of the app's package, beside the overlay.
        val react = activity.reactHost!!.currentReactContext
        for (module in listOf(ReactNativeAppLoaderBridge::class.java, ReactNativeProfilerBridge::class.java, ReactNativeViewTracker::class.java)) {
            assertNotNull(react.getNativeModule(module))
        }
        val ui = react.getNativeModule(UIManagerModule::class.java)!!
        // The content view's first child is a container whose child 0 is the React root and child
        // 1 the overlay.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val root = content.getChildAt(0) as ReactRootView
        // Creating a view of class TrackedView with tag 2 under the root tag checks that a view
        // manager of that name is registered.
        ui.createView(2, "TrackedView", root.rootViewTag, null)
        assertEquals(activity, react.currentActivity)
        assertTrue(content.getChildAt(1) is PerformanceOverlayView)
    }
}
