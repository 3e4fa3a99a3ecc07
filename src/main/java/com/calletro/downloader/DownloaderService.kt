/*
 * Runs ExoPlayer's download service in the foreground, using the DownloadManager held by
 * DownloaderManager and listening to it for state changes. ExoPlayer calls
 * getForegroundNotification with the current downloads on each refresh; each call passes the list
 * to DownloaderManager.update and builds one combined progress notification whose cancel action
 * broadcasts every title and request id to DownloaderNotificationReceiver. Completed and failed
 * downloads each get a separate notification under a new id. All notifications go through one
 * reused NotificationCompat.Builder in the inner helper, so style and actions set by one build
 * carry into the next unless reset. onCreate must run before the callbacks, since it creates the
 * helper and registers the listener.
 */
package com.calletro.downloader

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.calletro.downloader.receiver.DownloaderNotificationReceiver
import com.calletro.util.APLogger
import com.calletro.util.LocalizationHelper
import com.calletro.util.OSUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import utils.DownloadDataParser

/**
 * The 250L argument is ExoPlayer's foreground notification update interval in milliseconds, so
 * getForegroundNotification is called again roughly four times a second while downloads run.
 */
class DownloaderService : DownloadService(
    FOREGROUND_NOTIFICATION_ID,
    250L,
    CHANNEL_ID,
    R.string.download_notifications_channel_name,
    R.string.download_notifications_channel_hint
), DownloadManager.Listener {

    /**
     * Used only to serialize the title-to-id map placed in the cancel broadcast.
     */
    private val gson: Gson by lazy { Gson() }

    /**
     * The service drives whatever DownloadManager DownloaderManager.getInstance holds, so
     * downloads queued elsewhere through it show up here.
     */
    override fun getDownloadManager() = DownloaderManager.getInstance(applicationContext).downloadManager

    /**
     * Set in onCreate; onDownloadChanged and getForegroundNotification read it and would throw if
     * called before then.
     */
    private lateinit var notificationHelper: DownloadNotificationHelper

    override fun onCreate() {
        APLogger.info(TAG, "Download service started")
        super.onCreate()
        notificationHelper = DownloadNotificationHelper(this, CHANNEL_ID)
        // Registers this service so onDownloadChanged fires; onDestroy removes it so the manager
        // stops calling a destroyed service.
        downloadManager.addListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        downloadManager.removeListener(this)
    }

    /**
     * Only STATE_COMPLETED and STATE_FAILED produce a notification; every other state returns
     * before an id is used.
     */
    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        val notification = when (download.state) {
            Download.STATE_COMPLETED -> {
                val nameAndUrl = getDownloadTitle(download)
                APLogger.info(TAG, "Download $nameAndUrl completed")
                notificationHelper.buildDownloadCompletedNotification(
                    R.drawable.download_icon, null, nameAndUrl
                )
            }
            Download.STATE_FAILED -> {
                val nameAndUrl = getDownloadTitle(download)
                APLogger.error(TAG, "Download $nameAndUrl failed: ${download.failureReason}")
                notificationHelper.buildDownloadFailedNotification(
                    R.drawable.download_icon, null, nameAndUrl
                )
            }
            else ->
                return
        }
        // nextNotificationId starts at FOREGROUND_NOTIFICATION_ID (1), so the first finished
        // download gets id 2, the next 3, and none replaces the progress notification or an
        // earlier result.
        val notificationId = ++nextNotificationId
        NotificationUtil.setNotification(this, notificationId, notification)
    }

    /**
     * Called by exoplayer
     */
    override fun getForegroundNotification(
        downloads: List<Download>,
        notMetRequirements: Int
    ): Notification {
        // Each refresh also feeds the list to DownloaderManager.update before the notification is
        // built.
        DownloaderManager.getInstance(applicationContext).update(downloads)
        return notificationHelper.buildProgressNotification(
            R.drawable.download_icon, null, downloads
        )
    }

    /**
     * Downloads whose data yields no title all map to the empty string, so they share one key in
     * buildProgressNotification's map.
     */
    private fun getDownloadTitle(download: Download): String {
        return DownloadDataParser.parseTitle(download.request.data) ?: ""
    }

    companion object {

        const val ACTION_DELETE = "ACTION_DELETE"

        private const val JOB_ID = 1
        private const val FOREGROUND_NOTIFICATION_ID = 1

        /**
         * Lives in the companion object, so the counter keeps rising across service instances
         * within one process.
         */
        private var nextNotificationId = FOREGROUND_NOTIFICATION_ID

        private const val CHANNEL_ID = "download_channel"

        private const val TAG = "DownloadService"

        /**
         * Passed to LocalizationHelper.fromPluginId when the helper is created.
         */
        private var pluginId = "offline-content-button"
    }

    /**
     * Inner so it can use the service's gson, getString, resources and getDownloadTitle; the
     * suppression covers resources.getColor.
     */
    @Suppress("DEPRECATION")
    internal inner class DownloadNotificationHelper(
        context: Context,
        channelId: String
    ) {

        private val context: Context = context.applicationContext

        /**
         * One builder serves every notification, which is why updateCancelAction and
         * applyContentViews must reset what an earlier build left behind.
         */
        private val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)

        private val localization = LocalizationHelper.fromPluginId(pluginId)

        /**
         * The title is never set with setContentTitle; it reaches the notification only through
         * the BigTextStyle in applyContentViews.
         */
        private fun buildNotification(
            icon: Int,
            contentIntent: PendingIntent?,
            contentTitle: String?,
            contentText: String?,
            maxProgress: Int,
            progress: Int,
            indeterminateProgress: Boolean,
            ongoing: Boolean,
            showWhen: Boolean,
            deleteIntent: PendingIntent?
        ): Notification {

            builder.setSmallIcon(icon)
            // An empty string is turned into null so no blank text line is shown.
            builder.setContentText(if (TextUtils.isEmpty(contentText)) null else contentText)
            builder.setContentIntent(contentIntent)

            applyContentViews(contentTitle)

            builder.setProgress(maxProgress, progress, indeterminateProgress)
            builder.setOngoing(ongoing)
            builder.setShowWhen(showWhen)

            updateCancelAction(deleteIntent)

            return builder.build()
        }

        fun buildDownloadCompletedNotification(icon: Int, contentIntent: PendingIntent?, nameAndUrl: String): Notification {
            // Looks up a localized text under this key, falling back to ExoPlayer's own string
            // resource.
            val contentText = localization.get("msg_download_completed", getString(R.string.exo_download_completed))
            return buildSimpleNotification(icon, contentIntent, nameAndUrl, contentText)
        }

        fun buildDownloadFailedNotification(icon: Int, contentIntent: PendingIntent?, nameAndUrl: String): Notification {
            val contentText = localization.get("msg_download_failed", getString(R.string.exo_download_failed))
            return buildSimpleNotification(icon, contentIntent, nameAndUrl, contentText)
        }

        fun buildProgressNotification(
            icon: Int,
            contentIntent: PendingIntent?,
            downloads: List<Download>
        ): Notification {

            val intent = Intent(context, DownloaderNotificationReceiver::class.java).apply {
                action = ACTION_DELETE
            }

            /**
             * key => download title
             * value => download request id
             */
            val nameUrls = mutableMapOf<String, String?>()

            var totalPercentage = 0f
            var downloadTaskCount = 0
            var hasDownload = false
            var allPercentagesUnknown = true
            var haveDownloadedBytes = false
            var mb = 0L
            var downloadMb = 0L

            for (download in downloads) {
                val nameAndUrl = getDownloadTitle(download)
                val url = download.request.id
                nameUrls[nameAndUrl] = url
                // Removing downloads are skipped entirely. Only restarting and downloading ones count
                // toward progress, and only downloading ones add to the byte totals.
                if (download.state != Download.STATE_REMOVING) {
                    if (download.state == Download.STATE_RESTARTING || download.state == Download.STATE_DOWNLOADING) {
                        val percentage = download.percentDownloaded
                        // An unset percentage is left out of the sum but the task is still
                        // counted, so 50% plus one unknown gives total 50 over count 2, that is
                        // progress 25.
                        if (percentage != C.PERCENTAGE_UNSET.toFloat()) {
                            allPercentagesUnknown = false
                            totalPercentage += percentage
                        }
                        if (download.bytesDownloaded > 0L) {
                            haveDownloadedBytes = true
                        }
                        ++downloadTaskCount
                        if (download.state == Download.STATE_DOWNLOADING) {
                            downloadMb += download.bytesDownloaded
                            // With an unknown length the total is estimated from bytes and
                            // percent, e.g. 5,000,000 bytes at 25% gives 20,000,000; at zero or
                            // unset percent the bytes so far are used.
                            val contentLength = download.contentLength
                                .let {
                                    if (it == C.LENGTH_UNSET.toLong())
                                        if (download.percentDownloaded > 0) ((download.bytesDownloaded / download.percentDownloaded) * 100).toLong()
                                        else download.bytesDownloaded
                                    else it
                                }

                            mb += contentLength

                            // The listener is told about the state only when download.contentLength is unset
                            // or isStoppedForNetwork holds.
                            if (C.LENGTH_UNSET.toLong() == download.contentLength || isStoppedForNetwork(download)) {
                                val name = DownloadDataParser.parseName(download.request.data)

                                DownloaderManager.getInstance(this@DownloaderService).listener?.also {
                                    val downloadState = DownloadState(download.state, DownloaderTracker.normProgress(download.percentDownloaded))
                                    it.notifyChanged(name, downloadState)
                                }
                            }
                        }

                        hasDownload = true
                    }
                }
            }

            // With no restarting or downloading entry the bar stays at 0 and indeterminate.
            var progress = 0
            var indeterminateProgress = true

            if (hasDownload) {
                // Indeterminate only when no percentage was known yet bytes have arrived;
                // hasDownload guarantees downloadTaskCount is at least 1 for the division.
                indeterminateProgress = allPercentagesUnknown && haveDownloadedBytes
                progress = (totalPercentage / downloadTaskCount).toInt()
            }

            // The receiver gets the whole title-to-id map as JSON under DOWNLOAD_ID.
            intent.putExtra(DownloaderNotificationReceiver.DOWNLOAD_ID, gson.toJson(nameUrls))

            // From Android S a PendingIntent must declare mutability; FLAG_UPDATE_CURRENT makes
            // each refresh replace the extras of the existing intent with request code 0.
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            val deleteIntent = PendingIntent.getBroadcast(
                this.context,
                0,
                intent,
                flag
            )

            // mutableMapOf keeps insertion order, so the text uses the first download's title.
            val keys = nameUrls.keys
            var contentText = keys.firstOrNull() ?: ""

            if (mb > 0)
                // Integer division truncates to whole MB, e.g. 3,145,728 of 10,485,760 bytes shows
                // "3/10 MB".
                contentText += ": ${downloadMb/1024/1024}/${mb/1024/1024} MB"

            // The combined text is passed as the title with no content text; max 100, ongoing and
            // no timestamp.
            return buildNotification(
                icon,
                contentIntent,
                contentText,
                null,
                100,
                progress,
                indeterminateProgress,
                true,
                false,
                deleteIntent
            )
        }

        @SuppressLint("RestrictedApi")
        private fun updateCancelAction(intent: PendingIntent?) {
            // Because the builder is reused, the cancel action is added only while builder.mActions is
            // empty. builder.mActions is cleared when no delete intent is given, as for the completed and
            // failed notifications.
            when {
                builder.mActions.size == 0 && intent != null -> {
                    builder.addAction(0, context.getString(android.R.string.cancel), intent)
                }
                intent == null -> {
                    builder.mActions.clear()
                }
            }
        }

        /**
         * Color is applied only when the lookup returns a nonzero resource id.
         */
        private fun applyNotificationColor() {
            OSUtil.getColorResourceIdentifier("downloader_notification_color")
                .takeIf { it != 0 }
                ?.let { colorResId ->
                    builder.setColor(resources.getColor(colorResId))
                }
        }

        @Suppress("CascadeIf")
        private fun applyContentViews(contentTitle: String?) {
            // Custom layouts are used only on Android N or later and when both lookups return
            // nonzero ids.
            val smallLayoutId = OSUtil.getLayoutResourceIdentifier("downloader_notification_small")
            val largeLayoutId = OSUtil.getLayoutResourceIdentifier("downloader_notification_large")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                smallLayoutId != 0 &&
                largeLayoutId != 0) {
                val contentView = RemoteViews(context.packageName, smallLayoutId)
                val bigContentView = RemoteViews(context.packageName, largeLayoutId)
                builder
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(contentView)
                    .setCustomBigContentView(bigContentView)
            } else {
                // A null title passes null, removing any style left from an earlier build.
                builder.setStyle(contentTitle?.let { NotificationCompat.BigTextStyle().setBigContentTitle(it) })
            }
            applyNotificationColor()
        }

        /**
         * No progress bar (max 0), dismissible, timestamp shown, and the null delete intent clears
         * the cancel action.
         */
        private fun buildSimpleNotification(
            icon: Int,
            contentIntent: PendingIntent?,
            contentTitle: String?,
            contentText: String?
        ): Notification {
            return buildNotification(
                icon, contentIntent, contentTitle, contentText, 0, 0,
                false, false, true, null)
        }

        private fun isStoppedForNetwork(download: Download): Boolean {
            val request = download.request
            // True when ExoPlayer infers no adaptive type (DASH, HLS, SmoothStreaming) from the
            // URI and MIME type, i.e. a plain progressive file.
            return C.TYPE_OTHER == Util.inferContentTypeForUriAndMimeType(request.uri, request.mimeType)
        }
    }

    /**
     * JOB_ID identifies the job PlatformScheduler registers to restart downloads when requirements
     * are met.
     */
    override fun getScheduler(): PlatformScheduler? {
        // Returns null when Util.SDK_INT is below 21.
        return if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) PlatformScheduler(this, JOB_ID) else null
    }
}
