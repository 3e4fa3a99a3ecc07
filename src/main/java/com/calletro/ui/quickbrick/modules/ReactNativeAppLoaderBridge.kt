/*
 * Gives React Native code access to app data files and lets it switch the active layout. getFile
 * turns a string key into a RequestedFileType and answers some types from memory. The rest go to
 * fetchByType, which picks a URL and cache key and hands them to fetchFile. fetchFile reads
 * LoaderCache when offline, and otherwise fetches on an IO coroutine and settles the promise from
 * there. switchLayout loads the new layout's files in parallel and writes the layout id to
 * SessionStorage only if every load succeeds; getActiveLayoutId reads that id to build later
 * layout, cell style and presets URLs.
 */
package com.calletro.ui.quickbrick.modules

import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.zapp.model.APAppMetaData
import com.calletro.zapp.quickbrick.loader.DataLoader
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ReactNativeAppLoaderBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    companion object {
        /**
         * Module name returned by getName, under which JavaScript finds this bridge.
         */
        private const val NAME = "AppLoaderBridge"
        private const val TAG = "AppLoaderBridge"
        /**
         * These keys are the exact strings JavaScript passes as the type argument of getFile.
         */
        const val KEY_LAYOUT_TYPE = "layout"
        const val KEY_CELL_STYLES_TYPE = "cellStyles"
        const val KEY_PRESETS_MAPPING_TYPE = "presetsMapping"
        const val KEY_PLUGIN_CONFIGURATIONS_TYPE = "pluginConfigurations"
        const val KEY_REMOTE_CONFIGURATION_TYPE = "remoteConfigurations"
        const val KEY_PIPES_ENDPOINT_TYPE = "pipesEndpoints"
        const val KEY_STYLES_TYPE = "styles"
    }

    enum class RequestedFileType(val key: String) {
        Layout(KEY_LAYOUT_TYPE),
        CellStyles(KEY_CELL_STYLES_TYPE),
        PresetsMapping(KEY_PRESETS_MAPPING_TYPE),
        PluginConfigurations(KEY_PLUGIN_CONFIGURATIONS_TYPE),
        RemoteConfiguration(KEY_REMOTE_CONFIGURATION_TYPE),
        PipesEndpoint(KEY_PIPES_ENDPOINT_TYPE),
        Styles(KEY_STYLES_TYPE);

        companion object {
            /**
             * Linear, case-sensitive match on key, so "layout" gives Layout while "Layout" or an
             * unknown key gives null, which getFile rejects.
             */
            fun fromKeyToType(key: String): RequestedFileType? {
                return values().firstOrNull { it.key == key }
            }
        }
    }

    /**
     * Fetches the requested file from remote, falling back to the cache when offline
     *
     * @param type requested file type; types that are only loaded on launch are rejected
     * @param promise resolved with the file content, or rejected if it cannot be obtained
     */
    private fun fetchByType(type: RequestedFileType, promise: Promise) {
        // Each branch that does not return assigns url exactly once. cacheKey stays null for
        // RemoteConfiguration and PipesEndpoint, so those files are cached under their URL.
        val url: String
        var cacheKey: String? = null

        when (type) {
            RequestedFileType.RemoteConfiguration -> url = DataLoader.remoteConfigurationUrl
            RequestedFileType.Layout -> {
                // The id may be null when no layout id is found anywhere; it is passed on
                // unchanged.
                val layoutId = getActiveLayoutId()
                url = AppDataLoader.getLayoutJsonUrl(layoutId)
                cacheKey = AppDataLoader.CACHE_KEY_LAYOUT
            }
            RequestedFileType.CellStyles -> {
                val layoutId = getActiveLayoutId()
                url = APAppMetaData.buildCellStylesUrl(layoutId)
                cacheKey = AppDataLoader.CACHE_KEY_CELL_STYLES
            }
            RequestedFileType.PresetsMapping -> {
                cacheKey = AppDataLoader.CACHE_KEY_PRESETS_MAPPING

                val cached = LoaderCache.default.getCached(cacheKey)
                // A cached entry marked with DUMMY_ETAG is resolved at once, before any
                // connectivity check or network call, even when online.
                if (cached != null && cached.etag == AppDataLoader.DUMMY_ETAG) {
                    APLogger.debug(TAG, "Dummy preset mapping found, layout does not have one, returning empty value")

                    return promise.resolve(cached.value)
                }

                url = APAppMetaData.buildPresetsMappingUrl(getActiveLayoutId())
            }
            RequestedFileType.PipesEndpoint -> {
                val filename = "endpoints.json"

                url = APAppMetaData.buildPipesEndpointUrl(filename)
            }
            else -> {
                // getFile serves PluginConfigurations and Styles itself, so only those enum values
                // can reach this branch.
                val errorMessage = "requested type $type should not be fetched after launch"

                APLogger.error(TAG, errorMessage)

                return promise.reject(TAG, errorMessage)
            }
        }

        // Example: PipesEndpoint has no cacheKey, so its built URL doubles as the cache key used
        // when offline.
        fetchFile(url, promise, cacheKey ?: url)
    }

    /**
     * Fetches file from remote (if internet connection available), otherwise returns the cached entry
     */
    private fun fetchFile(url: String, promise: Promise, key: String) {
        // The offline path settles the promise synchronously on the calling thread and never
        // touches the network.
        if (!APConnectivity.isConnected(reactApplicationContext)) {
            val cached = LoaderCache.default.getCached(key)
            if (cached == null) {
                APLogger.error(TAG, "No cached file found for $key and no internet connection")
                promise.reject(TAG, "No cached file found for $key and no internet connection")
            } else {
                APLogger.debug(TAG, "Returning cached file for $key")
                promise.resolve(cached.value)
            }

            return
        }

        // The React method returns at once; the promise is settled later from an IO thread.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Exceptions thrown by LoaderCache.fetch escape coroutineScope and are turned into
                // a rejection by the catch below.
                coroutineScope {
                    val loaderResult = LoaderCache.default.fetch(url, key)

                    // An empty body counts as failure even if the fetch itself did not throw.
                    if (loaderResult.value.isEmpty()) {
                        val errorMessage = "not possible to get requested file for url $url"

                        APLogger.error(TAG, errorMessage)
                        promise.reject(TAG, errorMessage)
                    } else {
                        promise.resolve(loaderResult.value)
                    }
                }
            } catch (ex: Exception) {
                val errorMessage = "Failed to get requested file for url $url"
                APLogger.error(TAG, errorMessage, ex)
                promise.reject(TAG, errorMessage, ex)
            }
        }
    }

    /**
     * Fetches layout and cell styles json based on layoutId
     *
     * If layout has a super component, will load layout presets mapping
     *
     * On success, updates the SessionStorage layout ids,
     * use getActiveLayoutId and getCurrentLayoutIdFromStorage to retrieve active layout id
     *
     * @see AppDataLoader
     * @see SessionStorage
     */
    private fun fetchNewLayoutFiles(layoutId: String, promise: Promise) {
        APLogger.info(TAG, "Layout switch requested: $layoutId")

        GlobalScope.launch(Dispatchers.IO) {
            // Starts true and is only ever set to false by the two async blocks, so any single
            // failed load makes the switch fail.
            var isAllSucceed = true

            try {
                coroutineScope {
                    // Inside this block the presets mapping is loaded only after the layout has
                    // loaded and been parsed; the cell styles load runs alongside it.
                    val layout = async {
                        val layoutJsonString = AppDataLoader.loadLayoutJson(layoutId)

                        if (layoutJsonString.isNotEmpty()) {
                            // Malformed layout JSON throws here; the error cancels the sibling
                            // job, leaves coroutineScope and ends in the catch as a rejection.
                            val layoutObject = JSONObject(layoutJsonString)

                            if (AppDataLoader.hasSuperComponent(layoutObject)) {
                                APLogger.debug(TAG, "Layout has super component, loading presets mapping")

                                val presetsMappingJson = AppDataLoader.loadPresetsMappingJson(layoutId)
                                if (presetsMappingJson.isNullOrEmpty()) {
                                    val errorMessage = "Failed to load switched presets_mapping.json"

                                    APLogger.error(TAG, errorMessage)

                                    isAllSucceed = false
                                }
                            }
                        } else {
                            val errorMessage = "Failed to load switched layout.json"

                            APLogger.error(TAG, errorMessage)

                            isAllSucceed = false
                        }
                    }
                    val cellStyles = async {
                        val cellStylesJsonString = AppDataLoader.loadCellStylesJson(layoutId)
                        if (cellStylesJsonString.isEmpty()) {
                            val errorMessage = "Failed to load switched cell_styles.json"

                            APLogger.error(TAG, errorMessage)

                            isAllSucceed = false
                        }
                    }

                    // Waits for both loads. If either throws, the other is cancelled and the
                    // exception is rethrown.
                    awaitAll(layout, cellStyles)
                }

                // Session ids change only after full success, so a partial failure leaves the
                // previous layout active for getActiveLayoutId.
                if (isAllSucceed) {
                    SessionStorage.set("rivers_configuration_id", layoutId)
                    // active_layout_id is the key getCurrentLayoutIdFromStorage reads.
                    // rivers_configuration_id is written with the same value.
                    SessionStorage.set("active_layout_id", layoutId)

                    APLogger.info(TAG, "Switched layout to $layoutId")

                    promise.resolve(true)
                } else {
                    promise.reject(TAG, "Failed to get switched layout files for layoutId $layoutId")
                }
            } catch (ex: Exception) {
                val errorMessage = "Failed to get switched layout files for layoutId $layoutId"

                APLogger.error(TAG, errorMessage, ex)

                promise.reject(TAG, errorMessage, ex)
            }
        }
    }

    /**
     * Lookup order is session id, then default id from local storage, then the app property. An
     * empty default id is not null, so it is returned as is and the app property is not reached.
     * When both stored ids are missing, the default is looked up, and its error logged, once
     * inside getCurrentLayoutIdFromStorage and once here.
     */
    private fun getActiveLayoutId(): String? = getCurrentLayoutIdFromStorage()
        ?: getDefaultLayoutIdFromStorage()
        ?: AppData.getProperty("riversConfigurationId")

    /**
     * @return previously switched layout id, or the default layout id if none was switched
     *
     * use getActiveLayoutId to retrieve active layout id
     */
    private fun getCurrentLayoutIdFromStorage(): String? = SessionStorage.get("active_layout_id")
        ?: getDefaultLayoutIdFromStorage()


    /**
     * @return default layout id from local storage, logs an error when it is missing or empty
     */
    private fun getDefaultLayoutIdFromStorage(): String? = LocalStorage.get("default_layout_id").also {
        // The value is returned unchanged whether or not it is missing; this check only logs.
        if (it.isNullOrEmpty()) {
            APLogger.error(TAG, "default_layout_id key is not in local storage, please update app in Zapp")
        }
    }

    override fun getName(): String {
        return NAME
    }

    /**
     * @return layout id
     *
     * This method will return new layout id after switched layout
     *
     * @see switchLayout
     * @see getActiveLayoutId
     */
    @ReactMethod
    fun getCurrentLayoutId(promise: Promise) {
        // Resolves with null when neither a switched nor a default layout id is stored.
        promise.resolve(getCurrentLayoutIdFromStorage())
    }

    /**
     * @return default layout id
     *
     * @see switchLayout
     * @see getActiveLayoutId
     */
    @ReactMethod
    fun getDefaultLayoutId(promise: Promise) {
        // May resolve with null or an empty string, in which case the error above is logged.
        promise.resolve(getDefaultLayoutIdFromStorage())
    }

    @ReactMethod
    fun getFile(type: String, params: ReadableMap? = null, promise: Promise) {
        val requestedFileType = RequestedFileType.fromKeyToType(type)

        // Unknown or mismatched keys are rejected here, before any file work starts.
        if (requestedFileType == null) {
            val errorMessage = "Requested type $type is not supported or missing"
            APLogger.error(TAG, errorMessage)
            promise.reject(TAG, errorMessage)

            return
        }

        when (requestedFileType) {
            // resolved from the plugin manager
            RequestedFileType.PluginConfigurations -> {
                // Resolved straight from the plugin manager, with no network or cache access.
                promise.resolve(PluginManager.getInstance().configurationsJson)
            }
            // uses the configuration loaded on launch, fetched only when missing
            RequestedFileType.RemoteConfiguration -> {
                val remoteConfigurationJson = AppData.getRemoteConfigurationJson()
                // A null or empty in-memory configuration falls through to fetchByType, which
                // fetches from DataLoader.remoteConfigurationUrl.
                if (!remoteConfigurationJson.isNullOrEmpty()) {
                    promise.resolve(remoteConfigurationJson)
                } else {
                    fetchByType(requestedFileType, promise)
                }
            }
            // deprecated, resolves empty JSON
            RequestedFileType.Styles -> {
                APLogger.error(TAG, "Requested type $type is deprecated, returning empty data")

                // Resolves with the string "{}", not a parsed object.
                promise.resolve("{}")
            }
            else -> {
                // Layout, CellStyles, PresetsMapping and PipesEndpoint take this path.
                fetchByType(requestedFileType, promise)
            }
        }
    }

    /**
     * @param layoutId new layout id
     *
     * @see getCurrentLayoutId
     * @see getActiveLayoutId
     */
    @ReactMethod
    fun switchLayout(layoutId: String, params: ReadableMap? = null, promise: Promise) {
        // The promise resolves with true once all files for the layout have loaded and the session
        // ids are updated.
        fetchNewLayoutFiles(layoutId, promise)
    }
}
