/*
 * Draws the notice at the device's screen density. It sizes the bitmap to the measured text plus
 * equal padding on every side, fills it with a translucent dark colour and draws the text in
 * white. Each read of the property builds a new bitmap, so callers that keep it own that copy.
 */
package com.fenriro.sdk.ve.effects.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * The watermark put on videos when the licence does not cover export or playback: a notice on a
 * dark plate, drawn afresh on each read.
 */
class ExpiredTokenWatermarkProvider(private val context: Context) : WatermarkProvider {

    override val watermarkBitmap: Bitmap
        get() {
            val density = context.resources.displayMetrics.density
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = TEXT_SIZE_DP * density
            }
            // At density 2 the text is 32 px and the padding 16 px, so the bitmap is 32 px wider
            // than the text.
            val padding = (PADDING_DP * density).toInt()
            val width = paint.measureText(TEXT).toInt() + 2 * padding
            val height = (paint.descent() - paint.ascent()).toInt() + 2 * padding
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                val canvas = Canvas(this)
                canvas.drawColor(PLATE_COLOR)
                // Ascent is negative, so a baseline at padding minus ascent puts the text's top at
                // the padding.
                canvas.drawText(TEXT, padding.toFloat(), padding - paint.ascent(), paint)
            }
        }

    private companion object {
        const val TEXT = "Video Editor token expired"
        const val TEXT_SIZE_DP = 16f
        const val PADDING_DP = 8f
        const val PLATE_COLOR = 0x99000000.toInt()
    }
}
