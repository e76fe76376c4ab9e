package com.fenriro.sdk.ve.flow.session

import com.fenriro.sdk.core.data.TrackData

/**
 * One music effect to build from the camera's track: the track, where it starts on the timeline,
 * where it starts in the source, and how long it plays.
 */
internal data class TrackEffectInfo(
    val trackData: TrackData,
    val startOffsetMs: Long,
    val startOffsetMsOnSource: Long,
    val durationMs: Long
)

/**
 * A stretch of the timeline where the camera's track plays, and how far into the track it starts.
 */
internal data class AudioEffectInfo(
    val playbackRange: LongRange,
    val playbackOffset: Long
)
