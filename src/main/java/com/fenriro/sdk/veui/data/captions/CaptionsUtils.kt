package com.fenriro.sdk.veui.data.captions

import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import com.fenriro.sdk.veui.domain.effects.isCaptionEffect

/**
 * Finds captions on the timeline.
 */
class CaptionsUtils {

    /**
     * The caption to seek to from [positionMs]: the one playing there, else the next one, else
     * the last one before it; null when [effects] hold no caption.
     */
    fun findClosestSeekPosition(positionMs: Int, effects: List<ObjectEffect>): ObjectEffect? {
        val captions = effects.filter { it.isCaptionEffect() }.sortedBy { it.startOnTimelineMs }
        val position = positionMs.toLong()
        return captions.firstOrNull { position >= it.startOnTimelineMs && position <= it.calculateRightCorner() }
            ?: captions.firstOrNull { it.startOnTimelineMs > position }
            ?: captions.lastOrNull()
    }
}

/**
 * The timeline millisecond where the effect ends.
 */
fun TimedEffect.calculateRightCorner(): Long = startOnTimelineMs + effectDurationMs
