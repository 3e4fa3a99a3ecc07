package tracks

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Tracks

/** The audio, text and video tracks of the current media, each with whether it is selected. */
class TracksState(tracks: Tracks) {
    val audio = formats(tracks, C.TRACK_TYPE_AUDIO)
    val text = formats(tracks, C.TRACK_TYPE_TEXT)
    val video = formats(tracks, C.TRACK_TYPE_VIDEO)

    /** The index of the selected track, -1 when none is. */
    fun selectedAudioIndex() = audio.indexOfFirst { it.second }

    fun selectedTextIndex() = text.indexOfFirst { it.second }

    fun selectedVideoIndex() = video.indexOfFirst { it.second }

    private fun formats(tracks: Tracks, type: Int): List<Pair<Format, Boolean>> = tracks.groups.filter { it.type == type }
        .flatMap { group -> (0 until group.length).map { group.getTrackFormat(it) to group.isTrackSelected(it) } }
}
