package com.fenriro.sdk.effects.ve.speed

/**
 * Plays its span at half speed.
 */
class SlowMotionEffectDrawable : BaseSpeedEffectDrawable() {
    override val speed = 0.5f
    override val type = 3
}

/**
 * Plays its span at double speed.
 */
class RapidEffectDrawable : BaseSpeedEffectDrawable() {
    override val speed = 2f
    override val type = 3
}
