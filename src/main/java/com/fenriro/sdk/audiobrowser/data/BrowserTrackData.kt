package com.fenriro.sdk.audiobrowser.data

import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackCategory

/**
 * One row of the audio browser's list: a category to open or a track to play and download.
 */
sealed class BrowserTrackData {
    data class Category(val trackCategory: TrackCategory) : BrowserTrackData()

    data class Track(
        val durationTrackData: DurationTrackData,
        val isPlaying: Boolean = false,
        val isDownloading: Boolean = false
    ) : BrowserTrackData()
}
