/*
 * Draws coloured effect spans as full-height bars across a timeline strip clipped to rounded
 * corners, and reports touches as fractions of the view's width. Assigning effectsList triggers a
 * redraw, and onDraw maps each entry's start and end fractions to pixels, mirroring them in
 * right-to-left layouts. The rounded clip path is rebuilt both when the radius is set and when the
 * size changes, so setCornerRadius works whether it is called before or after layout.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition

class TimelineEffectsView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    private val rect = Rect()
    private val paint = Paint()
    private var cornersPath = Path()

    var effectsList = ArrayList<TimeLineEntryPosition>()
        set(value) {
            field = value
            invalidate()
        }
    private var cornerRadius = 0f

    /**
     * Before the first layout, width and height are zero and the path stays empty; onSizeChanged
     * later rebuilds it with the stored radius.
     */
    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        cornersPath.reset()
        cornersPath.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
        invalidate()
    }

    interface OnTouchCallback {
        fun touchDown(percentagePosition: Float)
        fun touchMove(percentagePosition: Float)
        fun touchUp(percentagePosition: Float)
    }

    var onTouchCallback: OnTouchCallback? = null

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(cornersPath)
        super.onDraw(canvas)

        effectsList.forEach {
            paint.color = it.colorInt

            // In RTL the span is mirrored: with width 200, start 0.1 and end 0.3 give left 20 and
            // right 60 in LTR, but left 140 and right 180 in RTL.
            val (left, right) = if (layoutDirection == LAYOUT_DIRECTION_LTR) {
                (it.startPosition * width).toInt() to (it.endPosition * width).toInt()
            } else {
                width - (it.endPosition * width).toInt() to width - (it.startPosition * width).toInt()
            }

            rect.set(left, 0, right, height)

            canvas.drawRect(rect, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cornersPath.reset()
        cornersPath.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
    }


    /**
     * Returning true for every event keeps the gesture stream coming after ACTION_DOWN. Positions
     * are not clamped, so dragging past an edge yields values below 0 or above 1. Other actions,
     * such as cancel, are only logged.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let { motionEvent ->
            val percentagePosition = event.x / width
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> onTouchCallback?.touchDown(percentagePosition)
                MotionEvent.ACTION_MOVE -> onTouchCallback?.touchMove(percentagePosition)
                MotionEvent.ACTION_UP -> onTouchCallback?.touchUp(percentagePosition)
                else -> {
                    Log.e(TAG, "wrong motion effect")
                }
            }
        }
        return true
    }

    companion object {
        private const val TAG = "TimelineEffectsView"
    }
}
