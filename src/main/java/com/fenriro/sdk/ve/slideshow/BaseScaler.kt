/*
 * Scales a bitmap onto a black canvas of the viewport size, drawn into a rectangle that subclasses
 * choose. correctW and correctH help subclasses fit the image by centering an inset span along one
 * axis.
 */
package com.fenriro.sdk.ve.slideshow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Size

abstract class BaseScaler : Scaler {
    /**
     * @param viewport image output size
     * @param bitmap the image to be scaled
     * @param recycle recycles source bitmap while scaling
     */
    final override fun scale(viewport: Size, bitmap: Bitmap, recycle: Boolean): Bitmap {
        val output = Bitmap.createBitmap(viewport.width, viewport.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // Paints the canvas opaque black, so any area outside the scale rectangle stays black.
        canvas.drawARGB(255, 0, 0, 0)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        // A null source rect draws the whole bitmap, stretched into the destination rectangle.
        canvas.drawBitmap(bitmap, null, makeScaleRect(viewport, bitmap), paint)
        if (recycle) bitmap.recycle()
        return output
    }

    abstract fun makeScaleRect(viewport: Size, bitmap: Bitmap): Rect
    protected fun correctW(wh: Size, aspect: Float, rect: Rect) {
        // The horizontal span is height/aspect, centered; for example, 1000x500 with aspect 1
        // gives l=500, so left=250 and right=750.
        val l: Float = wh.width.toFloat() - wh.height.toFloat() / aspect
        rect.left = (l / 2).toInt()
        rect.right = (wh.width.toFloat() - l / 2).toInt()
    }

    protected fun correctH(wh: Size, aspect: Float, rect: Rect) {
        // The vertical span is aspect*width, centered by trimming t/2 from the top and from the
        // bottom.
        val t: Float = wh.height.toFloat() - aspect * wh.width.toFloat()
        rect.top = (t / 2).toInt()
        rect.bottom = (wh.height - t / 2).toInt()
    }
}
