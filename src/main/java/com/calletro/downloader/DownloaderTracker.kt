/*
 * Keeps an in-memory map from a codec-derived key to ExoPlayer Download records and sends download
 * commands to DownloaderService. On construction it registers a listener on the DownloadManager
 * and loads the persisted index, dropping entries the codec cannot decode or reports as expired.
 * Enqueuing a URI creates a PrepareCallback, which builds a DownloadHelper for the content type
 * and prepares it. On success it sends the request to the service and hands the key to the caller.
 * Manager events keep the map current and are passed to an optional listener, while the other
 * methods read the map or send pause, resume and remove commands.
 */
package com.calletro.downloader

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util
import java.io.IOException
import requestdata.RequestDataCodec

class DownloaderTracker(
    val context: Context,
    private val dataSourceFactory: DataSource.Factory,
    downloadManager: DownloadManager
) {
    companion object {
        internal const val TAG = "DownloaderTracker"
        const val userPreferencesNamespace = "user_preferences"
        const val preferredAudioLanguageStorageKey = "preferred_audio_language"

        // Converts a percentage into a 0..1 fraction; the unset marker is passed through unchanged
        fun normProgress(percentDownloaded: Float?): Float? {
            // A null percentage yields null rather than a fraction.
            percentDownloaded ?: return null
            // The comparison is made on the truncated integer, so 45.5 becomes 0.455, while the
            // unset constant comes back as it was.
            return if (C.PERCENTAGE_UNSET != percentDownloaded.toInt())
                percentDownloaded / 100
            else
                percentDownloaded
        }

        /**
         * A stored preference wins; with nothing stored, the language of the app locale is used
         * instead.
         */
        fun getPreferredAudioLanguage(): String {
            return LocalStorage.get(
                preferredAudioLanguageStorageKey,
                userPreferencesNamespace
            ) ?: AppData.getLocale().language
        }
    }

    /**
     * Receives change and removal events; while it is null, events only update the map.
     */
    var listener: IDownloadListener? = null

    /**
     * Holds at most one preparation in flight; it is replaced by enqueueDownload and cleared when
     * preparation succeeds or fails.
     */
    private var downloaderHelperCallback: PrepareCallback? = null

    private val downloadIndex: DownloadIndex = downloadManager.downloadIndex
    /**
     * Keyed by the RequestDataCodec key, not the request id. Entries come from the index load,
     * manager events and update().
     */
    var downloads: MutableMap<String, Download> = mutableMapOf()

    /**
     * In an extension build, the flag chooses PREFER over ON. Every caller here passes false, so
     * extension builds get ON and other builds get OFF.
     */
    private fun createRenderersFactory(preferExtensionRenderer: Boolean): RenderersFactory {
        val extensionRendererMode = if (isExtensionBuild())
            if (preferExtensionRenderer)
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER else
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        else
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
        return DefaultRenderersFactory(context)
            .setExtensionRendererMode(extensionRendererMode)
    }

    private val downloadManagerListener: DownloadManagerListener = DownloadManagerListener()

    /**
     * This block must stay below downloadIndex, downloads and downloadManagerListener. Kotlin runs
     * initializers in declaration order, so moving it up would register a null listener and load
     * into an uninitialized map.
     */
    init {
        downloadManager.addListener(downloadManagerListener)
        loadDownloadIndex()
    }

    private fun loadDownloadIndex() {
        try {
            // use closes the cursor when the loop ends or an exception is thrown.
            downloadIndex.getDownloads().use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download = loadedDownloads.download

                    // The request's custom data is decoded here; null means it cannot be read, so
                    // the download is dropped from the service without ever entering the map.
                    val data = RequestDataCodec.decodeData(download.request.data, download)
                    if (data == null) {
                        APLogger.error(
                            TAG,
                            "Invalid download removed ${download.request.uri}"
                        )
                        removeFromService(download)
                        continue
                    }

                    val key = RequestDataCodec.keyOf(data)
                    // An expired entry is removed from the service and also from the map, in case
                    // an earlier row or event already stored that key.
                    if (RequestDataCodec.isExpired(data)) {
                        APLogger.debug(
                            TAG,
                            "Expired download removed ${download.request.uri}"
                        )
                        removeFromService(download)
                        downloads.remove(key)
                        continue
                    }

                    // When two rows share a key, the later row overwrites the earlier one.
                    downloads[key] = download
                }
            }
        } catch (e: IOException) {
            // On failure the map keeps whatever rows were loaded before the error.
            APLogger.error(TAG, "Failed to query downloads", e)
        }
    }

    private fun removeFromService(download: Download) {
        // Removal is by request id and only asks the service; the map is left alone here.
        // onDownloadRemoved updates it once the manager reports the removal.
        DownloadService.sendRemoveDownload(
            context,
            DownloaderService::class.java,
            download.request.id,
            false
        )
    }

    private inner class DownloadManagerListener : DownloadManager.Listener {
        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?
        ) {
            // The key comes straight from the raw request data, so events for any stored download,
            // expired or not, are tracked.
            val key = RequestDataCodec.keyFromData(download.request.data)
            downloads[key] = download
            // The progress is normalized and the exception is passed on, which lets listeners tell
            // a failed download from a paused one.
            listener?.notifyChanged(
                key,
                DownloadState(download.state, normProgress(download.percentDownloaded), null, finalException)
            )
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            // The entry leaves the map before the listener hears of it, so lookups made during
            // notifyRemoved no longer find it.
            val key = RequestDataCodec.keyFromData(download.request.data)
            downloads.remove(key)
            listener?.notifyRemoved(
                key,
                DownloadState(download.state)
            )
        }
    }

    // Extension renderers are only used by the "withExtensions" build flavor
    private fun isExtensionBuild(): Boolean {
        return "withExtensions" == BuildConfig.FLAVOR
    }

    private fun queueDownload(
        uri: Uri,
        dataMap: HashMap<String, Any>,
        name: String,
        callback: DownloaderManager.IEnqueuedCallback
    ) {
        // Constructing PrepareCallback starts preparation at once, in its init block.
        downloaderHelperCallback = PrepareCallback(uri, dataMap, name, callback)
        APLogger.info(TAG, "$name ($uri) is added to download queue")
    }

    fun enqueueDownload(
        name: String,
        dataMap: HashMap<String, Any>,
        uri: Uri,
        callback: DownloaderManager.IEnqueuedCallback
    ) {
        // Duplicates are detected by URI, failed downloads included; in that case the caller's
        // callback gets neither onSuccess nor onFailure.
        if (findDownloadByUri(uri) != null) {
            APLogger.warn(TAG, "Download request for $uri is already exists")
            return
        }

        // Releases the helper of a preparation that is still pending before it is replaced.
        downloaderHelperCallback?.cancel()
        queueDownload(uri, dataMap, name, callback)
    }

    /**
     * A linear scan; with several matches, the first in the map's insertion order wins.
     */
    private fun findDownloadByUri(uri: Uri): Download? {
        return downloads
            .filter { it.value.request.uri == uri }
            .values
            .firstOrNull()
    }

    /**
     * Returns a snapshot, so later changes to the map do not show in it; the error field is never
     * filled here.
     */
    fun getAllStates(): Map<String, DownloadState> {
        return downloads
            .map { (key, download) ->
                key to DownloadState(download.state, normProgress(download.percentDownloaded))
            }
            .toMap()
    }

    fun getDownloadRequest(uri: Uri): DownloadRequest? {
        val download = findDownloadByUri(uri)
        // A failed download counts as absent, so callers treat its URI as not downloaded.
        return if (download != null && download.state != Download.STATE_FAILED)
            download.request
        else null
    }

    fun getDownloadState(downloadKey: String): DownloadState? {
        val download = downloads[downloadKey]
        return download?.let {
            DownloadState(it.state, normProgress(it.percentDownloaded))
        }
    }

    /**
     * Only sends the command; the new states reach the map later through onDownloadChanged.
     */
    fun pauseDownloads() {
        DownloadService.sendPauseDownloads(
            context,
            DownloaderService::class.java,
            false
        )
    }

    fun removeAllLoading() {
        // Only entries in STATE_DOWNLOADING are sent a remove and leave the map.
        downloads
            .filterValues { it.state == Download.STATE_DOWNLOADING }
            .forEach { (_, download) ->
                removeFromService(download)
            }
        // Entries leave the map at once, before the service confirms; the later onDownloadRemoved
        // then finds nothing to remove.
        downloads.values.removeAll { it.state == Download.STATE_DOWNLOADING }
    }

    /**
     * Adds or overwrites entries but never removes keys missing from the list; the parameter
     * shadows the property, hence this.downloads.
     */
    fun update(downloads: List<Download>) {
        for (download in downloads) {
            val key = RequestDataCodec.keyFromData(download.request.data)
            this.downloads[key] = download
        }
    }

    fun resumeDownloads() {
        DownloadService.sendResumeDownloads(context, DownloaderService::class.java, false)
    }

    /**
     * The id is the map key, the same value passed to onSuccess, not the DownloadRequest id.
     */
    fun getDownloadRequest(id: String): DownloadRequest? {
        val download = downloads[id]
        return if (download != null && download.state != Download.STATE_FAILED)
            download.request
        else null
    }

    /**
     * An unknown id does nothing. A known one leaves the map first and is then removed from the
     * service.
     */
    fun removeDownload(id: String) {
        val download = downloads.remove(id)
        if (download != null) {
            removeFromService(download)
        }
    }

    private inner class PrepareCallback(
        private val uri: Uri,
        private val dataMap: HashMap<String, Any>,
        private val name: String,
        private val callback: DownloaderManager.IEnqueuedCallback
    ) : DownloadHelper.Callback {
        private val downloadHelper: DownloadHelper
        /**
         * Only TYPE_OTHER sets this; audio and text language selection is then skipped in
         * onPrepared.
         */
        private var isProgressive = false

        init {
            val type = Util.inferContentType(uri)
            // DASH, SmoothStreaming and HLS get the renderers factory and the shared data source
            // factory. Other content is prepared with forMediaItem alone. An unknown type throws
            // out of the constructor, and from there out of enqueueDownload, without invoking the
            // callback.
            downloadHelper = when (type) {
                C.TYPE_DASH -> {
                    DownloadHelper.forMediaItem(
                        context,
                        MediaItem.fromUri(uri),
                        createRenderersFactory(false),
                        dataSourceFactory
                    )
                }
                C.TYPE_SS -> {
                    DownloadHelper.forMediaItem(
                        context,
                        MediaItem.fromUri(uri),
                        createRenderersFactory(false),
                        dataSourceFactory
                    )
                }
                C.TYPE_HLS -> {
                    DownloadHelper.forMediaItem(
                        context,
                        MediaItem.fromUri(uri),
                        createRenderersFactory(false),
                        dataSourceFactory
                    )
                }
                C.TYPE_OTHER -> {
                    isProgressive = true
                    DownloadHelper.forMediaItem(context, MediaItem.fromUri(uri))
                }
                else -> {
                    throw IllegalStateException("Unsupported type: $type")
                }
            }
            // Runs as the last step of init, so every field is set before the helper can call
            // back.
            downloadHelper.prepare(this)
        }

        override fun onPrepared(helper: DownloadHelper) {
            // The encoded map becomes the request's custom data, which loadDownloadIndex later
            // decodes and checks for expiry.
            val requestData = RequestDataCodec.encodeData(dataMap)

            if (!isProgressive) {
                // The same language is used for both audio and text tracks; the true argument also
                // selects text tracks of undetermined language.
                val preferredAudioLanguage = getPreferredAudioLanguage()
                helper.addAudioLanguagesToSelection(preferredAudioLanguage)
                helper.addTextLanguagesToSelection(true, preferredAudioLanguage)
            }
            val downloadRequest =
                helper.getDownloadRequest(requestData)
            DownloadService.sendAddDownload(
                context,
                DownloaderService::class.java,
                downloadRequest,
                false
            )
            // The helper is released only after the request has been built from it.
            helper.release()
            APLogger.debug(TAG, "$name was prepared and added to the service")
            // The caller receives the download's key, the id that the tracker's lookups take.
            callback.onSuccess(RequestDataCodec.keyFromData(downloadRequest.data))
            // Clearing the field keeps the next enqueueDownload from cancelling a helper that is
            // already released.
            downloaderHelperCallback = null
        }

        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            APLogger.error(TAG, "Failed to start download $name: $uri", e)
            // The application context is used so the toast does not depend on any activity.
            Toast.makeText(
                context.applicationContext,
                "Failed to start download",
                Toast.LENGTH_LONG
            )
                .show()
            helper.release()
            // The caller receives the IOException that preparation reported.
            callback.onFailure(e)
            downloaderHelperCallback = null
        }

        /**
         * Only releases the helper; the caller's callback is not notified.
         */
        fun cancel() {
            downloadHelper.release()
        }

    }

}
