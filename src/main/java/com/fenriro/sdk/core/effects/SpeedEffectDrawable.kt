package com.fenriro.sdk.core.effects

/**
 * A time effect: plays its span at [speed] times the normal rate.
 */
interface SpeedEffectDrawable : EffectDrawable {
    val speed: Float
}
