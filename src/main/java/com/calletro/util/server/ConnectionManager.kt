/*
 * Sends GET requests through one shared OkHttp client and turns each answer either into a
 * ResponseWrapper holding code, body text and headers, or into an APConnectionException.
 */
package com.calletro.util.server

import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.plugin.xray.network.RequestManipulator
import com.calletro.util.exception.APException
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * The app's HTTP client.
 */
object ConnectionManager {
    /**
     * Built on first use. The interceptor checks DynamicInterceptors on every request, so enabling
     * it routes later calls through the one RequestManipulator without rebuilding the client.
     */
    private val client: OkHttpClient by lazy {
        val redirects = RequestManipulator()
        OkHttpClient.Builder().addInterceptor { if (DynamicInterceptors.isEnabled()) redirects.intercept(it) else it.proceed(it.request()) }.build()
    }

    /**
     * GETs [url] with the given request headers. A 2xx or 304 answer comes back whole; any other
     * code, or a failed connection (code 0), throws APException.APConnectionException.
     */
    @JvmStatic
    fun doGetFullResponse(url: String, headers: Map<String, String>?): ResponseWrapper {
        val request = Request.Builder().url(url).apply {
            headers?.forEach { (name, value) -> header(name, value) }
        }.build()
        try {
            client.newCall(request).execute().use { response ->
                val wrapper = ResponseWrapper(
                    response.code(),
                    response.body()?.string(),
                    response.headers().names().associateWith { response.header(it)!! }
                )
                if (!response.isSuccessful && !wrapper.isNonModified()) {
                    throw APException.APConnectionException(response.code(), "GET $url answered ${response.code()}")
                }
                return wrapper
            }
        } catch (e: IOException) {
            // The APConnectionException thrown above is not an IOException, so it passes through
            // unchanged; only transport failures get code 0.
            throw APException.APConnectionException(0, "GET $url failed: ${e.message}")
        }
    }
}

val ResponseWrapper.etag: String?
    get() = headers.entries.firstOrNull { it.key.equals("ETag", ignoreCase = true) }?.value

fun ResponseWrapper.isNonModified() = code == 304
