/*
 * Bundles audio browser options into a Parcelable value so they can be passed through an Android
 * Bundle or Intent.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.os.Parcelable
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackType
import kotlinx.parcelize.Parcelize

/**
 * Only the two duration fields have no default, so callers must always supply them.
 */
@Parcelize
data class MusicLibraryArgs(
    val observeActiveAudioTrack: Boolean = false,
    val lastTrack: TrackData? = null,
    val trackType: TrackType = TrackType.ALL,
    val minTrackDurationMs: Long,
    val videoDurationMs: Long
) : Parcelable
