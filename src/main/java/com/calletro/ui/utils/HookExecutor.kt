/*
 * Runs plugin hooks one at a time on an activity's UI thread, then reports completion or an error.
 * runAppHooks and runConsent wrap each plugin with callPlugin, which records analytics around the
 * plugin call. HookExecutor works through that queue and starts the next runner only when the
 * previous one reports success. After an error the executor does not advance the queue, so the
 * remaining hooks do not run.
 */
package com.calletro.ui.utils

import analytics.Analytics
import android.app.Activity
import callbacks.CompletionCallback
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import hooks.HookCompletion
import hooks.PluginCaller
import java.util.ArrayDeque

/**
 * Used to fire the list of provided hooks onto [activity], with the provided [onComplete]
 */
class HookExecutor(
    private val activity: Activity,
    private val hooks: ArrayDeque<HookRunner>,
    private val onComplete: HookCompletion
) {
    /**
     * Creating the executor starts the run, so callers only construct it and keep no reference.
     */
    init {
        next()
    }

    private fun next() {
        // poll returns null on an empty queue, so an empty hook list goes straight to onComplete.
        val hook = hooks.poll()
        if (hook == null) {
            // A hook may report back on another thread; the completion runs on the UI thread.
            activity.runOnUiThread(onComplete::onComplete)
            return
        }
        activity.runOnUiThread {
            // next is passed as the success callback, which is what chains the hooks; onError does
            // not call next.
            hook.invoke(::next, ::onError)
        }
    }

    private fun onError(message: String, e: Throwable?) {
        // When no Throwable is given, the message is wrapped in a RuntimeException so
        // onComplete.onError always receives one.
        onComplete.onError(e ?: RuntimeException(message))
    }
}

/**
 * A runner receives success and error callbacks, and the executor advances only when the success
 * callback is invoked.
 */
typealias HookRunner = (onComplete: () -> Unit, onError: (String, Throwable?) -> Unit) -> Unit

/**
 * Sends hook_started on entry, then hook_ended with the elapsed milliseconds before continuing
 * (start 1000, end 1250 gives "250"). Errors skip hook_ended.
 */
private fun callPlugin(
    plugin: PluginManager.InitiatedPlugin,
    caller: PluginCaller,
    hookType: String
): HookRunner = { onComplete, onError ->
    val attributes = mapOf(
        "plugin_id" to plugin.plugin.identifier,
        "hook_type" to hookType,
    )

    val startTime = System.currentTimeMillis()

    val onResult = {
        val endTime = System.currentTimeMillis()

        Analytics.onMilestone(
            "hook_ended",
            attributes + mapOf(
                "hook_duration" to (endTime - startTime).toString()
            )
        )

        onComplete()
    }

    Analytics.track("hook_started", attributes, startTime)

    caller.call(plugin, onResult, onError)
}

fun runAppHooks(activity: Activity, hooks: List<PluginManager.InitiatedPlugin>, onComplete: CompletionCallback, onApplicationReady: Boolean) {
    val caller = PluginCaller { plugin, onHookComplete, _ ->
        val instance = (plugin.instance as ApplicationLoaderHookUpI)
        // The caller never uses its error callback, so these hooks can only signal success.
        if (onApplicationReady) {
            instance.executeOnApplicationReady(activity) { onHookComplete() }
        } else {
            instance.executeOnStartup(activity) { onHookComplete() }
        }
    }

    // Tags the analytics attributes: application-ready hooks are "post" and startup hooks are
    // "pre".
    val hookType = if (onApplicationReady) "post" else "pre"

    // Transform our collection of plugins into a collection of callPlugin() "curried" functions
    HookExecutor(activity, ArrayDeque(hooks.map { callPlugin(it, caller, hookType) }), onComplete)
}

fun runConsent(activity: Activity, hooks: List<PluginManager.InitiatedPlugin>, onComplete: CompletionCallback) {
    val caller = PluginCaller { plugin, onHookComplete, onError ->
        (plugin.instance as IUserConsent).presentStartupNotice(activity, object : IUserConsent.IListener {
            override fun onComplete() {
                onHookComplete()
            }

            // Forwarding the consent error ends the chain through HookExecutor.onError.
            override fun onError(error: String, e: Throwable?) {
                onError(error, e)
            }
        })
    }

    // Transform our collection of plugins into a collection of callPlugin() "curried" functions
    HookExecutor(activity, ArrayDeque(hooks.map { callPlugin(it, caller, "post") }), onComplete)
}
