/*
 * Builds, once per process, an ExoPlayer DownloadManager over a SimpleCache in filesDir/downloads.
 * It also builds a DownloaderTracker that shares the manager's HTTP data source factory. The
 * listener property and update pass straight through to the tracker. getInstance keeps the first
 * instance, built on the application context so that no activity is held.
 */
package com.calletro.downloader

import android.content.Context
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

/**
 * The app's one offline DownloadManager (its database, a download cache that never evicts and an
 * HTTP data source) and the DownloaderTracker that follows it.
 */
class DownloaderManager private constructor(context: Context) {

    interface IEnqueuedCallback {
        fun onSuccess(id: String)
        fun onFailure(e: Exception)
    }

    private val dataSourceFactory = DefaultHttpDataSource.Factory()
    private val databaseProvider = StandaloneDatabaseProvider(context)

    /**
     * NoOpCacheEvictor never drops cached data, so the cache only shrinks when downloads are
     * removed. Runnable::run runs each submitted task directly on the submitting thread.
     */
    val downloadManager = DownloadManager(
        context,
        databaseProvider,
        SimpleCache(File(context.filesDir, "downloads"), NoOpCacheEvictor(), databaseProvider),
        dataSourceFactory,
        Runnable::run
    )

    val tracker = DownloaderTracker(context, dataSourceFactory, downloadManager)

    var listener: IDownloadListener?
        get() = tracker.listener
        set(value) {
            tracker.listener = value
        }

    fun update(downloads: List<Download>) = tracker.update(downloads)

    companion object {
        // ExoPlayer rejects a second SimpleCache on the same folder, so the manager must stay
        // single. @Synchronized stops two first calls from both building it.
        private var instance: DownloaderManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DownloaderManager =
            instance ?: DownloaderManager(context.applicationContext).also { instance = it }
    }
}
