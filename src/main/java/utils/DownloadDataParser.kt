package utils

import requestdata.RequestDataCodec

/** Reads a download request's data (see RequestDataCodec): its title and its name, the key. */
object DownloadDataParser {
    fun parseTitle(data: ByteArray?): String? = RequestDataCodec.decode(data)?.get("title") as? String

    fun parseName(data: ByteArray?): String = RequestDataCodec.keyFromData(data)
}
