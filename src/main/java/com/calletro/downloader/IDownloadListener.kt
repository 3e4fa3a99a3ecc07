package com.calletro.downloader

/** Hears of downloads by their key (see requestdata.RequestDataCodec). */
interface IDownloadListener {
    fun notifyChanged(key: String, state: DownloadState)
    fun notifyRemoved(key: String, state: DownloadState)
}
