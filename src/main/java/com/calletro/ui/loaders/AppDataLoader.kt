package com.calletro.ui.loaders

import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.util.exception.APException
import com.calletro.zapp.model.APAppMetaData
import com.calletro.zapp.quickbrick.loader.DataLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

object AppDataLoader {
    private const val TAG = "AppDataLoader"

    /**
     * Picks the default layout from the remote config, then caches its layout file, cell styles
     * and presets mapping concurrently inside one coroutineScope. If no layout id can be chosen,
     * it falls back to loadBackCompatFlow. Any exception from selection or from the fetches is
     * caught and logged here, so callers never see a failure.
     */
    internal suspend fun cacheDefaultLayout(remoteConfig: JSONObject, loader: LayoutLoader) {
        try {
            coroutineScope {
                val defaultLayoutData = selectDefaultLayout(remoteConfig)
                val defaultLayoutId = defaultLayoutData?.id

                if (defaultLayoutData == null || defaultLayoutId.isNullOrEmpty()) {
                    APLogger.warn(TAG, "Default layout id is missing, caching back compat file")
                    // The back-compat flow gets this scope so that its async children are awaited
                    // before coroutineScope returns.
                    loader.loadBackCompatFlow(this)
                } else {

                    // If one of the three jobs throws, awaitAll fails and the scope cancels the
                    // others. The exception then reaches the outer catch.
                    awaitAll(
                        async {
                            cacheDefaultLayoutFile(defaultLayoutId)
                        },
                        async {
                            cacheDefaultLayoutCellStyles(defaultLayoutId)
                        },
                        async {
                            if (defaultLayoutData.hasPresetsMapping) {
                                loadPresetsMappingJson(defaultLayoutId)
                            } else {
                                APLogger.debug(TAG, "Preset mapping not present")
                                // When general_settings declares no presets mapping URL, an empty
                                // JSON object is cached under the presets key with DUMMY_ETAG in
                                // place of a fetched file.
                                LoaderCache.default.cache(
                                    CACHE_KEY_PRESETS_MAPPING,
                                    "{}",
                                    DUMMY_ETAG
                                )
                                // Null matches what loadPresetsMappingJson returns when there is
                                // no mapping.
                                null
                            }
                        }
                    )

                    APLogger.debug(TAG, "Cached default layout $defaultLayoutId")
                }
            }
        } catch (exception: Exception) {
            APLogger.error(TAG, "AppDataLoader cache error", exception)
        }
    }

    /**
     * These cache keys are fixed strings, not keyed by layout id, so any chosen layout is stored
     * under the same names.
     */
    const val CACHE_KEY_CELL_STYLES = "default_layout_id_cell_style"
    const val CACHE_KEY_LAYOUT = "default_layout_id_layout"
    const val CACHE_KEY_PRESETS_MAPPING = "default_layout_id_presets_mapping"
    const val CACHE_KEY_ENDPOINTS = "endpoints"

    /**
     * Only the presence of these general_settings keys is checked, never their values, to set
     * hasPresetsMapping for tablet or mobile.
     */
    private const val LAYOUT_PRESET_MAPPING_MOBILE_URL_KEY = "presets_mapping_json_url"
    private const val LAYOUT_PRESET_MAPPING_TABLET_URL_KEY = "tablet_presets_mapping_json_url"

    /**
     * File names, without .json, that getLayoutJsonUrl uses when no layout id is given.
     */
    private const val DEFAULT_MOBILE_LAYOUT = "layout"
    private const val DEFAULT_TABLET_LAYOUT = "tablet_layout"

    /**
     * Etag attached to the locally made "{}" presets entries, which were not fetched from a
     * server.
     */
    const val DUMMY_ETAG = "dummy"

    /**
     * Registers a new LayoutLoader as DataLoader's delegate; the callbacks below are its hooks.
     */
    @JvmStatic
    fun initialize(context: Context) = DataLoader.initialize(context, LayoutLoader())

