package com.calletro.ui.loaders

import com.calletro.loader.LoaderCache
import com.calletro.util.APLogger

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

object AppDataLoader {

    private const val TAG = "AppDataLoader"

    private const val DEFAULT_LAYOUT_PRESETS_MAPPING_KEY = "default_layout_id_presets_mapping"

    // True when any of the screen's ui components is a quick brick super component
    private val hasSuperComponent: (JSONObject) -> Boolean = { screen ->
        val uiComponents = screen.getJSONArray("ui_components")
        uiComponents.any { it.optString("component_type") == "quick-brick-super-component" }
    }

    internal suspend fun cacheDefaultLayout(remoteConfig: JSONObject, loader: LayoutLoader) {
        try {
            // coroutineScope returns only after every child finishes; one failing child cancels
            // the others and rethrows here, to be caught below.
            coroutineScope {
                val defaultLayoutData = remoteConfig.selectDefaultLayout()
                val defaultLayoutId = defaultLayoutData?.id

                // A missing default layout or an empty id falls back to the back compat flow.
                if (defaultLayoutData == null || defaultLayoutId.isNullOrEmpty()) {
                    APLogger.warn(TAG, "Default layout id is missing, caching back compat file")
                    loader.loadBackCompatFlow(this)
                } else {

                    awaitAll(
                        async {
                            cacheDefaultLayoutFile(defaultLayoutId)
                        },
                        async {
                            cacheDefaultLayoutScreens(defaultLayoutId)
                        },
                        async {
                            if (defaultLayoutData.hasPresetsMapping) {
                                loadPresetsMappingJson(defaultLayoutId)
                            } else {
                                APLogger.debug(TAG, "Preset mapping not present")
                                // The mapping key still gets a value, an empty JSON object, when
                                // the layout has no presets mapping.
                                LoaderCache.default.cache(
                                    DEFAULT_LAYOUT_PRESETS_MAPPING_KEY,
                                    "{}",
                                    "dummy"
                                )
                                null
                            }
                        }
                    )

                    APLogger.debug(TAG, "Cached default layout $defaultLayoutId")
                }
            }
        } catch (exception: Exception) {
            // Failures are logged and never rethrown to the caller.
            APLogger.error(TAG, "AppDataLoader cache error", exception)
        }
    }
}
