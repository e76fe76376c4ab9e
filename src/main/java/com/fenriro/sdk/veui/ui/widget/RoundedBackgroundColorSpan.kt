/*
 * Paints a rounded rectangle behind each line of a TextView, spanning the line's text extent
 * widened by padding plus its full line height. Geometry comes from the weakly held TextView's
 * layout, not from the bounds passed to drawBackground. One Path and one RectF are reused for
 * every line.
 */
package com.fenriro.sdk.veui.ui.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.style.LineBackgroundSpan
import android.util.Log
import android.widget.TextView
import java.lang.ref.WeakReference

internal class RoundedBackgroundColorSpan(
    color: Int,
    textView: TextView,
    private val padding: Float,
    private val radius: Float
) : LineBackgroundSpan {
    private val textViewOwner: WeakReference<TextView> = WeakReference(textView)
    private val rect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
    }

    private val path: Path = Path()

    /**
     * True when the line holds at most one pixel of text: with padding 8, an empty line is 16
     * wide, which is within 17, so nothing is drawn.
     */
    private fun isLineEmpty(rect: RectF): Boolean = rect.width() <= 2 * padding + 1

    override fun drawBackground(
        canvas: Canvas,
        p: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        lnum: Int
    ) {
        calculatePath(lnum)
        canvas.drawPath(path, paint)
    }

    private fun calculatePath(lnum: Int) {
        path.reset()
        val layout: Layout? =
            textViewOwner.get()?.layout ?: Log.w(TAG, "Try to get access to view that was destroyed.").let { null }
        // The path was already reset, so the drawPath that follows paints nothing once the view is
        // gone.
        layout ?: return

        rect.set(
            layout.getLineLeft(lnum) - padding,
            layout.getLineTop(lnum).toFloat(),
            layout.getLineRight(lnum) + padding,
            layout.getLineBottom(lnum).toFloat()
        )

        if (isLineEmpty(rect)) return

        // Top
        path.moveTo(rect.left + radius, rect.top)
        // Each corner is a quadratic curve whose control point is the rectangle corner, so radius
        // sets how far the rounding reaches along each side.
        path.quadTo(rect.left, rect.top, rect.left, rect.top + radius)

        // Left
        path.lineTo(rect.left, rect.bottom - radius)
        path.quadTo(rect.left, rect.bottom, rect.left + radius, rect.bottom)

        // Bottom
        path.lineTo(rect.right - radius, rect.bottom)
        path.quadTo(rect.right, rect.bottom, rect.right, rect.bottom - radius)

        // Right
        path.lineTo(rect.right, rect.top + radius)
        path.quadTo(rect.right, rect.top, rect.right - radius, rect.top)
        path.close()
    }

    companion object {
        private const val TAG = "RoundedBackgroundColor"
    }
}
