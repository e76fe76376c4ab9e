package com.fenriro.sdk.ve.slideshow

import android.graphics.Bitmap
import android.util.Size

/**
 * Fits a picture into a video frame of the viewport's size.
 */
interface Scaler {
    fun scale(viewport: Size, bitmap: Bitmap, recycle: Boolean): Bitmap
}

/**
 * Loads a picture into a GL texture, scaled by [Scaler], and gives the picture's own size.
 */
interface TextureLoader {
    fun load(textureID: Int, scaler: Scaler): Size?
}
