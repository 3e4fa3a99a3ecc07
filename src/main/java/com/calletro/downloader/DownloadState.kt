package com.calletro.downloader

/**
 * A download's state (one of ExoPlayer's Download.STATE_ values), its progress as a 0..1 fraction
 * when known, and what made it fail.
 */
data class DownloadState(
    val state: Int,
    val progress: Float? = null,
    val message: String? = null,
    val exception: Exception? = null
)
