/*
 * Fetches the remote configuration and the plugin configuration through LoaderCache and exposes
 * the work as an RxJava Completable. initialize completes at once when offline; otherwise
 * initializeInBackground runs on an IO coroutine. That coroutine initializes the cache, then runs
 * the two loads and the delegate's onStart concurrently. Once all three finish, it persists app
 * data and passes the parsed remote configuration to the delegate. Failures are only logged, and
 * the Completable completes either way.
 */
package com.calletro.zapp.quickbrick.loader

import android.annotation.SuppressLint
import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.LocalizationHelper
import com.calletro.zapp.model.APAppMetaData
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

object DataLoader {

    /**
     * Both callbacks are invoked from the IO coroutine, not the main thread, and onStart runs
     * concurrently with the fetches rather than before them.
     */
    interface IDataLoaderDelegate {
        fun onStart()
        fun onRemoteConfigurationAvailable(json: JSONObject)
    }

    @JvmStatic
    val pluginsUrl: String
        get() = APAppMetaData.buildUrl("plugin_configurations", "plugin_configurations.json")

    @JvmStatic
    val remoteConfigurationUrl: String
        get() = APAppMetaData.buildUrl("remote_configurations", "remote_configurations.json")

    const val LAYOUT_ID_MOBILE_KEY = "layout_id"
    const val LAYOUT_ID_TABLET_KEY = "tablet_layout_id"

    const val GENERAL_SETTINGS_KEY = "general_settings"

    private fun initializeInBackground(
        context: Context,
        delegateIntf: IDataLoaderDelegate?,
        emitter: CompletableEmitter
    ) {
        // The emitter gets no cancellation hook, so disposing the Completable does not stop this
        // coroutine.
        GlobalScope.launch(Dispatchers.IO) {
            try {

                // The cache is initialized before the async blocks, so every fetch sees it ready.
                LoaderCache.default.initialize()

                coroutineScope {

                    // awaitAll keeps argument order, so results[0] is the remote configuration
                    // JSONObject; the other two results are Unit.
                    val results = awaitAll(
                        async { loadRemoteConfiguration() },
                        async { loadPluginConfiguration() },
                        async {
                            delegateIntf?.onStart()

                        }
                    )
                    // This is reached only if all three tasks succeed; if one throws,
                    // coroutineScope cancels the others and skips persisting and the callback.
                    AppData.persistAppData(context)

                    delegateIntf?.onRemoteConfigurationAvailable((results[0] as JSONObject))

                }
            } catch (e: Throwable) {
                APLogger.error("DataLoader", "DataLoader initialize error", e)
            }

            // Completion is signalled after the catch, so subscribers never receive onError.
            emitter.onComplete()
        }
    }

    /**
     * Loading Remote and Plugins configuration.
     *
     * @param context context to which data will be provided.
     * @param delegateIntf delegate notified when loading starts and when the remote configuration is available
     */
    @SuppressLint("CheckResult")
    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        delegateIntf: IDataLoaderDelegate? = null,
    ): Completable {

        // When offline, the delegate is never called.
        if (!APConnectivity.isConnected(context)) {
            return Completable.complete()
        }

        // Only the application context is kept, so the background work holds no short-lived
        // Context.
        val appContext = context.applicationContext
        return Completable.create { emitter ->
            DataLoader.initializeInBackground(appContext, delegateIntf, emitter)
        }
    }

    private fun applyDefaultThemeLocalization() =
        PluginManager.getInstance().getPlugin("default_theme")?.let { themePlugin ->
            AppData.setAppLocalization(LocalizationHelper.fromPlugin(themePlugin))

        }

    private fun loadPluginConfiguration() {
        val json = LoaderCache.default.fetch(pluginsUrl, pluginsUrl).value
        PluginManager.getInstance().setRemotePluginConfiguration(json)
        // Runs after the remote plugin configuration is set; if no default_theme plugin exists,
        // nothing happens.
        applyDefaultThemeLocalization()
    }

    private fun loadRemoteConfiguration(): JSONObject {
        val json = LoaderCache.default.fetch(remoteConfigurationUrl, remoteConfigurationUrl).value

        APLogger.getLogger().debug(
            "DataLoader",
            "remote_configurations data loaded",
            mapOf("url" to remoteConfigurationUrl, "json" to json)
        )
        AppData.setRemoteConfigurationJson(json)
        // An unparsable string throws here and ends the whole load in the catch above.
        return JSONObject(json)
            .also { applyAvailableLocalizations(it) }
    }

    /**
     * A missing localizations object throws JSONException; only its key names are stored.
     */
    private fun applyAvailableLocalizations(jsonObject: JSONObject) =
        jsonObject.getJSONObject("localizations")
            .keys().let { keys ->
                AppData.setAvailableLocalizations(keys.asSequence().toList())
            }
}
