/*
 * Tests LoaderCache against a content server that serves files from a temporary folder. A fetch
 * with a key stores the body, the URL and the etag under that key. Until initialize runs, a stored
 * key is answered without any request. After initialize, a fetch sends the stored etag, and a 304
 * answers from the cache while a new body replaces the entry. A different URL under the same key
 * drops the entry, and a fetch without a key stores nothing.
 */
package com.calletro.loader

import contentserver.ContentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoaderCacheTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * The server is lazy because the folder rule creates its root only when the test starts, after
     * the fields are set up.
     */
    private val server by lazy { ContentServer(folder.root, 0) }
    private val cache = LoaderCache("test_cache")

    @After
    fun stop() = server.stop()

    private fun write(name: String, body: String) = File(folder.root, name).writeText(body)

    @Test
    fun cachesByKeyAndRevalidatesWithTheEtag() {
        write("a.json", "one")
        val url = "${server.url}/a.json"

        val first = cache.fetch(url, "a")
        assertEquals("one", first.value)
        // The first fetch goes to the server, and the etag it returns is the one stored under the
        // key.
        assertFalse(first.takenFromCache)
        assertEquals(first.etag, cache.getCached("a")!!.etag)
        // The index knows the etag: no request at all.
        write("a.json", "changed meanwhile")
        assertEquals("one", cache.fetch(url, "a").value)

        // After initialize the stored entry is revalidated: a 304 answers from the cache.
        write("a.json", "one")
        cache.initialize()
        val revalidated = cache.fetch(url, "a")
        assertTrue(revalidated.takenFromCache)
        assertEquals("one", revalidated.value)

        // A changed body comes back with its new etag and replaces the entry.
        write("a.json", "two")
        cache.initialize()
        assertEquals("two", cache.fetch(url, "a").value)
        assertEquals("two", cache.getCached("a")!!.value)
    }

    @Test
    fun changedSourceUrlDropsTheEntryAndNoKeyMeansNoCache() {
        write("a.json", "one")
        write("b.json", "bee")
        cache.fetch("${server.url}/a.json", "k")

        // The same key with a different URL is not served from the cache; the entry is fetched
        // again and now records the new URL.
        val other = cache.fetch("${server.url}/b.json", "k")
        assertEquals("bee", other.value)
        assertFalse(other.takenFromCache)
        assertEquals("${server.url}/b.json", cache.getCached("k")!!.url)

        cache.remove("k")
        // A fetch without a key still returns the body but leaves no entry behind.
        assertEquals("one", cache.fetch("${server.url}/a.json").value)
        assertNull(cache.getCached("k"))
    }
}
