package com.fenriro.sdk.ve.slideshow

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Size

/**
 * Keeps the whole picture in the frame at its own aspect, centred, the rest left black. A
 * 1000x1000 picture in 1080x1920 fills 0..1080 across and 420..1500 down.
 */
class ScalerBalanced : BaseScaler() {
    override fun makeScaleRect(viewport: Size, bitmap: Bitmap): Rect {
        val rect = Rect(0, 0, viewport.width, viewport.height)
        val aspect = bitmap.height.toFloat() / bitmap.width
        if (aspect > viewport.height.toFloat() / viewport.width) {
            correctW(viewport, aspect, rect)
        } else {
            correctH(viewport, aspect, rect)
        }
        return rect
    }
}
