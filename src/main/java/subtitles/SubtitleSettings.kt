package subtitles

import com.calletro.storage.LocalStorage

/** The subtitles the user chose, kept in local storage (by JS): a language, or none when subtitles are off. */
object SubtitleSettings {
    fun selectedSubtitle(): String? = LocalStorage.get("selected_subtitle")
}
