/*
 * Serializable value holding a session type, its list of video details and an optional music
 * track.
 */
package com.fenriro.sdk.core.data

import com.fenriro.sdk.core.media.VideoDetails

import java.io.Serializable

data class Session(
    val type: SessionType,
    val videoRecords: List<VideoDetails>,
    val musicTrack: TrackData?
) : Serializable
