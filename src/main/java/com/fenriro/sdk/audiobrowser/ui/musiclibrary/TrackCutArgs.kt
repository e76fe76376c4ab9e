package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.os.Parcelable
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import kotlinx.parcelize.Parcelize

/**
 * The track to cut and the length of the video it goes with.
 */
@Parcelize
data class TrackCutArgs(
    val track: DurationTrackData,
    val videoDurationMs: Long
) : Parcelable
