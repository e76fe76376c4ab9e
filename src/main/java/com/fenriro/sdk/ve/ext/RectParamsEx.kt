package com.fenriro.sdk.ve.ext

import android.graphics.Matrix
import com.fenriro.sdk.core.effects.RectParams

/**
 * Sets the four corners (left-top, right-top, left-bottom, right-bottom) of the rectangle at
 * [x], [y] of [width] x [height], scaled by [scale] and turned by [rotation] degrees about its
 * centre. [matrix] is a work matrix, overwritten.
 */
fun RectParams.setCoordinates(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    scale: Float,
    rotation: Float,
    matrix: Matrix
) {
    val centerX = x + width / 2
    val centerY = y + height / 2
    matrix.reset()
    matrix.setScale(scale, scale, centerX, centerY)
    matrix.postRotate(rotation, centerX, centerY)
    val corners = floatArrayOf(
        x, y,
        x + width, y,
        x, y + height,
        x + width, y + height
    )
    matrix.mapPoints(corners)
    set(
        corners[0], corners[1],
        corners[2], corners[3],
        corners[4], corners[5],
        corners[6], corners[7]
    )
}
