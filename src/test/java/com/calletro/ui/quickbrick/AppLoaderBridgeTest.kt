/*
 * Drives ReactNativeAppLoaderBridge as the JS side would, through a ReactInstanceManager built
 * with the app's React package and one JsPromise per call. The first test fetches each file type
 * online from the sample content server. It then cuts the network and expects cached files to
 * answer and uncached ones to reject. The second test checks that switchLayout moves the active
 * layout id only when all of a layout's files load.
 */
package com.calletro.ui.quickbrick

import android.content.Context
import android.net.ConnectivityManager
import com.calletro.app.CalletroReactPackage
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.testing.Content
import com.calletro.testing.JsPromise
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.calletro.util.AppData
import com.facebook.react.ReactInstanceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLoaderBridgeTest {
    /**
     * Started before the bridge is built so that the app's content URL points at it; this is null
     * when the run gives its own URL.
     */
    private val server = Content.serve()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The native module comes from the current React context of a manager built only with
     * CalletroReactPackage.
     */
    private val bridge = ReactInstanceManager(app, listOf(CalletroReactPackage())).currentReactContext
        .getNativeModule(ReactNativeAppLoaderBridge::class.java)!!

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * Blocks until the promise settles, for at most ten seconds, and returns it so the caller can
     * read its value or error.
     */
    private fun getFile(type: String) = JsPromise().also { bridge.getFile(type, null, it) }.await()

    @Test
    fun eachFileTypeResolvesOnlineAndFromTheCacheOffline() {
        // Seeds the stores that the file types read from: remote and plugin configuration, the
        // default layout id, and a placeholder presets mapping with the dummy etag.
        AppData.setRemoteConfigurationJson("""{"general_settings":{}}""")
        PluginManager.getInstance().setRemotePluginConfiguration("""[{"identifier":"default_theme"}]""")
        LocalStorage.set("default_layout_id", "home")
        LoaderCache.default.cache(AppDataLoader.CACHE_KEY_PRESETS_MAPPING, "{}", AppDataLoader.DUMMY_ETAG)

        // Configuration files come back as exactly the strings set above.
        assertEquals("""{"general_settings":{}}""", getFile("remoteConfigurations").value)
        assertEquals("""[{"identifier":"default_theme"}]""", getFile("pluginConfigurations").value)
        assertEquals("{}", getFile("styles").value)
        // presetsMapping returns the placeholder cached above.
        assertEquals("{}", getFile("presetsMapping").value)
        val layout = getFile("layout").value as String
        assertEquals(true, layout.contains("\"id\": \"home\""))
        val cellStyles = getFile("cellStyles").value as String
        assertEquals(true, cellStyles.contains("default_cell"))
        assertEquals(true, (getFile("pipesEndpoints").value as String).contains("feeds"))
        // An unsupported type rejects with a message that names it.
        assertEquals("Requested type fonts is not supported or missing", getFile("fonts").error)

        // Offline: the cached layout answers, an uncached file rejects.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the bridge works from the cache only.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(layout, getFile("layout").value)
        // Removing the cell styles entry leaves that type with neither network nor cache.
        LoaderCache.default.remove(AppDataLoader.CACHE_KEY_CELL_STYLES)
        assertEquals(
            "No cached file found for ${AppDataLoader.CACHE_KEY_CELL_STYLES} and no internet connection",
            getFile("cellStyles").error
        )
    }

    @Test
    fun switchLayoutMovesTheLayoutIdOnlyWhenEveryFileLoads() {
        LocalStorage.set("default_layout_id", "layout")
        // Read without await, so the test relies on the promise settling during the call.
        assertEquals("layout", JsPromise().also { bridge.getDefaultLayoutId(it) }.value)

        // "home" has a super component: layout, cell styles and presets mapping all load.
        assertEquals(true, JsPromise().also { bridge.switchLayout("home", null, it) }.await().value)
        assertEquals("home", SessionStorage.get("active_layout_id"))
        // The current layout id follows the session's active_layout_id.
        assertEquals("home", JsPromise().also { bridge.getCurrentLayoutId(it) }.value)

        val failed = JsPromise().also { bridge.switchLayout("missing", null, it) }.await()
        // A layout whose files cannot load rejects with its id in the message and leaves no value.
        assertEquals("Failed to get switched layout files for layoutId missing", failed.error)
        assertNull(failed.value)
        // The failed switch leaves the active id at home.
        assertEquals("home", SessionStorage.get("active_layout_id"))
    }
}
