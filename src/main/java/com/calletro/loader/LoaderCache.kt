/*
 * Fetches text by URL through ConnectionManager and stores the body with its ETag in LocalStorage
 * under a caller key, within one namespace. fetch first reads the stored entry and drops it if it
 * was recorded for a different URL. If the in-memory index holds the same ETag, the stored value
 * is returned without a request. Otherwise a conditional If-None-Match request is sent, and a
 * not-modified reply reuses the stored value. Only cache() fills the index.
 */
package com.calletro.loader

import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.server.ConnectionManager
import com.calletro.util.server.etag
import com.calletro.util.server.isNonModified
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import java.io.IOException

class LoaderCache (private val namespace: String) {
    /**
     * Maps each key to the ETag this instance last wrote, and also serves as the lock that keeps
     * storage writes and index updates together.
     */
    private val cacheIndex = LinkedHashMap<String, String>()

    companion object {
        private const val TAG = "LoaderCache"

        private val defaultNamespace = "loader_cache"

        val default = LoaderCache(defaultNamespace)

        private val gson: Gson = Gson()
    }

    data class FetchResult(
        @SerializedName("value")
        val value: String,

        @SerializedName("etag")
        val etag: String?,

        @SerializedName("takenFromCache")
        val takenFromCache: Boolean
    )

    data class CachedEntry(
        @SerializedName("value")
        val value: String,

        @SerializedName("etag")
        val etag: String,

        @SerializedName("date")
        val date: Long,

        /**
         *  Url of request in case when request was done to get current content
         */
        @SerializedName("url")
        val url: String?
    )

    /**
     * Stores only when both body and ETag are non-empty; otherwise it logs a warning and leaves
     * any existing stored entry as it was.
     */
    private fun cacheIfNotEmpty(key: String, value: String?, etag: String?, url: String?) {
        when {
            value.isNullOrEmpty()   -> APLogger.warn(TAG, "Trying to cache data with missing body key $key url $url")
            etag.isNullOrEmpty()    -> APLogger.warn(TAG, "Trying to cache data with missing etag key $key url $url")

            else                    -> cache(key, value, etag, url)
        }
    }

    /**
     * Returns the stored entry only if it was recorded for exactly this URL; an entry for another
     * URL, or one saved without a URL, is removed and treated as absent.
     */
    private fun getCachedUrl(key: String, url: String): LoaderCache.CachedEntry? {
        val cached = getCached(key)
        return when {
            cached == null      -> null
            cached.url == url   -> cached
            else                -> {
                APLogger.debug(TAG, "Source url for $key has changed, removing cached value")
                remove(key)
                null
            }
        }
    }

    fun cache(key: String, value: String, etag: String, url: String? = null) {
        val json = JSONObject()
            .put("value", value)
            .put("etag", etag)
            .put("date", System.currentTimeMillis())
        if (url != null) {
            json.put("url", url)
        }

        // Writing storage and the index under one lock keeps the two in step when callers run
        // concurrently.
        synchronized(cacheIndex) {
            LocalStorage.set(key, json.toString(), namespace)
            cacheIndex[key] = etag
        }
        APLogger.debug(TAG, "Cached $key with etag $etag")
    }

    fun fetch(url: String, key: String? = null): LoaderCache.FetchResult {
        // Without a key the cache is neither read nor written, and the result always reports a
        // fresh fetch.
        if (key == null) {
            val responseWrapper = ConnectionManager.doGetFullResponse(url, null)
            return FetchResult(responseWrapper.body ?: "", responseWrapper.etag, false)
        }
        val cached = getCachedUrl(key, url)
        if (cached == null) {
            val responseWrapper = ConnectionManager.doGetFullResponse(url, null)

            cacheIfNotEmpty(key, responseWrapper.body, responseWrapper.etag, url)

            return FetchResult(responseWrapper.body ?: "", responseWrapper.etag, false)
        } else {
            // A stored entry counts as fresh only if this index recorded the same ETag. For
            // example, after initialize the index is empty, so null differs from the stored ETag
            // and a conditional request is sent.
            val cachedEtag: String? = synchronized(cacheIndex) { cacheIndex[key] }

            when {
                cachedEtag == cached.etag -> {
                    APLogger.debug(TAG, "Value of $key etag ${cached.etag} was taken from cache")
                    return FetchResult(cached.value, cached.etag, true)
                }
                else -> {
                    val newResponse = ConnectionManager.doGetFullResponse(url, mapOf("If-None-Match" to cached.etag))
                    when {
                        newResponse.isNonModified() -> return FetchResult(cached.value, cached.etag, true)
                        else -> {
                            // A changed reply replaces the stored entry, but if it lacks a body or
                            // ETag the old entry stays while the new body is still returned.
                            cacheIfNotEmpty(key, newResponse.body, newResponse.etag, url)
                            return FetchResult(newResponse.body ?: "", newResponse.etag, false)
                        }
                    }
                }
            }
        }
    }

    fun getCached(key: String): CachedEntry? {
        // Parses the JSON written by cache into a CachedEntry; returns null when nothing is stored
        // under the key.
        return LocalStorage.get(key, namespace)?.let {
            try {
                gson.fromJson(it, CachedEntry::class.java)
            } catch (e: IOException) {
                APLogger.error(TAG, "Failed to restore cached $key", e)
                remove(key)
                null
            }
        }
    }

    /**
     * Clears only the in-memory index; stored entries remain and are revalidated with the server
     * on their next fetch.
     */
    fun initialize() = synchronized(cacheIndex) { cacheIndex.clear() }

    fun remove(key: String) {
        synchronized(cacheIndex) {
            LocalStorage.remove(key, namespace)
            cacheIndex.remove(key)
        }
        APLogger.debug(TAG, "Value $key was removed from cache")
    }
}
