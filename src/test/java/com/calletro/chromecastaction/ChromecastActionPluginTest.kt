/*
 * Checks the Chromecast action plugin in two ways. After a full app start, the shared CastContext
 * must use the receiver id from the served plugin configuration, and exactly one media-router
 * discovery callback must exist while the screen is resumed. The options provider must fall back
 * to the default media receiver when the configuration is absent or empty.
 */
package com.calletro.chromecastaction

import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouter
import com.calletro.plugin_manager.PluginManager
import com.calletro.testing.AppStart
import com.calletro.testing.Content
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChromecastActionPluginTest {
    private val server = Content.serve()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        server?.stop()
    }

    @Test
    fun startGivesTheConfiguredReceiverIdAndDiscoversRoutesWhileResumed() {
        val screen = AppStart.run()
        // The receiver id comes from the plugin configuration served during the start.
        assertEquals("A1B2C3D4", CastContext.getSharedInstance(app).castOptions.receiverApplicationId)

        // The media router's callback records are the callbacks registered so far; while the
        // screen is resumed there must be exactly one.
        val records = MediaRouter.getInstance(app).callbackRecords
        // It asks for active discovery, for remote-playback routes only.
        assertEquals(MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY, records.single().flags)
        assertEquals(listOf(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK), records.single().selector.controlCategories)
        // Pausing the screen unregisters the callback; the same records list is then seen to be
        // empty.
        screen.pause()
        assertEquals(0, records.size)
    }

    @Test
    fun defaultReceiverIdWhenNoneOrAnEmptyOneIsConfigured() {
        val plugins = PluginManager.getInstance()
        // An empty plugin list leaves the plugin without configuration, so the provider answers
        // with the default media receiver id.
        plugins.setRemotePluginConfiguration("[]")
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID,
            CalletroCastOptionsProvider().getCastOptions(app).receiverApplicationId)

        // An empty chromecast_app_id string must count as missing once initiatePlugin has applied
        // this configuration.
        plugins.setRemotePluginConfiguration("""[{"identifier":"quick-brick-chromecast-action","configuration":{"chromecast_app_id":""},
            "class_name":"com.calletro.chromecastaction.ChromecastActionPlugin"}]""")
        plugins.initiatePlugin(plugins.getPlugin(ChromecastActionPlugin.SELF_ID)!!)
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID,
            CalletroCastOptionsProvider().getCastOptions(app).receiverApplicationId)
    }
}
