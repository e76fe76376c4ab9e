/*
 * Draws a horizontal bar in which each duration in durationList becomes a segment whose width is
 * proportional to its share of maxDurationMs, followed by a divider. setDurationList replaces the
 * segments and clears the highlight. update then changes one segment's duration and highlights it
 * in the fit or limit color. The rounded clipping path is rebuilt in onSizeChanged from the
 * current bounds.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.fenriro.sdk.veui.R

class DurationTimeLineView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {
    private var maxDurationMs: Long = 0L
    /**
     * Index of the highlighted segment; -1 highlights none.
     */
    private var checkedPosition: Int = 1
    private var limitExceeded: Boolean = false

    private val durationList = mutableListOf<Long>()

    private val stableItemPaint = Paint()
    private val changeableItemPaint = Paint()
    private val splitFragmentPaint = Paint()
    private val cornersPath = Path()

    private val backgroundColor: Int
    private val dividerColor: Int
    private val stableColor: Int
    private val fitColor: Int
    private val limitColor: Int
    private val dividerWidth: Int
    private val cornerRadius: Float

    init {
        context.obtainStyledAttributes(attr, R.styleable.DurationTimeLineView).apply {
            backgroundColor = getColor(R.styleable.DurationTimeLineView_timeline_duration_background_color, 0)
            dividerColor = getColor(R.styleable.DurationTimeLineView_timeline_duration_divider_color, Color.BLACK)
            stableColor = getColor(R.styleable.DurationTimeLineView_timeline_duration_stable_color, Color.BLACK)
            fitColor = getColor(R.styleable.DurationTimeLineView_timeline_duration_fit_color, 0)
            limitColor = getColor(R.styleable.DurationTimeLineView_timeline_duration_limit_color, 0)
            dividerWidth = getDimensionPixelSize(R.styleable.DurationTimeLineView_timeline_duration_divider_width, 0)
            cornerRadius = getDimension(R.styleable.DurationTimeLineView_timeline_duration_corner_radius, 0F)
            setBackgroundColor(backgroundColor)
            recycle()
        }

        setBackgroundColor(backgroundColor)

        splitFragmentPaint.color = dividerColor
        stableItemPaint.color = stableColor
    }

    private fun setCheckedPosition(value: Int) {
        checkedPosition = value
        invalidate()
    }

    fun setMaxDuration(durationMs: Long) {
        maxDurationMs = durationMs
        invalidate()
    }

    fun setDurationList(durationList: List<Long>) {
        this.durationList.apply {
            clear()
            addAll(durationList)
        }
        // No segment is highlighted until update picks one.
        setCheckedPosition(-1)
        invalidate()
    }

    fun update(position: Int, durationMs: Long, limitExceeded: Boolean) {

        if (position > durationList.lastIndex) {
            throw IllegalArgumentException("Item not exist")
        }
        setCheckedPosition(position)
        this.limitExceeded = limitExceeded
        // The highlighted segment shows limitColor when the caller reports the limit exceeded,
        // fitColor otherwise.
        changeableItemPaint.color = if (limitExceeded) limitColor else fitColor
        durationList[position] = durationMs
        invalidate()

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cornersPath.reset()
        // The path matches the full view bounds with the configured corner radius, so it must be
        // rebuilt whenever the size changes.
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        cornersPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        var start: Float
        var end: Float

        // When the limit is exceeded one fewer divider width is reserved, so the segments share
        // dividerWidth more pixels.
        val lastFragmentAddition = if (limitExceeded) -1 else 0
        val maxWidth = width - (durationList.size + lastFragmentAddition) * dividerWidth
        // ratio is pixels per millisecond. Example: width 300, three durations, dividerWidth 10
        // and maxDurationMs 1000 give maxWidth 270 and ratio 0.27, so a 500 ms segment is 135 px
        // wide.
        val ratio = maxWidth / maxDurationMs.toFloat()

        durationList.forEachIndexed { i, duration ->
            start = 0f
            end = duration * ratio
            val repaint = if (i == checkedPosition) changeableItemPaint else stableItemPaint
            //main rect for durationMs item
            drawFullHeightRect(canvas, start, end, repaint, cornerRadius)
            start = end
            end += dividerWidth
            //divider rect for durationList item
            drawFullHeightRect(canvas, start, end, splitFragmentPaint)
            canvas.translate(end, 0f)
        }
        canvas.clipPath(cornersPath)
    }

    private fun drawFullHeightRect(
        canvas: Canvas,
        left: Float,
        right: Float,
        paint: Paint,
        cornerRadius: Float = 0f
    ) {
        canvas.drawRoundRect(
            left,
            0f,
            right,
            canvas.height.toFloat(),
            cornerRadius,
            cornerRadius,
            paint
        )
    }
}
