/*
 * Clips an image view's drawing to a rounded rectangle. The radius is read once from the layout
 * attributes, the clip path is rebuilt on each size change, and each draw clips the canvas to that
 * path before the image is drawn.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.fenriro.sdk.core.ui.R

/**
 * Image view clipped to a rounded rectangle with one radius for all four corners.
 */
class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attr, defStyle) {

    private val cornersPath = Path()
    private val cornerRadius: Float

    init {
        context.obtainStyledAttributes(attr, R.styleable.RoundedImageView).apply {
            // A missing attribute gives 0, which leaves the corners square.
            cornerRadius = getDimension(R.styleable.RoundedImageView_rounded_image_corner_radius, 0f)
        }.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // reset drops the rectangle built for the previous size; without it, each resize would add
        // one more shape to the same path.
        cornersPath.reset()
        cornersPath.addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), cornerRadius, cornerRadius, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(cornersPath)
        super.onDraw(canvas)
    }
}
