/*
 * Returns a copy of an Effects with a watermark pushed on top of its visual stack, leaving the
 * receiver unchanged; the speed stack is copied as is.
 */
package com.fenriro.sdk.ve.ext

import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.effects.watermark.WatermarkAlignment
import com.fenriro.sdk.ve.effects.watermark.WatermarkBuilder
import java.util.Stack

fun Effects.withWatermark(watermarkBuilder: WatermarkBuilder, alignment: WatermarkAlignment): Effects {
    // The new stacks hold the same effect objects, so the push below changes only the copy's stack
    // and never the receiver's.
    val clonedVisualStack = Stack<VisualTimedEffect>().apply { addAll(this@withWatermark.visualStack) }
    val clonedSpeedStack = Stack<SpeedTimedEffect>().apply { addAll(this@withWatermark.speedStack) }
    val clonedEffects = Effects(clonedVisualStack, clonedSpeedStack)

    val watermarkDrawable = watermarkBuilder.buildWatermarkObject(alignment)
    if (watermarkDrawable != null) {
        clonedEffects.visualStack.push(VisualTimedEffect(watermarkDrawable))
    }
    return clonedEffects
}
