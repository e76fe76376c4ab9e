package com.fenriro.sdk.core.ui.widget.blur

import android.graphics.Bitmap

/**
 * Blur algorithm used by BlurView: prepare for an input bitmap and radius, blur into an output of
 * the same size, release what prepare allocated.
 */
interface IBlur {
    fun prepare(buffer: Bitmap, radius: Float)

    fun blur(input: Bitmap, output: Bitmap)

    fun release()
}
