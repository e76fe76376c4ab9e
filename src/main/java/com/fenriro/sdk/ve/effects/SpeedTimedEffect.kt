/*
 * A timed effect built around a SpeedEffectDrawable. By default it starts at TimeBundle(0, 0) with
 * total 0. The default end puts Int.MAX_VALUE in one TimeBundle field and in endTotal, using the
 * sentinel that the base class reads as open-ended.
 */
package com.fenriro.sdk.ve.effects

import com.fenriro.sdk.core.effects.SpeedEffectDrawable
import com.fenriro.sdk.ve.domain.TimeBundle

class SpeedTimedEffect(
    effectDrawable: SpeedEffectDrawable,
    startTimeBundle: TimeBundle = TimeBundle(0, 0),
    startTotal: Int = 0,
    endTimeBundle: TimeBundle = TimeBundle(0, Int.MAX_VALUE),
    endTotal: Int = Int.MAX_VALUE
) : TypedTimedEffect<SpeedEffectDrawable>(
    drawable = effectDrawable,
    startW = startTimeBundle.window,
    startT = startTimeBundle.time,
    startTotal = startTotal,
    endW = endTimeBundle.window,
    endT = endTimeBundle.time,
    endTotal = endTotal
) {

    /**
     * Read from the drawable on each access, so it follows later changes to the drawable's speed.
     */
    val speedValue get() = drawable.speed

    override fun toString(): String {
        return "SpeedTimedEffect{" +
                super.toString()
    }
}
