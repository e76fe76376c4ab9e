/*
 * Renders a list of text lines into one ARGB_8888 bitmap, optionally with a rounded background
 * behind each line. The public extension measures every line, sizes the canvas from the widest
 * line and the line count, and then calls drawBackground before drawText so the text is painted
 * over the backgrounds. Both helpers apply the same gravity to place each line horizontally, and
 * they share the line height descent minus ascent.
 */
package com.fenriro.sdk.core.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.view.Gravity

/**
 * @param backgroundPaint - background paint will be filled with background color and alpha value
 * @param isTextFillBackground - if true, colored background will be filling text width
 * @param gravity - specifies alignment strategy.Possible values:
 *  [Gravity.START], [Gravity.CENTER], [Gravity.END]
 * @param padding - inner padding in pixels for background behind text
 * @param radius - border radius for background behind text
 */
fun List<String>.multipleTextAsBitmap(
        textPaint: TextPaint,
        backgroundPaint: Paint,
        isTextFillBackground: Boolean,
        gravity: Int,
        padding: Float,
        radius: Float
): Bitmap {
    val text = this
    val linesWidthList = text.map {
        textPaint.measureText(it)
    }
    // An empty list makes maxOf throw NoSuchElementException, so callers must pass at least one
    // line.
    val maxLinesWidth = linesWidthList.maxOf { it }

    // The 0.5 is added before the toInt truncation so that fractional widths round up: a widest
    // line of 100 with padding 10 gives 120.5 and a bitmap 120 pixels wide.
    val cWidth = maxLinesWidth + 0.5f + 2f * padding
    val cHeight = ((textPaint.descent() - textPaint.ascent() + 0.5f) * text.size + 2f * padding).toInt()
    val bitmap = Bitmap.createBitmap(cWidth.toInt(), cHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Backgrounds are drawn first so that the text drawn afterwards stays on top.
    if (isTextFillBackground) {
        drawBackground(
                canvas,
                backgroundPaint,
                text,
                linesWidthList,
                textPaint.descent() - textPaint.ascent(),
                cWidth,
                gravity,
                padding,
                radius
        )
    }

    drawText(canvas, textPaint, cWidth, text, gravity, padding)
    return bitmap
}

private fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        textLines: List<String>,
        linesWidthList: List<Float>,
        cHeight: Float,
        cWidth: Float,
        gravity: Int,
        padding: Float,
        radius: Float
) {
    val rect = RectF()

    // With cWidth 120.5, padding 10 and a line width of 60, CENTER gives x = 20.25 and END gives x
    // = 40.5, so the rectangle, 80 wide, ends at 120.5.
    fun calculateX(lineWidth: Float) = when (gravity) {
        Gravity.CENTER -> (cWidth - lineWidth - padding * 2) / 2
        Gravity.END -> cWidth - padding * 2 - lineWidth
        else -> 0f
    }

    // Empty lines get no background, but they still take up a row because the row's top is index
    // times the line height.
    linesWidthList.zip(textLines).forEachIndexed { index, linesData ->
        if (linesData.second.isNotEmpty()) {
            val x = calculateX(linesData.first)
            rect.set(
                    x,
                    index * cHeight,
                    x + linesData.first + padding * 2,
                    (index + 1) * cHeight
            )
            canvas.drawPath(createBackgroundPath(rect, radius), paint)
        }
    }
}

/**
 * Each corner is a quadratic curve whose control point is the rectangle's corner, which rounds all
 * four corners by radius.
 */
private fun createBackgroundPath(rect: RectF, radius: Float) = Path().apply {
    moveTo(rect.left + radius, rect.top)
    quadTo(rect.left, rect.top, rect.left, rect.top + radius)
    lineTo(rect.left, rect.bottom - radius)
    quadTo(rect.left, rect.bottom, rect.left + radius, rect.bottom)
    lineTo(rect.right - radius, rect.bottom)
    quadTo(rect.right, rect.bottom, rect.right, rect.bottom - radius)
    lineTo(rect.right, rect.top + radius)
    quadTo(rect.right, rect.top, rect.right - radius, rect.top)
    close()
}

private fun drawText(canvas: Canvas, paint: Paint, cWidth: Float, text: List<String>, gravity: Int, padding: Float) {
    // Starting the baseline at minus ascent puts the top of the first line's glyphs at y = 0.
    var textYCoordinate = -paint.ascent()

    fun calculateX(textLine: String) = when (gravity) {
        Gravity.CENTER -> (cWidth - paint.measureText(textLine)) / 2
        Gravity.END -> cWidth - paint.measureText(textLine) - padding
        else -> padding
    }

    text.forEach {
        canvas.drawText(it, calculateX(it), textYCoordinate, paint)
        // Each following baseline moves down by one line height, the same step that drawBackground
        // uses for its rows.
        textYCoordinate += paint.descent() - paint.ascent()
    }
}
