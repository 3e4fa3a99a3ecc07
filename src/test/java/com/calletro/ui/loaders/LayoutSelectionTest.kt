/*
 * Tests how the app picks its layout and builds the URLs of its layout, cell styles and pipes
 * endpoint JSON, for phones and for tablets chosen with the sw600dp qualifier. selectDefaultLayout
 * reads general_settings from a remote configuration and records the chosen id in LocalStorage or
 * SessionStorage. The last test runs LayoutLoader against the sample content server and inspects
 * what ends up in LoaderCache.
 */
package com.calletro.ui.loaders

import com.calletro.loader.LoaderCache
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.testing.Content
import com.calletro.ui.loaders.utility.CellStylesJsonUrl
import com.calletro.ui.loaders.utility.JsonResourceUrlBuilder
import com.calletro.ui.loaders.utility.LayoutJsonUrl
import com.calletro.ui.loaders.utility.PipesEndpointJsonUrl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LayoutSelectionTest {
    /**
     * The builder is expected to put this base in front of every resource path in these tests.
     */
    private val base = "http://localhost:8088"
    /**
     * The phone and tablet layout ids differ, so each test can tell which one was chosen.
     */
    private val settings = JSONObject("""{"layout_id":"home","tablet_layout_id":"big","tablet_presets_mapping_json_url":"x"}""")
    private val remoteConfig = JSONObject().put("general_settings", settings)

    /**
     * The tablet test sets this property, and clearing it after each test keeps it from reaching
     * the others. let discards the old value so that the method returns Unit.
     */
    @After
    fun clear() = System.clearProperty("calletro.tablet_cell_styles_url").let { }

    @Test
    fun urlsOfLayoutCellStylesAndPipes() {
        val builder = JsonResourceUrlBuilder()
        // A given id goes into the file name, and without one the builder falls back to
        // layout.json; cell styles default to the home folder.
        assertEquals("$base/layouts/abc.json", builder.getUrl(LayoutJsonUrl("abc")))
        assertEquals("$base/layouts/layout.json", builder.getUrl(LayoutJsonUrl()))
        assertEquals("$base/layouts/home/cell_styles.json", builder.getUrl(CellStylesJsonUrl()))
        assertEquals("$base/pipes_endpoints/endpoints.json", builder.getUrl(PipesEndpointJsonUrl()))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletTakesItsDefaultsFromTabletCellStylesUrl() {
        System.setProperty("calletro.tablet_cell_styles_url", "https://cdn/layouts/big/cell_styles.json")
        val builder = JsonResourceUrlBuilder()
        // On a tablet an empty id gives tablet_layout.json instead of layout.json.
        assertEquals("$base/layouts/tablet_layout.json", builder.getUrl(LayoutJsonUrl("")))
        // The cell styles folder, here big, comes from the tablet_cell_styles_url property, while
        // the host stays the base URL.
        assertEquals("$base/layouts/big/cell_styles.json", builder.getUrl(CellStylesJsonUrl()))

        // With the tablet qualifier, tablet_layout_id wins over layout_id, and the presets URL
        // being present sets hasPresetsMapping.
        val selected = AppDataLoader.selectDefaultLayout(remoteConfig)!!
        assertEquals(AppDataLoader.SelectedLayout("big", isTablet = true, hasPresetsMapping = true), selected)
        assertEquals("big", LocalStorage.get("default_layout_id"))
    }

    @Test
    fun phoneTakesTheMobileLayoutAndNoneWithoutSettings() {
        // On a phone layout_id home is chosen, and presets mapping counts as absent even though
        // the settings carry the tablet presets URL.
        assertEquals(AppDataLoader.SelectedLayout("home", false, false), AppDataLoader.selectDefaultLayout(remoteConfig))
        // The phone path records its choice in the session as rivers_configuration_id.
        assertEquals("home", SessionStorage.get("rivers_configuration_id"))
        // Neither a JSON null layout_id nor a missing general_settings selects anything.
        assertNull(AppDataLoader.selectDefaultLayout(JSONObject().put("general_settings", JSONObject().put("layout_id", JSONObject.NULL))))
        assertNull(AppDataLoader.selectDefaultLayout(JSONObject()))
    }

    @Test
    fun backCompatLayoutAndThePresetsMappingPlaceholder() {
        // serve() returns null when the run supplies its own content URL, so the finally block
        // stops and clears only what this test started.
        val server = Content.serve()
        try {
            // No layout id: the back-compat layout.json is cached with its id's cell styles.
            AppDataLoader.LayoutLoader().onRemoteConfigurationAvailable(JSONObject().put("general_settings", JSONObject()))
            assertEquals("home", LocalStorage.get("default_layout_id"))
            // The cached presets mapping is the sample file's body, including its trailing
            // newline.
            assertEquals("{ \"hero\": \"default_cell\" }\n", LoaderCache.default.getCached(AppDataLoader.CACHE_KEY_PRESETS_MAPPING)!!.value)

            // A layout without presets mapping caches the "{}" placeholder with the dummy etag.
            AppDataLoader.LayoutLoader().onRemoteConfigurationAvailable(JSONObject().put("general_settings", JSONObject().put("layout_id", "home")))
            val placeholder = LoaderCache.default.getCached(AppDataLoader.CACHE_KEY_PRESETS_MAPPING)!!
            // The value and the etag are compared as one pair.
            assertEquals("{}" to AppDataLoader.DUMMY_ETAG, placeholder.value to placeholder.etag)
            assertEquals("home", JSONObject(LoaderCache.default.getCached(AppDataLoader.CACHE_KEY_LAYOUT)!!.value).getString("id"))
        } finally {
            server?.stop()
            if (server != null) System.clearProperty("calletro.content_base_url")
        }
    }
}
