package com.fenriro.sdk.ve.ext

import com.fenriro.sdk.ve.effects.SpeedTimedEffect

/**
 * Where [durationMs] of video from the total position [fromMs] ends on the timeline, measured
 * from where [fromMs] lies, once the speed effects have played it faster or slower: each
 * millisecond inside an effect lasts 1 / speed. With one 2x effect over 1000..3000, 4000 ms from
 * 0 gives 3000.
 */
fun List<SpeedTimedEffect>.getSpeedPosition(durationMs: Long, fromMs: Long = 0): Long =
    speedPosition(fromMs + durationMs) - speedPosition(fromMs)

private fun List<SpeedTimedEffect>.speedPosition(totalMs: Long): Long {
    var position = totalMs.toDouble()
    forEach { effect ->
        val start = effect.startTotal.toLong().coerceAtLeast(0)
        val end = minOf(effect.endTotal.toLong(), totalMs)
        if (end > start) {
            val inside = (end - start).toDouble()
            position += inside / effect.speedValue - inside
        }
    }
    return position.toLong()
}
