/*
 * Checks the order in which runAppHooks and runConsent call plugin hooks and how they report the
 * end of a chain to a CompletionCallback. PluginManager builds the hooks from the class names in
 * the configuration, so each Hook records its calls in the companion's shared calls list, and the
 * tests compare that list with the expected order. configure() clears the list and reloads the
 * configuration before each test.
 */
package com.calletro.ui.utils

import android.app.Activity
import android.content.Context
import android.os.Looper
import callbacks.CompletionCallback
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.plugin_manager.hook.HookListener
import com.calletro.testing.Content
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class HookExecutorTest {
    /**
     * finish=background makes the startup listener fire from a new thread; fail=true makes the
     * consent notice report an error instead of completing.
     */
    class Hook : GenericPluginI, ApplicationLoaderHookUpI, IUserConsent {
        private lateinit var plugin: Plugin
        override fun setPluginModel(plugin: Plugin) { this.plugin = plugin }
        override fun setPluginConfigurationParams(params: MutableMap<Any?, Any?>?) {}
        override fun executeOnStartup(context: Context?, listener: HookListener?) {
            calls += "startup:${plugin.identifier}"
            if (plugin.configuration?.get("finish") == "background") thread { listener?.onHookFinished() } else listener?.onHookFinished()
        }
        override fun executeOnApplicationReady(context: Context?, listener: HookListener?) {
            calls += "ready:${plugin.identifier}"
            listener?.onHookFinished()
        }
        override fun presentStartupNotice(activity: Activity, listener: IUserConsent.IListener) {
            calls += "consent:${plugin.identifier}"
            if (plugin.configuration?.get("fail") == "true") listener.onError("declined", null) else listener.onComplete()
        }
    }

    companion object {
        val calls = mutableListOf<String>()
        /**
         * Nested-class binary name with $ between the two classes; the backslash keeps Kotlin from
         * reading $Hook as a string template.
         */
        const val HOOK = "com.calletro.ui.utils.HookExecutorTest\$Hook"
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val plugins = PluginManager.getInstance()
    private var completed = 0
    private var error: Throwable? = null
    private var completedOnUiThread = false
    private val callback = object : CompletionCallback {
        override fun onComplete() { completed++; completedOnUiThread = Looper.myLooper() == Looper.getMainLooper() }
        override fun onError(error: Throwable) { this@HookExecutorTest.error = error }
    }

    @Before
    fun configure() {
        calls.clear()
        // first and second name Hook, plain names a class that implements no hook interface, and
        // theme names no class; only first and second are expected in the plugin lists.
        plugins.setRemotePluginConfiguration("""[
            {"identifier":"first","class_name":"$HOOK","require_startup_execution":true,"configuration":{"fail":"true"}},
            {"identifier":"plain","class_name":"java.lang.Object","require_startup_execution":true},
            {"identifier":"second","class_name":"$HOOK","require_startup_execution":true},
            {"identifier":"theme"}]""")
    }

    @Test
    fun startupHooksRunInOrderThenComplete() {
        val hooks = plugins.startupHookPlugins
        assertEquals(listOf("first", "second"), hooks.map { it.plugin.identifier })
        assertTrue(ShadowLog.getLogsForTag("PluginManager").any { it.msg.contains("plain") })

        // false runs executeOnStartup and true runs executeOnApplicationReady, as the expected
        // calls show; each run completes once, so completed ends at 2.
        runAppHooks(activity, hooks, callback, false)
        runAppHooks(activity, hooks, callback, true)

        assertEquals(listOf("startup:first", "startup:second", "ready:first", "ready:second"), calls)
        assertEquals(2, completed)
        val analytics = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        // Two hooks over two runs give four hook_started lines.
        assertEquals(4, analytics.count { it.startsWith("hook_started") })
        assertTrue(analytics.any { it.startsWith("hook_ended") && it.contains("hook_type=post") })
    }

    @Test
    fun failingConsentStopsTheChainAndReachesOnError() {
        val consents = plugins.consentPlugins
        assertEquals(listOf("first", "second"), consents.map { it.plugin.identifier })

        // first declines, so second is never asked and onComplete never runs.
        runConsent(activity, consents, callback)

        assertEquals(listOf("consent:first"), calls)
        assertEquals("declined", error?.message)
        assertEquals(0, completed)
    }

    @Test
    fun aHookFinishingOnAnotherThreadCompletesOnTheUiThread() {
        plugins.setRemotePluginConfiguration("""[{"identifier":"late","class_name":"$HOOK","require_startup_execution":true,"configuration":{"finish":"background"}}]""")

        runAppHooks(activity, plugins.startupHookPlugins, callback, false)

        // The listener fires on another thread, so completion can come after runAppHooks returns;
        // waiting here lets the callback run before the looper check.
        Content.idleUntil { completed == 1 }
        assertTrue(completedOnUiThread)
    }
}
