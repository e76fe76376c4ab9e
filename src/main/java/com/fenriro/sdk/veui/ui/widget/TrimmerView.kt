/*
 * Draws a trimmer over a clip's thumbnails and turns drags on its two handles into a new time
 * range. Times map linearly to x across the thumbnail strip, which lies between two margins each
 * one handle wide, through timeToX and xToTime; both use the total duration from setParams. On
 * ACTION_DOWN a touch picks the nearer handle. Each move clamps that handle through moveHandle and
 * reports the range as in progress, and lifting the finger reports it once more as final. The
 * range and cursor are not drawn, and no touch is taken, until setParams has been called.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Range
import android.view.MotionEvent
import android.view.View
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.veui.domain.TrimmerParams
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Single-clip trimmer: a strip of thumbnails over the whole clip with a start handle and an end
 * handle. Dragging a handle reports the new range through [ActionCallback.onRangeChanged]; the
 * strip asks for thumbnails through [ActionCallback.onLoadThumbs] once its size is known.
 *
 * [mode] is 1 while the start handle moves, 2 while the end handle moves and 0 otherwise.
 */
class TrimmerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    interface ActionCallback {
        fun onRangeChanged(range: Range<Long>, cursorPosition: Long, isChangingInProgress: Boolean)
        fun onLoadThumbs(thumbParams: ThumbParams)
    }

    data class ThumbParams(
        val imageWidth: Int,
        val imageHeight: Int,
        val imagesCountPerScreen: Int
    )

    var actionCallback: ActionCallback? = null
        set(value) {
            // Thumbs are requested both here and on a size change, so whichever of the two comes
            // last triggers the request.
            field = value
            requestThumbs()
        }

    var mode: Int = MODE_NONE
        private set

    /**
     * 16dp in pixels; at density 3 this is 48.
     */
    private val handleWidth = (HANDLE_WIDTH_DP * resources.displayMetrics.density).toInt()

    /** Left edge of the thumbnail strip inside this view. */
    val imageAreaStart: Int
        get() = handleWidth

    /** Width of the thumbnail strip: the whole clip's duration maps onto it. */
    val imageAreaWidth: Int
        get() = max(0, width - 2 * handleWidth)

    private var params: TrimmerParams? = null
    /**
     * In milliseconds. setParams replaces it with the params' range, and each drag replaces it
     * again.
     */
    private var range: Range<Long> = Range(0L, 0L)
    private var playerPositionMs = 0L
    private var thumbs: List<Bitmap?> = emptyList()
    private var thumbsRotation = Rotation.ROTATION_0
    /**
     * While false, touches are ignored. setTrimmerState also ends any drag in progress.
     */
    private var trimmerActive = true

    private val thumbPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint().apply { color = Color.argb(160, 0, 0, 0) }
    private val handlePaint = Paint().apply { color = Color.WHITE }
    private val cursorPaint = Paint().apply { color = Color.WHITE; strokeWidth = 2f }
    private val rect = RectF()

    private val totalDurationMs: Long
        get() = (params?.totalVideoDurationMicroSec ?: 0L) / 1000

    internal fun setParams(params: TrimmerParams) {
        this.params = params
        range = params.videoPositionRangeMs
        invalidate()
    }

    fun setThumbs(thumbs: List<Bitmap?>) {
        this.thumbs = thumbs
        invalidate()
    }

    fun setThumbsRotation(rotation: Rotation) {
        thumbsRotation = rotation
        invalidate()
    }

    fun setPlayerPosition(position: Long) {
        playerPositionMs = position
        invalidate()
    }

    fun setTrimmerState(active: Boolean) {
        trimmerActive = active
        mode = MODE_NONE
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        requestThumbs()
    }

    private fun requestThumbs() {
        val callback = actionCallback ?: return
        if (height <= 0 || imageAreaWidth <= 0) return
        val imageHeight = height
        // With height 120 and a strip of 984, this gives ceil(8.2) = 9 thumbs, each 984 / 9 = 109
        // wide after integer division. At least one thumb is always asked for.
        val count = ceil(imageAreaWidth.toDouble() / imageHeight).toInt().coerceAtLeast(1)
        callback.onLoadThumbs(ThumbParams(imageAreaWidth / count, imageHeight, count))
    }

    private fun timeToX(timeMs: Long): Float {
        val total = totalDurationMs
        // A zero total puts every time at the strip's start and avoids dividing by zero.
        if (total <= 0) return imageAreaStart.toFloat()
        // For a total of 10000, a time of 2500, a start of 48 and a width of 984, x = 48 + 246 =
        // 294.
        return imageAreaStart + timeMs.toFloat() / total * imageAreaWidth
    }

    private fun xToTime(x: Float): Long {
        val total = totalDurationMs
        if (imageAreaWidth <= 0) return 0L
        // Points left or right of the strip clamp to 0 or to the total duration.
        val fraction = ((x - imageAreaStart) / imageAreaWidth).coerceIn(0f, 1f)
        return (fraction * total).toLong()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (thumbs.isNotEmpty()) {
            // The width comes from how many thumbs were received, not how many were asked for.
            val thumbWidth = imageAreaWidth.toFloat() / thumbs.size
            thumbs.forEachIndexed { index, bitmap ->
                // A thumb not collected yet leaves its place empty.
                bitmap ?: return@forEachIndexed
                val left = imageAreaStart + index * thumbWidth
                rect.set(left, 0f, left + thumbWidth, height.toFloat())
                canvas.save()
                // Each thumb turns about its own centre, inside the slot given to it.
                canvas.rotate(thumbsRotation.angle.toFloat(), rect.centerX(), rect.centerY())
                canvas.drawBitmap(bitmap, null, rect, thumbPaint)
                canvas.restore()
            }
        }
        if (params == null) return
        val startX = timeToX(range.lower)
        val endX = timeToX(range.upper)
        // Shade covers the strip outside the range. The start handle is drawn just left of the
        // range and the end handle just right of it.
        canvas.drawRect(imageAreaStart.toFloat(), 0f, startX, height.toFloat(), shadePaint)
        canvas.drawRect(endX, 0f, (imageAreaStart + imageAreaWidth).toFloat(), height.toFloat(), shadePaint)
        canvas.drawRect(startX - handleWidth, 0f, startX, height.toFloat(), handlePaint)
        canvas.drawRect(endX, 0f, endX + handleWidth, height.toFloat(), handlePaint)
        val cursorX = timeToX(playerPositionMs)
        canvas.drawLine(cursorX, 0f, cursorX, height.toFloat(), cursorPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val params = params ?: return false
        if (!trimmerActive) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Handle centres sit half a handle outside the range edges. A touch more than two
                // handle widths from both starts no drag, and a tie goes to the start handle.
                val toStart = abs(event.x - (timeToX(range.lower) - handleWidth / 2))
                val toEnd = abs(event.x - (timeToX(range.upper) + handleWidth / 2))
                mode = when {
                    min(toStart, toEnd) > handleWidth * 2 -> MODE_NONE
                    toStart <= toEnd -> MODE_START
                    else -> MODE_END
                }
                // Returning false for a touch away from the handles means the rest of that gesture
                // is not delivered here.
                return mode != MODE_NONE
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == MODE_NONE) return false
                range = moveHandle(params, xToTime(event.x))
                // The edge being moved is reported as the cursor position.
                val cursor = if (mode == MODE_START) range.lower else range.upper
                actionCallback?.onRangeChanged(range, cursor, true)
                invalidate()
                return true
            }
            // A cancel is treated like a lift and sends the final report.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (mode == MODE_NONE) return false
                val cursor = if (mode == MODE_START) range.lower else range.upper
                actionCallback?.onRangeChanged(range, cursor, false)
                mode = MODE_NONE
                invalidate()
                return true
            }
        }
        return false
    }

    /**
     * The moved handle keeps at least the minimum item duration to the other handle and the range
     * never grows past the available duration.
     */
    private fun moveHandle(params: TrimmerParams, timeMs: Long): Range<Long> {
        // With a minimum of 1000, an available duration of 15000, a total of 20000 and a range of
        // 2000..12000, dragging the start to 11500 gives 11000 and dragging it to 0 keeps 0.
        // Dragging the end to 30000 gives min(20000, 17000) = 17000. If the two bounds cross, the
        // later clamp wins.
        val minMs = params.minItemDurationMicroSec / 1000
        val maxMs = params.availableDurationMs
        return if (mode == MODE_START) {
            val lower = timeMs.coerceAtMost(range.upper - minMs).coerceAtLeast(max(0L, range.upper - maxMs))
            Range(lower, range.upper)
        } else {
            val upper = timeMs.coerceAtLeast(range.lower + minMs).coerceAtMost(min(totalDurationMs, range.lower + maxMs))
            Range(range.lower, upper)
        }
    }

    private companion object {
        /**
         * Drag modes held in mode.
         */
        const val MODE_NONE = 0
        const val MODE_START = 1
        const val MODE_END = 2
        const val HANDLE_WIDTH_DP = 16
    }
}
