/*
 * Image view that clips its content to a rounded rectangle and draws a state-list border drawable
 * over it, switched on through the activated state. The clip path and the border bounds depend on
 * the view size, so onSizeChanged rebuilds them. setCornerRadius and setBorderDrawable also
 * rebuild them from the current width and height, which are zero before the first layout, so
 * values set from XML only take real shape at the next size change.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.fenriro.sdk.core.ext.getDrawableOrNull
import com.fenriro.sdk.core.ui.R

class BorderedImageView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attr, defStyle) {

    private val cornersPath = Path()
    private var borderDrawable: StateListDrawable = StateListDrawable()
    private var cornerRadius: Float = 0f

    var drawBorder: Boolean = false
        set(value) {
            field = value
            // The activated state selects the border item of the state list, and an empty state
            // set leaves only items with no required state eligible.
            borderDrawable.state = if (field) intArrayOf(android.R.attr.state_activated) else intArrayOf()
            invalidate()
        }

    init {
        context.obtainStyledAttributes(attr, R.styleable.BorderedImageView).apply {
            val radius = getDimension(R.styleable.BorderedImageView_bordered_image_corner_radius, 0f)
            setCornerRadius(radius)
            val res = getResourceId(R.styleable.BorderedImageView_bordered_image_border_drawable, 0)
            setBorderDrawable(res)
        }.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The clip path is rebuilt from the current cornerRadius on each size change.
        cornersPath.run {
            reset()
            addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerRadius, cornerRadius, Path.Direction.CW)
        }
        borderDrawable.setBounds(0, 0, w, h)
    }

    override fun onDraw(canvas: Canvas) {
        // Clipping before super.onDraw rounds the image, and the border drawn afterwards is
        // clipped by the same path.
        canvas.clipPath(cornersPath)
        super.onDraw(canvas)
        borderDrawable.draw(canvas)
    }

    fun setCornerRadius(radius: Float) {
        this.cornerRadius = radius
        cornersPath.run {
            reset()
            addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerRadius, cornerRadius, Path.Direction.CW)
        }
        invalidate()
    }

    fun setBorderDrawable(@DrawableRes res: Int) {
        // A missing resource, or one that is not a StateListDrawable, falls back to an empty state
        // list, which draws nothing.
        borderDrawable = context.getDrawableOrNull(res) as? StateListDrawable ?: StateListDrawable()
        borderDrawable.setBounds(0, 0, width, height)
        // A freshly loaded drawable starts in its default state, so the current drawBorder value
        // is applied to it again.
        borderDrawable.state = if (drawBorder) intArrayOf(android.R.attr.state_activated) else intArrayOf()

        requestLayout()
        invalidate()
    }
}
