package com.fenriro.sdk.veui.domain

import android.util.Size
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import kotlin.math.cos
import kotlin.math.sin

/**
 * Placement of an object effect in video pixels: the top-left corner [x], [y] and the size
 * [width] x [height] before [scale] and [rotation] (degrees, about the centre) apply.
 */
data class ObjectEffectCoordinatesParams(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val scale: Float,
    val rotation: Float
) {
    val centerX: Float get() = x + width / 2
    val centerY: Float get() = y + height / 2

    companion object {
        /**
         * Moves [effect] with a group (the captions) whose placement changed from [origin] to
         * [target]: the effect's centre keeps its offset from the group's centre, scaled by the
         * group's scale change and turned by its rotation change, and the effect takes the same
         * scale change and rotation change.
         */
        fun recalculateEffectCoordinates(
            effect: ObjectEffect,
            origin: ObjectEffectCoordinatesParams,
            target: ObjectEffectCoordinatesParams
        ): ObjectEffectCoordinatesParams {
            val params = effect.coordinatesParams
            val scaleFactor = if (origin.scale == 0f) 1f else target.scale / origin.scale
            val rotationDelta = target.rotation - origin.rotation
            val radians = Math.toRadians(rotationDelta.toDouble())
            val dx = (params.centerX - origin.centerX) * scaleFactor
            val dy = (params.centerY - origin.centerY) * scaleFactor
            val newCenterX = target.centerX + (dx * cos(radians) - dy * sin(radians)).toFloat()
            val newCenterY = target.centerY + (dx * sin(radians) + dy * cos(radians)).toFloat()
            return params.copy(
                x = newCenterX - params.width / 2,
                y = newCenterY - params.height / 2,
                scale = params.scale * scaleFactor,
                rotation = params.rotation + rotationDelta
            )
        }
    }
}

/**
 * An effect of [width] x [height] video pixels centred in a video of [videoSize], unrotated.
 */
fun getCenterEffectCoordinatesParams(
    width: Int,
    height: Int,
    videoSize: Size,
    scale: Float = 1f
): ObjectEffectCoordinatesParams = ObjectEffectCoordinatesParams(
    x = (videoSize.width - width) / 2f,
    y = (videoSize.height - height) / 2f,
    width = width.toFloat(),
    height = height.toFloat(),
    scale = scale,
    rotation = 0f
)
