package com.fenriro.sdk.ve.effects

import com.fenriro.sdk.core.Copyable
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.ve.domain.TimeBundle

/**
 * Default bounds run from zero to Int.MAX_VALUE for window, time and total.
 */
class VisualTimedEffect(
    effectDrawable: VisualEffectDrawable,
    startTimeBundle: TimeBundle = TimeBundle(0, 0),
    startTotal: Int = 0,
    endTimeBundle: TimeBundle = TimeBundle(Int.MAX_VALUE, Int.MAX_VALUE),
    endTotal: Int = Int.MAX_VALUE
) : TypedTimedEffect<VisualEffectDrawable>(
    effectDrawable,
    startTimeBundle.window,
    startTimeBundle.time,
    startTotal,
    endTimeBundle.window,
    endTimeBundle.time,
    endTotal
), Copyable<VisualTimedEffect> {

    override fun toString() = "VisualTimedEffect{" + super.toString()

    /**
     * Multiplies the corners of a rect placed drawable (pixels of the size it was placed on) by
     * [scale], so that it keeps its place on a video of another size. Other drawables stay.
     */
    fun scaleRectParams(scale: Float) {
        val rect = drawable.renderParamsProvider as? RectParams ?: return
        val corners = rect.getRenderParams()?.let { buffer -> FloatArray(8) { buffer.get(it) * scale } } ?: return
        rect.set(
            corners[0], corners[1], corners[2], corners[3],
            corners[4], corners[5], corners[6], corners[7]
        )
    }

    override fun createCopy() = VisualTimedEffect(
        (drawable as? Copyable<*>)?.run {
            createCopy() as? VisualEffectDrawable
        } ?: drawable,
        TimeBundle(startWindow, startTime),
        startTotal,
        TimeBundle(endWindow, endTime),
        endTotal
    )
}
