/*
 * Tests offline downloads against a local content server. A WAV file is enqueued through the
 * DownloaderManager's tracker. The created DownloaderService is handed each service intent that
 * Robolectric records, and the test waits until the listener's events show the wanted state. Other
 * tests write rows straight into the download index or build Download objects by hand to check
 * index cleanup, notification text and cancel handling. Teardown clears the singleton by
 * reflection so each test gets a fresh manager.
 */
package com.calletro.downloader

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import com.calletro.testing.Content
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadProgress
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import contentserver.ContentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import requestdata.RequestDataCodec
import java.io.IOException

/** Offline downloads through DownloaderManager's tracker and the download service's notifications. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ContentServer(Content.sampleData, 0)
    private val uri = Uri.parse("${server.url}/media/tone.wav")
    private val manager by lazy {
        // Robolectric's network is connected but not validated, which the download requirements ask.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // The manager is created lazily, but stop always touches it, so every test creates the
        // singleton at least during teardown.
        DownloaderManager.getInstance(app)
    }
    /**
     * The service is built and created only in tests that run it or read it.
     */
    private val service by lazy { Robolectric.buildService(DownloaderService::class.java).create() }
    private val events = mutableListOf<String>()
    private val enqueued = mutableListOf<String>()
    /**
     * The callback records the id on success and the word failed on failure, so a whole list can
     * be compared, including for calls that gave no callback.
     */
    private val callback = object : DownloaderManager.IEnqueuedCallback {
        override fun onSuccess(id: String) { enqueued += id }
        override fun onFailure(e: Exception) { enqueued += "failed" }
    }

    @After
    fun stop() {
        server.stop()
        manager.downloadManager.release()
        // Setting the private static instance field to null makes the next getInstance build a new
        // manager. Clearing the download manager helpers drops the helper that ExoPlayer's
        // DownloadService keeps for each service class.
        DownloaderManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DownloadService.clearDownloadManagerHelpers()
    }

    private fun listen() {
        manager.listener = object : IDownloadListener {
            // Events read "key state progress"; for example a completed tone at full progress is
            // "tone 3 1.0", since Download.STATE_COMPLETED is 3.
            override fun notifyChanged(key: String, state: DownloadState) { events += "$key ${state.state} ${state.progress}" }
            override fun notifyRemoved(key: String, state: DownloadState) { events += "$key removed" }
        }
    }

    /** Hands the intents sent to the download service to it, then idles until [done]. */
    private fun runService(done: () -> Boolean) = Content.idleUntil {
        // Robolectric only records started services, so each pass drains every recorded intent
        // into the service's onStartCommand before testing done; idleUntil repeats the pass until
        // done holds.
        generateSequence { shadowOf(app).nextStartedService }.forEach { service.withIntent(it).startCommand(0, 1) }
        done()
    }

    private fun enqueueTone() = manager.tracker.enqueueDownload("Tone", hashMapOf("name" to "tone", "title" to "Tone"), uri, callback)

    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { "${it.extras.get(Notification.EXTRA_TITLE_BIG)}: ${it.extras.get(Notification.EXTRA_TEXT)}" }

    /**
     * Encodes the pairs with RequestDataCodec, in the form the tracker reads back as a download's
     * data.
     */
    private fun data(vararg entries: Pair<String, Any>) = RequestDataCodec.encodeData(mapOf(*entries))

    /**
     * The arguments fill the Download constructor in order: request, state, start and update
     * times, content length, stop reason, failure reason and progress.
     */
    private fun download(id: String, state: Int, data: ByteArray = data("name" to id, "title" to id.uppercase()),
                         length: Long = 0, bytes: Long = 0, percent: Float = 0f, failure: Int = 0) = Download(
        DownloadRequest.Builder(id, Uri.parse("http://media/$id.wav")).setData(data).build(),
        state, 0, 0, length, 0, failure, DownloadProgress().also { it.bytesDownloaded = bytes; it.percentDownloaded = percent }
    )

    @Test
    fun enqueuedWavIsDownloadedAndReportedCompleted() {
        listen()
        enqueueTone()
        runService { "tone ${Download.STATE_COMPLETED} 1.0" in events }

        assertEquals(listOf("tone"), enqueued)
        // The request id is the URI string, and the tracker finds the request both by URI and by
        // the id given to the callback.
        assertEquals(uri.toString(), manager.tracker.getDownloadRequest(uri)!!.id)
        assertEquals(uri.toString(), manager.tracker.getDownloadRequest(enqueued.single())!!.id)
        assertTrue("Tone: Download completed" in notifications())
    }

    @Test
    fun pausedDownloadWaitsResumesIsNotAddedTwiceAndIsRemoved() {
        listen()
        // Pausing before the enqueue keeps the download queued, so it can be caught in that state.
        manager.tracker.pauseDownloads()
        enqueueTone()
        runService { "tone ${Download.STATE_QUEUED} 0.0" in events }
        // The same name is enqueued again; the callback list stays at one entry, so the duplicate
        // gives neither success nor failure.
        enqueueTone()
        shadowOf(app.mainLooper).idle()
        assertEquals(listOf("tone"), enqueued)
        assertEquals(Download.STATE_QUEUED, manager.tracker.getDownloadState("tone")!!.state)

        manager.tracker.resumeDownloads()
        runService { manager.tracker.getDownloadState("tone")?.state == Download.STATE_COMPLETED }
        manager.tracker.removeDownload("tone")
        runService { "tone removed" in events }
        // Removal also deletes the row, keyed by the URI string, from ExoPlayer's download index.
        assertEquals(null, manager.downloadManager.downloadIndex.getDownload(uri.toString()))
    }

    @Test
    fun invalidAndExpiredRowsAreDroppedWhenTheIndexLoads() {
        // The rows are written before the manager exists, so they are in the index when the
        // tracker first loads it.
        val index = DefaultDownloadIndex(StandaloneDatabaseProvider(app))
        // This row's data is not JSON, so it is dropped as invalid.
        index.putDownload(download("bad", Download.STATE_COMPLETED, "no json".toByteArray()))
        // An expires_at of 1000 lies in the past and 4e12 in the future, whether read as seconds
        // or milliseconds; only the second row survives.
        index.putDownload(download("old", Download.STATE_COMPLETED, data("name" to "old", "expires_at" to 1000)))
        index.putDownload(download("kept", Download.STATE_COMPLETED, data("name" to "kept", "expires_at" to 4e12)))

        // Reading manager here creates it, which loads the index and drops the two rows.
        assertEquals(setOf("kept"), manager.tracker.downloads.keys)
        // Each dropped row leads to a service intent that carries its content id.
        val removed = generateSequence { shadowOf(app).nextStartedService }.map { it.getStringExtra(DownloadService.KEY_CONTENT_ID) }
        assertEquals(setOf("bad", "old"), removed.toSet())
    }

    @Test
    fun progressNotificationShowsTitlesAndMbAndItsCancelRemovesTheDownloads() {
        listen()
        val mb = 1024L * 1024
        val downloads = listOf(
            download("film", Download.STATE_DOWNLOADING, length = 10 * mb, bytes = 5 * mb, percent = 50f),
            download("show", Download.STATE_DOWNLOADING, length = 4 * mb, bytes = mb, percent = 25f)
        )
        // The notification builder is private, so it is called through reflection with the two
        // downloads and 0 as its int argument.
        val notification = DownloaderService::class.java.getDeclaredMethod("getForegroundNotification", List::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(service.get(), downloads, 0) as Notification

        // The title is the first download's uppercased title. The figures are the bytes downloaded
        // over the total lengths: 5 + 1 = 6 MB of 10 + 4 = 14 MB.
        assertEquals("FILM: 6/14 MB", notification.extras.get(Notification.EXTRA_TITLE_BIG))
        // The progress is the mean of the percentages, truncated: (50 + 25) / 2 = 37.5 gives 37.
        assertEquals(37, notification.extras.getInt(Notification.EXTRA_PROGRESS))
        // Building the notification also passes each download's state to the listener, with
        // progress as percent / 100, such as 50 giving 0.5.
        assertEquals(listOf("film 2 0.5", "show 2 0.25"), events)
        // The single action is cancel; sending its PendingIntent and idling the main looper leads
        // to one remove intent for each download in progress.
        notification.actions.single().actionIntent.send()
        shadowOf(app.mainLooper).idle()
        // Each call drains the recorded intents, so it returns only those started since the
        // previous call.
        fun removed() = generateSequence { shadowOf(app).nextStartedService }.map { it.getStringExtra(DownloadService.KEY_CONTENT_ID) }.toList()
        assertEquals(listOf("film", "show"), removed())
        // Removing the loading downloads keeps the others tracked.
        manager.update(listOf(download("kept", Download.STATE_COMPLETED)))
        // removeAllLoading sends a remove for each download still loading and stops tracking them,
        // which leaves only the completed one.
        manager.tracker.removeAllLoading()
        assertEquals(listOf("film", "show"), removed())
        assertEquals(setOf("kept"), manager.tracker.downloads.keys)

        // A failed download posts a notification with the uppercased title from its data, and it
        // is the only notification left.
        service.get().onDownloadChanged(manager.downloadManager, download("show", Download.STATE_FAILED, failure = 1), IOException())
        assertEquals(listOf("SHOW: Download failed"), notifications())
    }
}
