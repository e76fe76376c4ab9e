/*
 * Draws a horizontally scrollable audio waveform behind a fixed selection window, so the user can
 * pick which stretch of a longer audio track fits a shorter video. Callers first set the two
 * durations with setDurations. onLayout then works out how many wave bars fit and how far the wave
 * can scroll, and reports the bar count through OnLayoutListener. setSoundWave supplies one
 * amplitude per bar. Drags and flings move scrollX, and each position is turned into a start time
 * and reported through OnTimeChangeListener. setPlaybackPosition moves a progress fill across the
 * window, measured from the last reported start.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import androidx.core.content.ContextCompat
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.core.domain.SoundRawData
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class TrackCutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val scroller = OverScroller(context)

    private val selectionMargin = resources.getDimension(R.dimen.track_cut_playback_margin)
    /**
     * Both margins together; width minus this is the inner area that holds the visible bars and
     * the progress fill.
     */
    private val sideMargins = selectionMargin * 2

    private val selectionRounding = resources.getDimension(R.dimen.track_cut_playback_rounding)

    private val waveRounding = resources.getDimension(R.dimen.track_cut_wave_rounding)
    private val waveWidth = resources.getDimension(R.dimen.track_cut_wave_width)
    private val waveSpacing = resources.getDimension(R.dimen.track_cut_wave_spacing)
    private val waveVerticalMargin =
        resources.getDimension(R.dimen.track_cut_wave_vertical_margin)
    private val waveMaxHeight = resources.getDimension(R.dimen.track_cut_wave_max_height)
    private val waveMinHeight = resources.getDimension(R.dimen.track_cut_wave_min_height)

    /**
     * Eight radii, an x and a y for each of the four corners, in the form Path.addRoundRect takes.
     */
    private val waveCorners = floatArrayOf(
        waveRounding, waveRounding,
        waveRounding, waveRounding,
        waveRounding, waveRounding,
        waveRounding, waveRounding
    )
    private val selectionCorners = floatArrayOf(
        selectionRounding, selectionRounding,
        selectionRounding, selectionRounding,
        selectionRounding, selectionRounding,
        selectionRounding, selectionRounding
    )

    /**
     * Filled in onLayout: the selection is the shorter of the two durations and the longest
     * duration is the whole scrollable timeline.
     */
    private var selectionDurationMs: Long = 0
    private var audioDurationMs: Long = 0
    private var videoDurationMs: Long = 0
    /**
     * Changed only by notifyTimeSelected; playback progress is measured from here.
     */
    private var startOffsetMs: Long = 0
    private var longestDurationMs: Long = 0

    /**
     * Share of the selection already played; it is not clamped, so times outside the selection
     * give values below 0 or above 1.
     */
    private var playbackPosition = 0F

    private var soundRawData: SoundRawData? = null

    private var resampleData: List<Float> = emptyList()

    private var waveBlocksNumber = 0
    /**
     * How many pixels the wave extends past the view; 0 turns off all gesture handling in
     * onTouchEvent.
     */
    private var widthScrollable = 0
    private var timeChangeListener: OnTimeChangeListener? = null
    private var layoutListener: OnLayoutListener? = null

    /**
     * Set by a drag and cleared by a fling or by release, so only a drag that ends without a fling
     * reports on ACTION_UP.
     */
    private var hasScroll = false

    fun setTimeChangeListener(listener: OnTimeChangeListener) {
        timeChangeListener = listener
    }

    fun setLayoutListener(listener: OnLayoutListener) {
        layoutListener = listener
    }

    /**
     * Only stores the values; onLayout reads them, so they must be set before layout runs.
     */
    fun setDurations(audioDurationMs: Long, videoDurationMs: Long) {
        this.audioDurationMs = audioDurationMs
        this.videoDurationMs = videoDurationMs
    }

    /**
     * Also reports the selection at the current scroll, using whatever durations and scroll range
     * the last layout set.
     */
    fun setSoundWave(data: List<Float>) {
        resampleData = data
        invalidate()
        notifyTimeSelected(scrollX)
    }

    /**
     * Example: start 22500, play 26250, selection 15000 gives (26250 - 22500) / 15000 = 0.25.
     * Nothing changes until a layout has set a nonzero selection.
     */
    fun setPlaybackPosition(playDurationMs: Long) {
        if (selectionDurationMs > 0L) {
            playbackPosition =
                (playDurationMs - startOffsetMs) / selectionDurationMs.toFloat()
            postInvalidate()
        }
    }

    private var waveColor = ContextCompat.getColor(context, R.color.trackCutWaveGray)
    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = waveColor
        style = Paint.Style.FILL
    }

    private var selectionColor = ContextCompat.getColor(context, R.color.trackCutSelectionGray)
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = selectionColor
        style = Paint.Style.FILL
    }

    private var playbackColor = ContextCompat.getColor(context, R.color.trackCutPlaybackGreen)
    private val playbackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = playbackColor
        style = Paint.Style.FILL
    }

    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.white)
        style = Paint.Style.FILL
    }

    private val gestureDetector = GestureDetector(context, MyGestureListener())


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width follows the width spec, and a wider wave scrolls inside the view. The wave's full
        // width is n * (waveWidth + waveSpacing) - waveSpacing + both margins.
        val width =
            MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Example: width 1000, sideMargins 40, blockWidth 10, spacing 4. Audio 60000 and video
        // 15000 give 96 visible blocks, 96 * 60000 / 15000 = 384 blocks, and a scroll range of
        // 3840 - 4 + 40 - 1000 = 2876 px.
        selectionDurationMs = min(audioDurationMs, videoDurationMs)
        longestDurationMs = max(audioDurationMs, videoDurationMs)
        val blockWidth = waveWidth + waveSpacing
        if (audioDurationMs > videoDurationMs) {
            val visibleBlocks = ((width - sideMargins) / blockWidth).toInt()
            waveBlocksNumber = (audioDurationMs * visibleBlocks / videoDurationMs).toInt()
            widthScrollable =
                (waveBlocksNumber * blockWidth - waveSpacing + sideMargins - width).toInt()
        } else {
            waveBlocksNumber = ((width - sideMargins) / blockWidth).toInt()
            widthScrollable = 0
        }
        // The listener gets the bar count so it can request exactly that many amplitudes.
        layoutListener?.onViewCalculated(waveBlocksNumber)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Disallow parent view to intercept touch events
        parent.requestDisallowInterceptTouchEvent(true)
        // Forward the touch event to the internal gesture detector
        if (widthScrollable > 0) {
            // On a fling, ACTION_UP reaches onFling inside this call, and onFling clears
            // hasScroll. The check below then skips, and computeScroll reports once the fling
            // stops.
            gestureDetector.onTouchEvent(event)
            // Report the selected time once a drag ends
            if (event.action == MotionEvent.ACTION_UP && hasScroll) {
                notifyTimeSelected(scrollX)
                hasScroll = false
            }
        }
        // Every event is consumed, even when nothing can scroll.
        return true
    }

    /**
     * Runs on each draw while a fling animates. It moves the view, streams the time in progress,
     * and reports the final selection on the step where the scroller finishes.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, 0) // Scroll the view to the current position
            timeChangeListener?.onTimelineScrolled(calculateScrolledTime(scroller.currX))
            if (scroller.isFinished) notifyTimeSelected(scroller.currX)
            postInvalidateOnAnimation() // Trigger continuous drawing during the animation
        }
    }

    /**
     * Layer order is playback fill, then selection, then wave bars on top.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            drawPlaybackOverlay(canvas)
            drawSelectionOverlay(canvas)
            drawWave(canvas)
        }
    }

    private fun drawWave(canvas: Canvas?) {
        val waveCut = Path()

        var left = selectionMargin
        var right = left + waveWidth
        val top = waveVerticalMargin
        val bottom = top + waveMaxHeight

        // With no data maxOrNull is null, so nothing is drawn.
        resampleData.maxOrNull()?.let { maxValue ->

            resampleData.forEach {
                // Each amplitude is scaled by the largest one, so the loudest bar gets the full
                // height.
                val waveOffset = calculateWaveHeight(it / maxValue)
                waveCut.addRoundRect(
                    left,
                    top + waveOffset,
                    right,
                    bottom - waveOffset,
                    waveCorners,
                    Path.Direction.CW
                )
                // Bars start at selectionMargin in content coordinates, so they move with scrollX
                // while the overlays stay put.
                left = right + waveSpacing
                right = left + waveWidth
            }
            canvas?.drawPath(waveCut, wavePaint)
        }
    }

    /**
     * Returns the inset for both the top and the bottom of a bar. Example: max 40, min 4, percents
     * 0.5 gives (36 - 18) / 2 = 9, so the bar is 40 - 18 = 22 tall. At 0 it is 4 tall, and at 1 it
     * is 40.
     */
    private fun calculateWaveHeight(percents: Float): Float {
        val waveHeight = waveMaxHeight - waveMinHeight
        return (waveHeight - percents * waveHeight) / 2
    }

    /**
     * Fills the whole window with the playback colour, then paints white over the part from
     * playbackPosition * inner width to the right edge. Example: 0.25 of a 960 px inner width
     * leaves the first 240 px coloured. Adding scrollX cancels the canvas scroll, so the window
     * stays fixed on screen.
     */
    private fun drawPlaybackOverlay(canvas: Canvas) {
        val playbackOverlay = Path()
        // scrollX - calculated start drawing point considering view scrolling
        playbackOverlay.addRoundRect(
            selectionMargin + scrollX,
            0F,
            scrollX + canvas.width - selectionMargin,
            canvas.height.toFloat(),
            selectionCorners,
            Path.Direction.CW
        )
        canvas.drawPath(playbackOverlay, playbackPaint)

        // updated by external callback to progressively 'clear' drawn playback overlay
        val clearWidth = playbackPosition * (canvas.width - sideMargins)
        // scrollX - calculated start drawing point considering view scrolling
        canvas.drawRect(
            scrollX + selectionMargin + clearWidth,
            0F,
            scrollX + canvas.width - selectionMargin,
            canvas.height.toFloat(),
            clearPaint
        )
    }

    /**
     * Drawn after the playback layer over the same rectangle, so how much progress shows through
     * depends on the selection colour's alpha.
     */
    private fun drawSelectionOverlay(canvas: Canvas) {
        val selectionOverlay = Path()
        // scrollX - calculated start drawing point considering view scrolling
        selectionOverlay.addRoundRect(
            selectionMargin + scrollX,
            0F,
            scrollX + canvas.width - selectionMargin,
            canvas.height.toFloat(),
            selectionCorners,
            Path.Direction.CW
        )
        canvas.drawPath(selectionOverlay, selectionPaint)
    }

    /**
     * The one place that moves startOffsetMs, so the listener's start and later progress math stay
     * in step.
     */
    private fun notifyTimeSelected(scrollX: Int) {
        startOffsetMs = calculateScrolledTime(scrollX)
        timeChangeListener?.onTimeSelected(startOffsetMs, selectionDurationMs)
    }

    /**
     * Maps scroll pixels linearly onto the time the selection can slide over. Example: 1438 of
     * 2876 px with 60000 and 15000 ms gives 0.5 * 45000 = 22500 ms. When both scrollX and
     * widthScrollable are 0, 0/0 is NaN, which toLong turns into 0.
     */
    private fun calculateScrolledTime(scrollX: Int): Long {
        return (scrollX / widthScrollable.toFloat() * (longestDurationMs - selectionDurationMs)).toLong()
    }

    private inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * A touch during a fling stops it where it is and commits that position.
         */
        override fun onDown(e: MotionEvent): Boolean {
            // Stop scrolling if user tap on screen
            if (!scroller.isFinished) {
                scroller.forceFinished(true)
                postInvalidateOnAnimation()
                notifyTimeSelected(scrollX)
            }
            timeChangeListener?.onTimelineScrolled(calculateScrolledTime(scrollX))
            return true
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {

            // Scroll the view horizontally when the user scrolls
            val totalX = (scrollX + distanceX).roundToInt()
                .coerceAtLeast(0)
                .coerceAtMost(widthScrollable)

            // distanceX is positive when the finger moves left, so the content scrolls right. The
            // result is clamped to 0 through widthScrollable.
            scrollTo(totalX, 0)
            timeChangeListener?.onTimelineScrolled(calculateScrolledTime(totalX))
            hasScroll = true
            return true
        }

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {

            // Start a fling animation with the specified velocity
            scroller.forceFinished(true)
            // The velocity is negated because content scrolls opposite to the finger. The x bounds
            // keep the fling inside the scrollable range.
            scroller.fling(
                scrollX,
                0, // Starting the scroll position
                -velocityX.toInt(),
                0, // Velocity for the scroller in x direction and zero in y direction
                0,
                widthScrollable, // Min and max allowed scroll positions in x direction
                0,
                0 // Min and max allowed scroll positions in y direction (no vertical scrolling)
            )
            hasScroll = false
            postInvalidateOnAnimation()
            return true
        }

    }

    /**
     * onTimelineScrolled streams start times while the wave moves. onTimeSelected gives the
     * settled start and the selection length in ms.
     */
    interface OnTimeChangeListener {
        fun onTimelineScrolled(timeMs: Long)

        fun onTimeSelected(
            timeMs: Long,
            rangeMs: Long,
        )
    }

    interface OnLayoutListener {
        fun onViewCalculated(blocksNumber: Int)
    }
}
