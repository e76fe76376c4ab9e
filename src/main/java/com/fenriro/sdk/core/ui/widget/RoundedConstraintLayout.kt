/*
 * Clips a ConstraintLayout's children to a rounded rectangle the size of the view. The radius can
 * come from an attribute or the property. Setting it, or any size change, rebuilds one shared
 * path, and dispatchDraw clips to that path.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import com.fenriro.sdk.core.ui.R

class RoundedConstraintLayout @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    private val cornersPath = Path()
    var cornerRadius: Int = 0
        set(value) {
            field = value
            // The path is built in onSizeChanged, which doesn't run when the size stays the same.
            onSizeChanged(width, height, width, height)
            requestLayout()
            invalidate()
        }

    init {
        context.obtainStyledAttributes(attr, R.styleable.RoundedConstraintLayout).apply {
            // The setter runs here, before layout, so the path is first built for size 0 and is
            // rebuilt once onSizeChanged receives the real size.
            cornerRadius = getDimensionPixelSize(R.styleable.RoundedConstraintLayout_constraintCornerRadius, 0)
            recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        cornersPath.reset()
        cornersPath.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius.toFloat(), cornerRadius.toFloat(), Path.Direction.CW
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Clipping here rather than in onDraw affects only the children; the background that
        // View.draw paints earlier stays unclipped.
        canvas.clipPath(cornersPath)

        super.dispatchDraw(canvas)
    }
}
