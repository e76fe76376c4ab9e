package com.fenriro.sdk.core.effects

/**
 * The fade fitted into an effect of [durationMs]: when the fade in and fade out together are
 * longer than the effect, both shrink in proportion so that they fill it exactly.
 */
fun FadeEffect.recalculated(durationMs: Long): FadeEffect {
    val total = fadeInDurationMs + fadeOutDurationMs
    if (total <= durationMs) return this
    if (durationMs <= 0) return FadeEffect.EMPTY
    val fadeIn = fadeInDurationMs * durationMs / total
    return FadeEffect(fadeIn, durationMs - fadeIn)
}
