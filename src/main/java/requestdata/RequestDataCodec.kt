package requestdata

import com.calletro.util.APLogger
import com.calletro.util.serialization.SerializationUtils
import com.google.android.exoplayer2.offline.Download
import com.google.gson.JsonParseException

/**
 * A download request's data: the caller's data map as JSON. Its "name" is the download's key, its
 * "title" is shown to the user, and an "expires_at" time (milliseconds since the epoch) ends it.
 */
object RequestDataCodec {
    private const val TAG = "RequestDataCodec"
    private const val KEY = "name"
    private const val EXPIRES_AT = "expires_at"

    fun encodeData(dataMap: Map<String, Any>): ByteArray =
        SerializationUtils.getGson().toJson(dataMap).toByteArray()

    /** The data map of the download, or null when its data is no JSON object with a key. */
    fun decodeData(data: ByteArray?, download: Download): Map<*, *>? {
        val map = decode(data)?.takeIf { it[KEY] is String }
        if (map == null) APLogger.warn(TAG, "No data map in download ${download.request.id}")
        return map
    }

    fun keyOf(data: Map<*, *>): String = data[KEY] as String

    fun isExpired(data: Map<*, *>): Boolean =
        (data[EXPIRES_AT] as? Number)?.let { it.toLong() <= System.currentTimeMillis() } ?: false

    /** The key in the data, "" when it has none. */
    fun keyFromData(data: ByteArray?): String = decode(data)?.get(KEY) as? String ?: ""

    internal fun decode(data: ByteArray?): Map<*, *>? = try {
        data?.let { SerializationUtils.fromJson(String(it), Map::class.java) }
    } catch (e: JsonParseException) {
        null
    }
}
