package com.calletro.downloader.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calletro.downloader.DownloaderService
import com.calletro.util.serialization.SerializationUtils
import com.google.android.exoplayer2.offline.DownloadService

/**
 * The cancel action of the download progress notification: DOWNLOAD_ID holds a JSON object of
 * download titles to request ids, and each of those downloads is removed.
 */
class DownloaderNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloaderService.ACTION_DELETE) return
        val ids = SerializationUtils.fromJson(intent.getStringExtra(DOWNLOAD_ID) ?: return, Map::class.java)
        for (id in ids.values.filterIsInstance<String>()) {
            DownloadService.sendRemoveDownload(context, DownloaderService::class.java, id, false)
        }
    }

    companion object {
        const val DOWNLOAD_ID = "DOWNLOAD_ID"
    }
}
