package com.fenriro.sdk.ve.effects.music

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect

/**
 * A sound placed on the timeline: [effectDurationMs] of [sourceUri] from [startOnSourceMs],
 * starting at [startOnTimelineMs]. Times are in milliseconds.
 */
interface MusicEffect {
    val uuid: ParcelUuid
    val sourceUri: Uri
    val playUri: Uri
    val startOnSourceMs: Long
    val startOnTimelineMs: Long
    val effectDurationMs: Long
    val normalSpeedEffectDurationMs: Long
    val volume: Float
    val fadeEffect: FadeEffect
    val equalizerEffect: EqualizerEffect?
}

/**
 * The timeline milliseconds the effect plays over, both ends included.
 */
fun MusicEffect.getAsTimelineRange(): LongRange =
    startOnTimelineMs..(startOnTimelineMs + effectDurationMs)

/**
 * The volume at the timeline position [timelinePositionMs]: [MusicEffect.volume], faded in
 * linearly from the start and out towards the end.
 */
fun MusicEffect.obtainVolume(timelinePositionMs: Int): Float {
    val fromStart = timelinePositionMs - startOnTimelineMs
    val toEnd = startOnTimelineMs + effectDurationMs - timelinePositionMs
    val fadeIn = fadeEffect.fadeInDurationMs
    val fadeOut = fadeEffect.fadeOutDurationMs
    val factor = when {
        fadeIn > 0 && fromStart < fadeIn -> fromStart.toFloat() / fadeIn
        fadeOut > 0 && toEnd < fadeOut -> toEnd.toFloat() / fadeOut
        else -> 1f
    }
    return volume * factor.coerceIn(0f, 1f)
}
