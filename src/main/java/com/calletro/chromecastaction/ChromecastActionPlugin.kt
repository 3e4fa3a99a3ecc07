/*
 * Plugin that keeps its configuration map and exposes the Chromecast app id for the cast options
 * provider. Setting the plugin model stores the configuration and registers activity lifecycle
 * callbacks on the application, so media route discovery is requested on each resume and dropped
 * on each pause. The startup hook begins creating the shared CastContext on an IO coroutine and
 * reports the hook finished at once, without waiting for it.
 */
package com.calletro.chromecastaction

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.plugin_manager.hook.HookListener
import com.calletro.util.APLogger
import com.calletro.util.AppContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import com.google.android.gms.cast.framework.CastContext

class ChromecastActionPlugin
    : GenericPluginI, ApplicationLoaderHookUpI
{
    // Empty callback, registered only to request route discovery while an activity is resumed
    private val scanCallback = object : MediaRouter.Callback() {}

    // Limits discovery to routes that support remote playback.
    private val selector = MediaRouteSelector.Builder()
        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
        .build()

    // Replaced whole in setPluginModel, and only when the plugin has a configuration. Until then
    // every lookup here returns null.
    private var pluginConfiguration: Map<String, String> = emptyMap()

    private fun registerLifecycleCallbacks() {
        // AppContext must hold the Application instance, or this cast throws ClassCastException.
        val context = AppContext.get()
        (context as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                getMediaRouter()?.removeCallback(scanCallback)
            }

            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                // NO-OP
            }

            override fun onActivityStarted(activity: Activity) {
                // NO-OP
            }

            override fun onActivityStopped(activity: Activity) {
                // NO-OP
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
                // NO-OP
            }

            override fun onActivityDestroyed(activity: Activity) {
                // NO-OP
            }

            override fun onActivityResumed(activity: Activity) {
                getMediaRouter()?.addCallback(
                    selector, scanCallback,
                    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
                )
            }


        })
    }

    // An empty string is passed through unchanged here; CalletroCastOptionsProvider then uses its
    // default id instead.
    fun getChromecastAppId(): String? = pluginConfiguration[CHROMECAST_APP_ID]

    // The params are ignored, because the configuration arrives only through setPluginModel.
    override fun setPluginConfigurationParams(params: MutableMap<Any?, Any?>?) {
    }

    override fun executeOnStartup(context: Context?, listener: HookListener?) {
        preinitChromecastSdk()
        // Called before CastContext creation finishes, so startup does not block on the Cast SDK.
        listener?.onHookFinished()
    }

    private fun getMediaRouter(): MediaRouter? = MediaRouter.getInstance(AppContext.get())

    override fun executeOnApplicationReady(context: Context?, listener: HookListener?) {
        listener?.onHookFinished()
    }

    companion object {
        const val CHROMECAST_APP_ID = "chromecast_app_id"
        const val TAG = "CmpPlugin"
        const val SELF_ID: String = "quick-brick-chromecast-action"

        /**
         * Returns the instance the plugin manager registered under SELF_ID, or logs and returns
         * null if it is not initiated yet. If that registered instance is another type, the cast
         * throws.
         */
        fun getInstance(): ChromecastActionPlugin? {
            val plugin: PluginManager.InitiatedPlugin? = PluginManager.getInstance().getInitiatedPlugin(SELF_ID)
            if (plugin == null) {
                APLogger.error(TAG,"ChromeCastPlugin getInstance called before plugin is initialized")
                return null
            } else {
                return plugin.instance as ChromecastActionPlugin
            }
        }
    }

    override fun setPluginModel(plugin: Plugin) {
        // A mismatched identifier is only logged; its configuration is still applied and the
        // callbacks are still registered.
        if (SELF_ID != plugin.identifier) {
            APLogger.error(TAG, "ChromecastActionPlugin plugin id does not match: $SELF_ID expected, got ${plugin.identifier}")
        }
        plugin.configuration?.let { pluginConfiguration = it }
        registerLifecycleCallbacks()
    }

    private fun preinitChromecastSdk() {
        // Launched in GlobalScope, so this job is tied to no lifecycle and is never cancelled
        // here.
        GlobalScope.launch(Dispatchers.IO) {
            CastContext.getSharedInstance(AppContext.get())
        }
    }
}
