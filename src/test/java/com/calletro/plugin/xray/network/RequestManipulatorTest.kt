/*
 * Checks that the redirect rules kept in DebugFeatures reroute requests made through
 * ConnectionManager to a local server once dynamic_interceptors is on. It also checks that
 * changing the stored rules takes effect on the next request.
 */
package com.calletro.plugin.xray.network

import com.calletro.debugging.DebugFeatures
import com.calletro.util.server.ConnectionManager
import contentserver.ContentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RequestManipulatorTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val server by lazy { ContentServer(folder.root, 0) }

    @After
    fun stop() = server.stop()

    @Test
    fun storedRulesRedirectTheAppsRequestsAndReloadWhenChanged() {
        File(folder.root, "a.json").writeText("a")
        File(folder.root, "b.json").writeText("b")
        DebugFeatures.setStringValue("dynamic_interceptors", "true")
        // Each rule line is a regex and a replacement separated by a space, and a line starting
        // with # is skipped. Here the named group file fills ${file} in the target.
        DebugFeatures.setStringValue("redirect", "# comment\nhttps?://api\\.example\\.test/(?<file>.*) ${server.url}/\${file}")
        // The request for the example host is answered by the local server's a.json.
        assertEquals("a", ConnectionManager.doGetFullResponse("http://api.example.test/a.json", null).body)

        // The new rule sends every path to b.json; the next request already follows it, so the
        // rules are read again after the change.
        DebugFeatures.setStringValue("redirect", "http://api\\.example\\.test/.* ${server.url}/b.json")
        assertEquals("b", ConnectionManager.doGetFullResponse("http://api.example.test/a.json", null).body)
    }
}
