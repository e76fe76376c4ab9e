/*
 * Extensions on EditorMusicEffect for its source span as percentages, speed-adjusted duration and
 * field comparison.
 */
package com.fenriro.sdk.veui.domain.effects

import android.util.Range
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.ext.getNormalPosition

val EditorMusicEffect.positionRange: Range<Float>
    get() {
    val sourceDuration = sourceDurationMs
    // Uses the normal-speed duration, so start 2000, duration 3000 and source 10000 give
    // Range(20f, 50f).
    return Range(
        startOnSourceMs.toFloat() / sourceDuration * 100f,
        (startOnSourceMs + normalSpeedEffectDurationMs).toFloat() / sourceDuration * 100f
    )
}

/**
 * Only effectDurationMs changes and normalSpeedEffectDurationMs stays the base, so repeated calls
 * do not compound.
 */
fun EditorMusicEffect.recalculateEffect(
    speedEffects: List<SpeedTimedEffect>
): EditorMusicEffect = copy(
    effectDurationMs = getNormalPosition(speedEffects, normalSpeedEffectDurationMs, startOnTimelineMs),
)

/**
 * Leaves out fadeEffect, waveData, type, sourceArtist and initialUri, so differences only there
 * return false.
 */
fun EditorMusicEffect.notEqual(other: EditorMusicEffect): Boolean =
    uuid != other.uuid ||
            sourceUri != other.sourceUri ||
            effectDurationMs != other.effectDurationMs ||
            startOnSourceMs != other.startOnSourceMs ||
            startOnTimelineMs != other.startOnTimelineMs ||
            volume != other.volume ||
            timelineIndex != other.timelineIndex ||
            playUri != other.playUri ||
            normalSpeedEffectDurationMs != other.normalSpeedEffectDurationMs ||
            equalizerEffect != other.equalizerEffect ||
            sourceTitle != other.sourceTitle ||
            sourceDurationMs != other.sourceDurationMs
