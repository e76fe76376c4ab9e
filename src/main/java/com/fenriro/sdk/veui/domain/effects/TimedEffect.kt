package com.fenriro.sdk.veui.domain.effects

import android.os.ParcelUuid

/**
 * An effect placed on the editor timeline: from [startOnTimelineMs] for [effectDurationMs]
 * milliseconds, on the timeline row [timelineIndex].
 */
interface TimedEffect {
    val uuid: ParcelUuid
    val startOnTimelineMs: Long
    val effectDurationMs: Long
    val timelineIndex: Int
}

/**
 * The timeline milliseconds the effect covers, the end excluded.
 */
val TimedEffect.timelineRangeMs: LongRange
    get() = startOnTimelineMs until startOnTimelineMs + effectDurationMs
