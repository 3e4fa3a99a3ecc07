package com.calletro.app

import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.testing.Content
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.util.AppData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The app's start (also the README's start command): the launcher loads the configuration from the
 * content server, caches the default layout, then runs the hooks through to "Application ready".
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = Content.serve()

    @After
    fun stop() {
        server?.stop()
    }

    @Test
    fun startLoadsDataAndRunsTheHooks() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Content.idleUntil { ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Application ready" } }

        assertNotNull(AppData.getRemoteConfigurationJson())
        assertNotNull(PluginManager.getInstance().getPlugin("default_theme"))
        assertEquals("home", SessionStorage.get("rivers_configuration_id"))
        val cache = LoaderCache.default
        assertEquals("home", org.json.JSONObject(cache.getCached(AppDataLoader.CACHE_KEY_LAYOUT)!!.value).getString("id"))
        assertNotNull(cache.getCached(AppDataLoader.CACHE_KEY_CELL_STYLES))
        assertEquals("{ \"hero\": \"default_cell\" }\n", cache.getCached(AppDataLoader.CACHE_KEY_PRESETS_MAPPING)!!.value)
        assertNotNull(cache.getCached(AppDataLoader.CACHE_KEY_ENDPOINTS))
    }
}
