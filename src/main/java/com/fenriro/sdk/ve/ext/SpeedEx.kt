package com.fenriro.sdk.ve.ext

import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import kotlin.math.roundToLong

/**
 * Where [durationMs] of video from the total position [fromMs] ends on the timeline, measured
 * from where [fromMs] lies, once the speed effects have played it faster or slower: each
 * millisecond inside an effect lasts 1 / speed. With one 2x effect over 1000..3000, 4000 ms from
 * 0 gives 3000.
 */
fun List<SpeedTimedEffect>.getSpeedPosition(durationMs: Long, fromMs: Long = 0): Long =
    (speedPosition(fromMs + durationMs) - speedPosition(fromMs)).roundToLong()

/**
 * The other way round: how much video from the total position [fromMs] the speed effects play in
 * [durationMs] of timeline. With one 2x effect over 1000..3000, 1000 ms from 1000 gives 2000.
 */
fun getNormalPosition(speedEffects: List<SpeedTimedEffect>, durationMs: Long, fromMs: Long): Long {
    val target = speedEffects.speedPosition(fromMs.toDouble()) + durationMs
    // The timeline position grows with the video position, so halving finds where it is reached.
    var low = fromMs.toDouble()
    var high = fromMs + durationMs * maxOf(1.0, speedEffects.maxOfOrNull { it.speedValue.toDouble() } ?: 1.0)
    repeat(64) {
        val middle = (low + high) / 2
        if (speedEffects.speedPosition(middle) < target) low = middle else high = middle
    }
    return (high - fromMs).roundToLong()
}

private fun List<SpeedTimedEffect>.speedPosition(totalMs: Long): Double = speedPosition(totalMs.toDouble())

private fun List<SpeedTimedEffect>.speedPosition(totalMs: Double): Double {
    var position = totalMs
    forEach { effect ->
        val start = effect.startTotal.toDouble().coerceAtLeast(0.0)
        val end = minOf(effect.endTotal.toDouble(), totalMs)
        if (end > start) {
            val inside = end - start
            position += inside / effect.speedValue - inside
        }
    }
    return position
}
