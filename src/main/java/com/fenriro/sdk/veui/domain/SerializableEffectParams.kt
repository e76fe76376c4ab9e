package com.fenriro.sdk.veui.domain

/**
 * An editor effect in the plain form that the session JSON stores: where it starts on the
 * timeline and how long it lasts, in milliseconds.
 */
interface SerializableEffectParams {
    val startOnTimelineMs: Long
    val effectDurationMs: Long

    /** Where the effect ends on the timeline. */
    val endOnTimelineMs: Long
        get() = startOnTimelineMs + effectDurationMs
}
