package com.calletro.quickbrickplayerplugin.helper

/**
 * Reads the player's entry: {"id", "title", "content": {"src": media URL},
 * "extensions": {"video_ads": ads URL, "allow_screen_sleep": true}}.
 */
object EntryHelpers {
    fun contentUrl(entry: Map<String, Any>): String? = (entry["content"] as? Map<*, *>)?.get("src") as? String

    fun adsUrl(entry: Map<String, Any>): String? = extension(entry, "video_ads") as? String

    fun allowsScreenSleep(entry: Map<String, Any>): Boolean = extension(entry, "allow_screen_sleep") == true

    private fun extension(entry: Map<String, Any>, name: String) = (entry["extensions"] as? Map<*, *>)?.get(name)
}
