/*
 * Draws a rounded bar for a duration range from minDurationMs to maxDurationMs. The part already
 * recorded is shaded on the left, tick marks are spaced evenly every linesIntervalMs, and there is
 * a vertical cursor the user drags. Touches move the cursor, clamped between the recorded part and
 * the right edge. Its x position is turned back into requestedDurationMs, rounded down to a
 * multiple of 100 ms, and reported through ActionCallback on down, move and up. The cursor starts
 * at the full width, so the first value reported is the maximum. Colours and sizes are read from
 * XML attributes once, in init.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.fenriro.sdk.cameraui.R
import kotlin.math.max
import kotlin.math.min

class VideoDurationTimeline @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    companion object {
        private const val DEFAULT_LINES_HEIGHT_PERCENT = 0.2f
    }

    /**
     * Each duration setter calls invalidate so the next onDraw uses the new value; none of them
     * moves the cursor or notifies the callback.
     */
    var minDurationMs: Long = 0L
        set(value) {
            field = value
            invalidate()
        }
    var maxDurationMs: Long = 0L
        set(value) {
            field = value
            invalidate()
        }
    var recordedDurationMs: Long = 0L
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Recomputed from the cursor on every read. Example: width 1000 px, min 3000, max 15000 and
     * cursor at 333 px give 333 × 12000 / 1000 = 3996, plus 3000 = 6996, rounded down to 6900.
     */
    val requestedDurationMs: Long get() = positionToDurationMs(currentCursorPosition)
    private val defaultBackgroundPaint = Paint()
    private val recordedBackgroundPaint = Paint()
    private val defaultLinesPaint = Paint().apply {
        isAntiAlias = true
    }
    private val recordedLinesPaint = Paint().apply {
        isAntiAlias = true
    }
    private val cursorPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val cornersPath = Path()

    private val lineWidth: Float
    private val linesHeightPercent: Float
    private val linesIntervalMs: Long
    private val cornerRadius: Float
    private val disabledAlpha: Float

    /**
     * Cursor x in pixels from the left edge; touch handling keeps it between the recorded part's
     * width and the view width.
     */
    private var currentCursorPosition: Float = 0.0f

    interface ActionCallback {
        fun onRequestedDurationChanged(requestedDurationMs: Long)
    }

    var onActionCallback: ActionCallback? = null

    init {
        // Before layout the width is still 0, so placing the cursor waits for the first layout
        // change. The listener removes itself so later layouts keep the user's cursor. In this
        // path a callback assigned after construction still receives the initial value.
        if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    currentCursorPosition = width.toFloat()
                    notifyPositionChanged()
                }
            })
        } else {
            // onActionCallback is still null while the constructor runs, so this notification
            // reaches no callback.
            currentCursorPosition = width.toFloat()
            notifyPositionChanged()
        }

        // Every attribute falls back to an SDK resource or constant when not set in XML; the
        // recycle call must come after the last read.
        val typedArray = context.obtainStyledAttributes(attr, R.styleable.VideoDurationTimeline)
        defaultBackgroundPaint.color = typedArray.getColor(
            R.styleable.VideoDurationTimeline_video_duration_timeline_default_background_color,
            ContextCompat.getColor(context, R.color.black50)
        )
        recordedBackgroundPaint.color = typedArray.getColor(
            R.styleable.VideoDurationTimeline_video_duration_timeline_recorded_background_color,
            ContextCompat.getColor(context, R.color.white90)
        )
        lineWidth = typedArray.getDimension(
            R.styleable.VideoDurationTimeline_video_duration_timeline_lines_width,
            context.resources.getDimension(R.dimen.video_duration_timeline_line_width)
        )
        linesHeightPercent = typedArray.getFloat(
            R.styleable.VideoDurationTimeline_video_duration_timeline_lines_height_percent,
            DEFAULT_LINES_HEIGHT_PERCENT
        )
        // Read as Int and widened; drawLines divides the range by it, so it must be positive.
        linesIntervalMs = typedArray.getInt(
            R.styleable.VideoDurationTimeline_video_duration_timeline_lines_interval_ms,
            1_000
        ).toLong()
        defaultLinesPaint.color = typedArray.getColor(
            R.styleable.VideoDurationTimeline_video_duration_timeline_default_lines_color,
            ContextCompat.getColor(context, R.color.yellow)
        )
        recordedLinesPaint.color = typedArray.getColor(
            R.styleable.VideoDurationTimeline_video_duration_timeline_recorded_lines_color,
            ContextCompat.getColor(context, R.color.white50)
        )
        val cursorWidth = typedArray.getDimension(
            R.styleable.VideoDurationTimeline_video_duration_timeline_cursor_width,
            context.resources.getDimension(R.dimen.video_duration_timeline_pointer_width)
        )
        val cursorColor = typedArray.getColor(
            R.styleable.VideoDurationTimeline_video_duration_timeline_cursor_color,
            ContextCompat.getColor(context, R.color.white)
        )
        cursorPaint.strokeWidth = cursorWidth
        cursorPaint.color = cursorColor
        cornerRadius = typedArray.getDimension(
            R.styleable.VideoDurationTimeline_video_duration_timeline_corner_radius,
            context.resources.getDimension(R.dimen.video_duration_timeline_corner_radius)
        )
        // Applied as the view's alpha while disabled, in setEnabled.
        disabledAlpha = typedArray.getFloat(
            R.styleable.VideoDurationTimeline_video_duration_timeline_disabled_alpha,
            0.5f
        )
        typedArray.recycle()
    }

    /**
     * Rebuilt on each size change so the clip used by onDraw matches the current bounds and
     * rounded corners.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cornersPath.reset()
        cornersPath.addRoundRect(
            RectF(0F, 0F, width.toFloat(), height.toFloat()),
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(cornersPath)
        // The recorded width is measured from minDurationMs and floored at 0. Example: min 3000,
        // max 15000, width 1200 and recorded 6000 give 3000 × 1200 / 12000 = 300 px. The draw
        // order puts the cursor on top of the backgrounds and ticks.
        val recordedPartWidth = durationToPosition(max(recordedDurationMs - minDurationMs, 0L))
        drawRecordedBackground(canvas, recordedPartWidth)
        drawDefaultBackground(canvas, recordedPartWidth)
        drawLines(canvas, recordedPartWidth)
        drawCursor(canvas, currentCursorPosition)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled timeline still consumes every event, so touches don't fall through, but the
        // cursor stays put.
        if (!isEnabled) {
            return true
        }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Stops a scrolling parent from taking over the drag once it has started.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                currentCursorPosition = event.x
                // With nothing recorded the lower bound is 0. Otherwise the cursor cannot enter
                // the recorded part, so the requested duration stays at or above what is recorded,
                // apart from the 100 ms rounding.
                val lastPartWidth = if (recordedDurationMs == 0L) 0f else durationToPosition(max(recordedDurationMs - minDurationMs, 0L))
                currentCursorPosition =
                    min(max(currentCursorPosition, lastPartWidth), width.toFloat())
                notifyPositionChanged()
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // Reports the final value again on release without moving the cursor.
                notifyPositionChanged()
                invalidate()
            }
            else -> invalidate()
        }
        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1.0f else disabledAlpha
    }

    private fun drawRecordedBackground(canvas: Canvas, recordedPartWidth: Float) {
        canvas.drawRect(
            0f,
            0f,
            recordedPartWidth,
            canvas.height.toFloat(),
            recordedBackgroundPaint
        )
    }

    private fun drawDefaultBackground(canvas: Canvas, recordedPartWidth: Float) {
        canvas.drawRect(
            recordedPartWidth,
            0f,
            canvas.width.toFloat(),
            canvas.height.toFloat(),
            defaultBackgroundPaint
        )
    }

    private fun drawLines(canvas: Canvas, recordedPartWidth: Float) {
        // Example: a 12000 ms range with a 1000 ms interval gives 13 lines.
        val linesCount =
            ((maxDurationMs - minDurationMs) / linesIntervalMs).toInt() + 1 // +1 to count both ends of the range
        // The gaps share the width left after the lines, so the first line sits at x 0 and the
        // last ends at the right edge. Example: width 1200, lineWidth 4 and 13 lines give 1148 /
        // 12 ≈ 95.7 px per gap.
        val restSpace = canvas.width - linesCount * lineWidth
        val linesIntervalSize = restSpace / (linesCount - 1)
        val linesHeight = canvas.height * linesHeightPercent
        // Ticks are centred vertically and are linesHeightPercent of the view height tall.
        val linesTop = (canvas.height - linesHeight) / 2
        val linesBottom = linesTop + linesHeight

        for (i in 1 until linesCount - 1) { // - 1 because of skipping first and last line
            val lineLeft = i * lineWidth + i * linesIntervalSize
            val lineRight = lineLeft + lineWidth
            canvas.drawRect(
                lineLeft,
                linesTop,
                lineRight,
                linesBottom,
                if (lineRight <= recordedPartWidth) {
                    recordedLinesPaint
                } else {
                    defaultLinesPaint
                }
            )
        }
    }

    private fun drawCursor(canvas: Canvas, position: Float) {
        // Both ends are inset by half the stroke so the round caps stay inside the view and are
        // not clipped.
        val adjust = cursorPaint.strokeWidth / 2
        canvas.drawLine(
            position,
            adjust,
            position,
            canvas.height - adjust,
            cursorPaint
        )
    }

    private fun notifyPositionChanged() {
        onActionCallback?.onRequestedDurationChanged(requestedDurationMs)
    }

    fun durationToPosition(durationMs: Long): Float {
        // Expects a duration relative to minDurationMs, not an absolute one; returns 0 while
        // maxDurationMs is still 0.
        return if (maxDurationMs == 0L) {
            0f
        } else {
            durationMs * (width.toFloat() / (maxDurationMs - minDurationMs))
        }
    }

    private fun positionToDurationMs(positionXPx: Float): Long {
        // Inverse of durationToPosition plus the min offset; the integer division then truncates
        // to a multiple of 100 ms.
        val ms = positionXPx * (maxDurationMs - minDurationMs) / width
        val roundToHundredthLineInterval = 100
        return (ms.toLong() + minDurationMs) / roundToHundredthLineInterval * roundToHundredthLineInterval
    }
}