    class LayoutLoader : DataLoader.IDataLoaderDelegate {
        override fun onStart() {
            // An endpoints fetch failure is only logged, so onStart never throws.
            try {
                loadPipesEndpointJson()
            } catch (exception: Exception) {
                APLogger.error(TAG, "Failed to cache endpoints json", exception)
            }
        }

        override fun onRemoteConfigurationAvailable(remoteConfig: JSONObject) {
            // runBlocking blocks the calling thread until all default-layout caching has finished
            // or failed.
            runBlocking { cacheDefaultLayout(remoteConfig, this@LayoutLoader) }
        }

        // Fallback path. It loads the default layout file, reads its id and stores it as
        // default_layout_id. It then fetches cell styles and, only if some screen uses the "super"
        // layout, the presets mapping, both concurrently in the given scope. A layout without an
        // "id" makes getString throw, and cacheDefaultLayout catches that.
        internal suspend fun loadBackCompatFlow(scope: CoroutineScope) {
            val rawLayout = loadLayoutJson()

            val layout = JSONObject(rawLayout)

            val defaultLayoutId = layout.getString("id")

            LocalStorage.set("default_layout_id", defaultLayoutId)
            SessionStorage.set("default_layout_id", defaultLayoutId)

            awaitAll(scope.async {
                loadCellStylesJson(defaultLayoutId)
            }, scope.async {
                if (!hasSuperComponent(layout)) {
                    APLogger.debug(TAG, "No super component, skipping presets mapping caching")
                    LoaderCache.default.cache(CACHE_KEY_PRESETS_MAPPING, "{}", DUMMY_ETAG)
                } else {
                    APLogger.debug(TAG, "Caching presets mapping for super component")
                    loadPresetsMappingJson(defaultLayoutId)
                }
            })

            APLogger.debug(TAG, "Cached back compat layout $defaultLayoutId")
        }
    }

    /**
     * Result of selectDefaultLayout, telling the caller which id to fetch and whether a presets
     * mapping URL is configured.
     */
    data class SelectedLayout(
        val id: String,
        val isTablet: Boolean,
        val hasPresetsMapping: Boolean
    )

    private fun cacheDefaultLayoutFile(id: String) = loadLayoutJson(id)

    private fun cacheDefaultLayoutCellStyles(id: String) = loadCellStylesJson(id)

    /**
     * With a null or empty id, the URL points at a default file (tablet_layout or layout). Either
     * result is cached under CACHE_KEY_LAYOUT.
     */
    fun loadLayoutJson(layoutId: String? = null): String {
        val layoutUrl = getLayoutJsonUrl(layoutId)
        return LoaderCache.default.fetch(layoutUrl, CACHE_KEY_LAYOUT).value
    }

    private fun loadPipesEndpointJson(): String {
        val endpointsUrl = APAppMetaData.buildPipesEndpointUrl("endpoints.json")
        return LoaderCache.default.fetch(endpointsUrl, CACHE_KEY_ENDPOINTS).value
    }

    /**
     * Returns tablet_layout only on tablets whose app data has a non-empty tablet_cell_styles_url.
     * Otherwise it returns null, so the caller falls back to layout.
     */
    private fun resolveTabletLayout(): String? {
        if (!OSUtil.isTablet()) {
            return null
        }
        if (AppData.getProperty("tablet_cell_styles_url", "").isNotEmpty()) {
            return DEFAULT_TABLET_LAYOUT
        } else {
            return null
        }
    }

