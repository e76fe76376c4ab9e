/*
 * Pairs a Rect with an optional Shape as one immutable value.
 */
package com.fenriro.sdk.core.pip.params

import android.graphics.Rect
import android.graphics.drawable.shapes.Shape

data class PiPParamsSourceDrawData(
    val rect: Rect,
    val shape: Shape?,
)
