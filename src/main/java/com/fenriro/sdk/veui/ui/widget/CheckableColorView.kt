/*
 * Draws a round color swatch, filled with one color or a gradient, with a theme-supplied
 * state-list overlay that changes when the view is activated.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.veui.R

class CheckableColorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Both color and colors drive the same oval drawable, so whichever was set last decides the
     * fill.
     */
    var color: Int = 0
        set(value) {
            field = value
            colorInternal.setColor(value)
        }

    var colors: IntArray = intArrayOf(Color.WHITE)
        set(value) {
            field = value
            colorInternal.colors = value
        }

    private val colorInternal = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    /**
     * Null when the themed drawable is not a StateListDrawable; the overlay is then neither sized,
     * drawn nor updated.
     */
    private val colorCheckableBackground: StateListDrawable? = context.getDrawable(
        context.getResIdFromAttr(R.attr.editorTextColorItemBackground)
    ) as? StateListDrawable

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        colorInternal.setBounds(0, 0, w, h)
        colorCheckableBackground?.setBounds(0, 0, w, h)
    }

    override fun onDraw(canvas: Canvas) {
        colorInternal.draw(canvas)
        // Drawn after the fill so the overlay sits on top of the swatch.
        colorCheckableBackground?.draw(canvas)
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        // The overlay shows its activated state only while the view is activated, and invalidate
        // redraws it.
        colorCheckableBackground?.state = if (activated) intArrayOf(android.R.attr.state_activated)
        else intArrayOf()
        invalidate()
    }
}