    /**
     * The tablet id wins only on non-TV tablets that have a usable tablet id; otherwise the mobile
     * id is used. The chosen id is also written to LocalStorage and SessionStorage as a side
     * effect. Example: on a tablet with tablet id "" and mobile id "abc", it returns
     * SelectedLayout("abc", false, whether the mobile presets key exists).
     */
    fun selectDefaultLayout(remoteConfig: JSONObject): SelectedLayout? {
        val generalSettings = remoteConfig.optJSONObject(DataLoader.GENERAL_SETTINGS_KEY) ?: run {
            APLogger.error(
                TAG,
                "general_settings key is not found in  the remote configuration, please update project in Zapp"
            )
            return null
        }

        if (!OSUtil.isTv() && OSUtil.isTablet()) {
            val tabletLayoutId = generalSettings.optString(DataLoader.LAYOUT_ID_TABLET_KEY)
            // Both an empty string and the literal text "null" count as a missing id.
            if (!tabletLayoutId.isNullOrEmpty() && tabletLayoutId != "null") {
                APLogger.debug(TAG, "Using tablet layout $tabletLayoutId")
                LocalStorage.set("default_layout_id", tabletLayoutId)
                SessionStorage.set("rivers_configuration_id", tabletLayoutId)

                return SelectedLayout(
                    id = tabletLayoutId,
                    isTablet = true,
                    hasPresetsMapping = generalSettings.has(LAYOUT_PRESET_MAPPING_TABLET_URL_KEY)
                )
            }
        }

        val mobileLayoutId = generalSettings.optString(DataLoader.LAYOUT_ID_MOBILE_KEY)
        if (!mobileLayoutId.isNullOrEmpty() && mobileLayoutId != "null") {
            APLogger.debug(TAG, "Using mobile layout $mobileLayoutId")
            LocalStorage.set("default_layout_id", mobileLayoutId)
            SessionStorage.set("rivers_configuration_id", mobileLayoutId)

            return SelectedLayout(
                id = mobileLayoutId,
                isTablet = false,
                hasPresetsMapping = generalSettings.has(LAYOUT_PRESET_MAPPING_MOBILE_URL_KEY)
            )
        }

        // Reached when neither id is usable, including when both are absent. Null sends
        // cacheDefaultLayout to the back-compat flow.
        APLogger.error(
            TAG,
            "Layout id is not found in the remote configuration, please update project in Zapp"
        )
        return null
    }

    /**
     * Example: getLayoutJsonUrl("abc") builds the layouts URL for abc.json. On a phone,
     * getLayoutJsonUrl(null) gives layout.json.
     */
    fun getLayoutJsonUrl(layoutId: String?): String {
        val layoutToUse = if (layoutId.isNullOrEmpty()) {
            resolveTabletLayout() ?: DEFAULT_MOBILE_LAYOUT
        } else {
            layoutId
        }

        return APAppMetaData.buildUrl("layouts", "$layoutToUse.json")
    }

    /**
     * Throws JSONException if "screens" is missing, or if a screen without a string "layout" is
     * reached before a match.
     */
    fun hasSuperComponent(layout: JSONObject): Boolean {
        return layout.getJSONArray("screens").any { screen ->
            screen.getString("layout") == "super"
        }
    }

    /**
     * Stops at the first match. getJSONObject throws if an element is not an object.
     */
    private fun JSONArray.any(predicate: (JSONObject) -> Boolean): Boolean {
        for (i in 0 until length()) {
            if (predicate(this.getJSONObject(i))) return true
        }
        return false
    }

    fun loadCellStylesJson(id: String): String {
        val cellStylesUrl = APAppMetaData.buildCellStylesUrl(id)
        return LoaderCache.default.fetch(cellStylesUrl, CACHE_KEY_CELL_STYLES).value
    }

    /**
     * Returns null instead of throwing, so a missing mapping does not fail the concurrent caching
     * jobs.
     */
    fun loadPresetsMappingJson(id: String): String? {
        val presetsUrl = APAppMetaData.buildPresetsMappingUrl(id)
        var errorMessage = "Presets mapping file failed to load, skipping"
        try {
            val presetsMapping =
                LoaderCache.default.fetch(presetsUrl, CACHE_KEY_PRESETS_MAPPING).value
            APLogger.debug(TAG, "Presets mapping loaded")
            return presetsMapping
        } catch (e: APException.APConnectionException) {
            // A connection exception is reported as a missing file. Any other exception keeps the
            // generic message.
            errorMessage = "Presets mapping file not found, skipping"
        } catch (e: Exception) {
        }
        APLogger.debug(TAG, errorMessage)
        return null
    }
}
