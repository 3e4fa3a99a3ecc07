package com.calletro.testing

import android.os.Looper
import contentserver.ContentServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The content server stand-in for tests: serves the sample data and points the app's
 * content_base_url setting at it, unless the run (not an earlier serve) set that property.
 */
object Content {
    val sampleData = File("stubs/content-server/data")

    fun serve(): ContentServer? {
        val given = System.getProperty("calletro.content_base_url")
        if (given != null && given != System.getProperty("calletro.content_served")) return null
        return ContentServer(sampleData, 0).also {
            System.setProperty("calletro.content_base_url", it.url)
            System.setProperty("calletro.content_served", it.url)
        }
    }

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }
}
