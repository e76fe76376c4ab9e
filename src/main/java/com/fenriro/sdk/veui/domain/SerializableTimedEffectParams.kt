/*
 * Plain data describing a timed effect: drawable class, timeline start, duration, type and extra
 * text.
 */
package com.fenriro.sdk.veui.domain

data class SerializableTimedEffectParams (
    val drawableClassName: String,
    override val startOnTimelineMs: Long,
    override val effectDurationMs: Long,
    val type: Int,
    val additionalInfo: String
) : SerializableEffectParams
