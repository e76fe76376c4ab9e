/*
 * Draws a horizontal audio trimmer: a filled volume shape whose slopes show fade-in and fade-out,
 * shaded areas outside a selected range, two drag handles at the range ends and a vertical
 * playback cursor. Handle and cursor positions are kept in pixels relative to contentAreaStart and
 * become 0..100 progress values when reported to the two listener interfaces. onSizeChanged
 * computes the content area and resets the range to the full width, so setTrimPositionsRatio and
 * setMinRangeRatio wait for layout when called too early. A touch gesture picks a mode on down,
 * moves that item on each move with clamping, and reports the final state on up or cancel.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Range
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.withTranslation
import androidx.core.view.ViewCompat
import com.fenriro.android.sdk.ve.timeline.music.data.MusicTrimmerData
import com.fenriro.sdk.veui.R
import kotlin.math.roundToInt

class MediaTrimmerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Receives handle drags and range updates; onRangeChanged gets 0..100 progress values and
     * fromUser is false only for ranges set through setTrimPositionsRatio.
     */
    interface OnTrimmerChangeListener {
        fun onStartTrackingLeftPointer()
        fun onStopTrackingLeftPointer()
        fun onStartTrackingRightPointer()
        fun onStopTrackingRightPointer()
        fun onRangeChanged(contentRange: Range<Float>, fromUser: Boolean)
    }

    /**
     * Receives cursor updates as 0..100 progress; onGetCurrentPosition fires on every draw,
     * onPositionChanged only when a gesture ends.
     */
    interface OnTrimmerCursorChangeListener {
        fun onPositionChanged(cursorProgress: Float)
        fun onGetCurrentPosition(cursorProgress: Float)
        fun onStartTrackingCursor()
        fun onStopTrackingCursor()
    }

    companion object {
        /**
         * Scale for reported progress, so a pixel position equal to contentAreaWidth is reported
         * as 100.
         */
        private const val PROGRESS_MAX_VALUE = 100
    }

    /**
     * Width of each handle drawable; the content area is inset by it on both sides so handles
     * drawn outside the range still fit in the view.
     */
    private val pointerWidth: Float

    private val leftPointer: Drawable //Left pointer
    private val rightPointer: Drawable // Right pointer
    private val borderLine: Drawable // Top, Bottom border
    private val shadowColor: Int //Color of shadow
    private val volumeColor: Int //Color of the volume envelope between the pointers
    private val leftPointerRect = RectF()
    private val rightPointerRect = RectF()
    private val paintShadow = Paint()

    private val paintPlayerPointer = Paint()
    private var playerPointerWidth = 0f
    private var playerPointerColor = 0

    private val paintVolumeBackground = Paint()

    private var leftPointerPosition = 0f
    private var rightPointerPosition = 0f

    private var fadeInRatio = 0f
    private var fadeOutRatio = 0f

    /**
     * Gesture state: 0 idle, 1 dragging the left handle, 2 dragging the right handle, 3 dragging
     * the cursor; set in handleActionDown and cleared in handleActionUp.
     */
    var mode = 0
        private set
    /**
     * X of the previous touch event, so a move shifts a handle by the finger's delta rather than
     * jumping the handle to the finger.
     */
    private var prevPosX = 0f

    private var lineRect: RectF? = null

    /**
     * Smallest and largest allowed pixel gap between the handles, enforced by restrictLeft and
     * restrictRight.
     */
    private var minPosDelta = 0f
    private var maxPosDelta = 0f

    /**
     * Pixel bounds of cursor travel in view coordinates; playerRange is their width and scales
     * setPlayerPosition ratios.
     */
    private var playerAreaMin = 0f
    private var playerAreaMax = 0f
    var contentAreaWidth = 0f
        private set
    var contentAreaStart = 0f
        private set
    private var contentAreaEnd = 0f
    private var contentAreaTop = 0f
    private var contentAreaBottom = 0f
    private var playerRange = 0f
    private var playerScreenCurrent = 0f //params relative to contentAreaStart (for drawing on this canvas)

    var onTrimmerChangeListener: OnTrimmerChangeListener? = null
    var onTrimmerCursorChangeListener: OnTrimmerCursorChangeListener? = null

    var trimPointersVisible = true
        set(value) {
            field = value
            invalidate()
        }

    init {
        // Each attribute falls back to a library dimension, color or drawable when the layout does
        // not set it; both handles share the same default drawable.
        context.obtainStyledAttributes(
            attrs,
            R.styleable.MediaTrimmerView
        ).apply {
            playerPointerWidth = getDimensionPixelSize(
                R.styleable.MediaTrimmerView_trimmer_player_pointer_width,
                context.resources.getDimensionPixelSize(R.dimen.media_trimmer_player_pointer_width)
            ).toFloat()

            playerPointerColor = getColor(
                R.styleable.MediaTrimmerView_trimmer_player_pointer_color,
                Color.WHITE
            )

            pointerWidth = getDimensionPixelSize(
                R.styleable.MediaTrimmerView_trimmer_pointer_width,
                context.resources.getDimensionPixelSize(R.dimen.media_trimmer_pointer_width)
            ).toFloat()

            shadowColor = getColor(
                R.styleable.MediaTrimmerView_trimmer_shadow_color,
                ContextCompat.getColor(context, R.color.black_a50)
            )

            rightPointer =
                getDrawable(R.styleable.MediaTrimmerView_music_trimmer_right_pointer)
                    ?: resources.getDrawable(R.drawable.bg_music_trimmer_pointer, null)

            leftPointer =
                getDrawable(R.styleable.MediaTrimmerView_music_trimmer_left_pointer)
                    ?: resources.getDrawable(R.drawable.bg_music_trimmer_pointer, null)

            borderLine = getDrawable(R.styleable.MediaTrimmerView_music_trimmer_border_line)
                ?: ColorDrawable(Color.WHITE)

            volumeColor = getColor(
                R.styleable.MediaTrimmerView_music_trimmer_volume_color,
                ContextCompat.getColor(context, R.color.black_a50)
            )
            // Releases the TypedArray after all values are read.
            recycle()
        }

        paintShadow.apply {
            style = Paint.Style.FILL
            color = shadowColor
        }

        paintPlayerPointer.apply {
            strokeWidth = playerPointerWidth
            color = playerPointerColor
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        paintVolumeBackground.apply {
            color = volumeColor
            style = Paint.Style.FILL
        }
    }

    fun setPlayerPointerWidth(@DimenRes widthRes: Int) {
        playerPointerWidth = context.resources
            .getDimensionPixelSize(widthRes)
            .toFloat()

        // Only the paint is updated; the new width shows on the next redraw.
        paintPlayerPointer.strokeWidth = playerPointerWidth
    }


    fun setPlayerPointerColor(@ColorRes colorRes: Int) {
        playerPointerColor = ContextCompat.getColor(context, colorRes)
        paintPlayerPointer.color = playerPointerColor
    }

    /**
     * Pixel positions scaled to 0..100, e.g. width 800 with handles at 200 and 600 gives Range(25,
     * 75); before the first size change the width is 0.
     */
    fun getRangePositionsProgress(): Range<Float> {
        return Range(
            leftPointerPosition / contentAreaWidth * PROGRESS_MAX_VALUE,
            rightPointerPosition / contentAreaWidth * PROGRESS_MAX_VALUE
        )
    }

    fun getPlayerPositionProgress(): Float {
        return playerScreenCurrent / contentAreaWidth * PROGRESS_MAX_VALUE
    }

    // ratio - minimal distance between the pointers as a part of the content width
    fun setMinRangeRatio(ratio: Float) {
        // contentAreaWidth is only known after onSizeChanged, so before layout the value is
        // applied from a one-shot layout listener; layout listeners run after the new size is
        // applied, so the reset to 0 in onSizeChanged does not overwrite it. Example: ratio 0.1
        // and width 440 give a gap of 44 px.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            minPosDelta = contentAreaWidth * ratio
        } else {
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
                    // Removed first so the listener runs for a single layout pass only.
                    view.removeOnLayoutChangeListener(this)
                    minPosDelta = contentAreaWidth * ratio
                }
            })
        }
    }

    fun handleTrimmerData(trimmerData: MusicTrimmerData) {
        // Fades as fractions of the playback duration, e.g. 2000 ms fade-in over 10000 ms gives
        // 0.2; drawVolumeBackground scales these by the selected pixel width.
        fadeInRatio =
            trimmerData.fadeEffect.fadeInDurationMs.toFloat() / trimmerData.playbackDuration
        fadeOutRatio =
            trimmerData.fadeEffect.fadeOutDurationMs.toFloat() / trimmerData.playbackDuration
        invalidate()
    }

    // playerPositionRatio - ratio 0.0 -> 1.0 of the whole content width
    fun setPlayerPosition(playerPositionRatio: Float) {
        // position is applied only while no touch gesture is in progress
        if (mode == 0) {
            // Ratio is of the full content width, not of the selected range: 0.5 with playerRange
            // 440 gives 220 px.
            playerScreenCurrent = playerPositionRatio * playerRange
            invalidate()
        }
    }

    //Resolving the location of the pointers on the slider. 1F == end of slider. 0.5f == middle of slider. 0F == beginning of slider.
    //Function NOT responsible for cursor movement. Instead read description of  fun setPlayerPosition(playerPositionRatio: Float)
    // PARAM  progressRange - Range(pos1, pos2), pos1 <= pos2
    fun setTrimPositionsRatio(progressRange: Range<Float>) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            // Ratios map to pixels over the full width, e.g. Range(0.25, 0.75) with width 440
            // gives 110 and 330; values are not clamped here.
            leftPointerPosition = progressRange.lower * playerRange
            rightPointerPosition = progressRange.upper * playerRange
            // Listeners get the new range with fromUser false so they can tell it apart from
            // drags.
            notifyRangeChanged(false)
            invalidate()
        } else {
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
                    // Same mapping as the immediate path, but run after the size is applied, so
                    // the reset done by onSizeChanged does not overwrite it.
                    leftPointerPosition = progressRange.lower * playerRange
                    rightPointerPosition = progressRange.upper * playerRange
                    notifyRangeChanged(false)
                    invalidate()
                }
            })
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Example: paddingStart 10, pointerWidth 20 and w 500 with paddingEnd 10 give start 30,
        // end 470, width 440.
        contentAreaStart = paddingStart + pointerWidth
        contentAreaEnd = w - (paddingEnd + pointerWidth)
        contentAreaTop = paddingTop.toFloat()
        contentAreaBottom = h - paddingBottom.toFloat()
        contentAreaWidth = contentAreaEnd - contentAreaStart

        // Left handle spans pointerWidth to the left of its position and the right handle spans
        // pointerWidth to its right, so both sit outside the selection; drawPointers and hit
        // testing add the position as an offset.
        leftPointerRect[-pointerWidth, 0f, 0f] = h.toFloat()
        rightPointerRect[0f, 0f, pointerWidth] = h.toFloat()

        lineRect = RectF(
            -pointerWidth / 2,
            0f,
            pointerWidth / 2,
            h.toFloat()
        )

        // Every size change resets the range to the full width, the minimum gap to 0 and the
        // cursor to the start, dropping earlier values.
        leftPointerPosition = 0f
        rightPointerPosition = contentAreaWidth
        minPosDelta = 0f
        maxPosDelta = contentAreaWidth

        playerScreenCurrent = 0f
        playerAreaMin = contentAreaStart
        playerAreaMax = contentAreaEnd
        playerRange = contentAreaWidth
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only these actions are handled; any other action value changes no state.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> handleActionDown(event)
            MotionEvent.ACTION_MOVE -> handleActionMove(event)
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> handleActionUp()
            else -> Unit
        }

        // Updated after handling so the next move measures its delta from this event.
        prevPosX = event.x
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Volume shape is drawn first so shadows, borders, handles and cursor paint over it.
        drawVolumeBackground(canvas)

        if (trimPointersVisible) {
            drawShadows(canvas)
            drawBorders(canvas)
            drawPointers(canvas)
        } else {
            // With handles hidden the whole content area is shaded and only the volume shape and
            // cursor add on top.
            drawFullWidthShadow(canvas)
        }

        drawPlayerPosition(canvas)
    }

    private fun drawVolumeBackground(canvas: Canvas) {
        // pointerWidth cancels out, so this is the selected pixel width: handles at 110 and 330
        // give 220, and fade ratio 0.2 gives 44 px of slope.
        val durationPx =
            rightPointerPosition + pointerWidth - (leftPointerPosition + pointerWidth)
        val fadeInPx = fadeInRatio * durationPx
        val fadeOutPx = fadeOutRatio * durationPx

        canvas.drawPath(
            Path().apply {
                // Path starts at the bottom at the left handle, rises over the fade-in to the top,
                // runs flat, then falls over the fade-out to the bottom at the right handle;
                // drawPath with a fill style closes it back to the start. Top and bottom are inset
                // by the border drawable's height.
                moveTo(
                    contentAreaStart + leftPointerPosition,
                    contentAreaBottom - borderLine.intrinsicHeight
                )
                lineTo(
                    contentAreaStart + leftPointerPosition + fadeInPx,
                    contentAreaTop + borderLine.intrinsicHeight
                )
                lineTo(
                    contentAreaStart + rightPointerPosition - fadeOutPx,
                    contentAreaTop + borderLine.intrinsicHeight
                )
                lineTo(
                    contentAreaStart + rightPointerPosition,
                    contentAreaBottom - borderLine.intrinsicHeight
                )
            }, paintVolumeBackground
        )
    }

    private fun drawShadows(canvas: Canvas) {
        // Shades from the content start to the left handle, and from the right handle to the
        // content end.
        canvas.drawRect(
            contentAreaStart, contentAreaTop,
            contentAreaStart + leftPointerPosition, contentAreaBottom,
            paintShadow
        )

        canvas.drawRect(
            contentAreaStart + rightPointerPosition, contentAreaTop,
            contentAreaEnd, contentAreaBottom,
            paintShadow
        )
    }

    private fun drawFullWidthShadow(canvas: Canvas) {
        canvas.drawRect(
            contentAreaStart, contentAreaTop,
            contentAreaEnd, contentAreaBottom,
            paintShadow
        )
    }

    private fun drawBorders(canvas: Canvas) {
        // Top border spans exactly the selected range.
        borderLine.setBounds(
            (contentAreaStart + leftPointerPosition).toInt(),
            contentAreaTop.toInt(),
            (contentAreaStart + rightPointerPosition).toInt(),
            contentAreaTop.toInt() + borderLine.intrinsicHeight
        )
        borderLine.draw(canvas)

        canvas.save()
        // Flipping the canvas about its vertical center draws the same border mirrored at the
        // matching distance from the canvas bottom without a second bounds calculation.
        canvas.scale(
            1F,
            -1F,
            canvas.width / 2F,
            canvas.height / 2F
        )
        borderLine.draw(canvas)
        canvas.restore()
    }

    private fun drawPointers(canvas: Canvas) {
        // Translating to the handle position lets the fixed rects from onSizeChanged be reused as
        // drawable bounds.
        canvas.withTranslation(
            y = contentAreaTop,
            x = contentAreaStart + leftPointerPosition
        ) {
            leftPointer.setBounds(
                leftPointerRect.left.roundToInt(),
                leftPointerRect.top.roundToInt(),
                leftPointerRect.right.roundToInt(),
                leftPointerRect.bottom.roundToInt()
            )
            leftPointer.draw(this)
        }

        canvas.withTranslation(
            y = contentAreaTop,
            x = contentAreaStart + rightPointerPosition
        ) {
            rightPointer.setBounds(
                rightPointerRect.left.roundToInt(),
                rightPointerRect.top.roundToInt(),
                rightPointerRect.right.roundToInt(),
                rightPointerRect.bottom.roundToInt()
            )
            rightPointer.draw(this)
        }
    }

    private fun drawPlayerPosition(canvas: Canvas) {
        // playerScreenCurrent is relative to the content start, so playerAreaMin converts it to
        // view x.
        val xPos = playerAreaMin + playerScreenCurrent

        canvas.drawLine(
            xPos,
            borderLine.intrinsicHeight.toFloat(),
            xPos,
            contentAreaBottom - borderLine.intrinsicHeight.toFloat(),
            paintPlayerPointer
        )

        // Called on each draw, so listeners hear the cursor position on every invalidate.
        onTrimmerCursorChangeListener?.also { listener ->
            listener.onGetCurrentPosition(playerScreenCurrent / contentAreaWidth * PROGRESS_MAX_VALUE)
        }
    }

    private fun containsWithOffset(rect: RectF, x: Float, offset: Float): Boolean {
        // Tests only x against the rect shifted by offset. Example: pointerWidth 20,
        // contentAreaStart 30 and left handle at 0 give a hit zone of 10..30.
        return x >= (rect.left + offset) && x <= (rect.right + offset)
    }

    private fun notifyRangeChanged(fromUser: Boolean) {
        onTrimmerChangeListener?.also { listener ->
            listener.onRangeChanged(
                Range(
                    /* lower = */
                    leftPointerPosition / contentAreaWidth * PROGRESS_MAX_VALUE,
                    /* upper = */
                    rightPointerPosition / contentAreaWidth * PROGRESS_MAX_VALUE
                ),
                fromUser
            )
        }
    }

    private fun notifyPositionChanged() {
        onTrimmerCursorChangeListener?.also { listener ->
            listener.onPositionChanged(playerScreenCurrent / contentAreaWidth * PROGRESS_MAX_VALUE)
        }
    }

    /**
     * Checks run in order: view start edge, then the maximum gap, then the minimum gap. Example
     * with right 600, min 50, max 300: left -10 becomes 0, 200 becomes 300 and 580 becomes 550.
     */
    private fun restrictLeft(
        positionLeft: Float,
        positionRight: Float,
        minPosDelta: Float,
        maxPosDelta: Float
    ): Float {
        return when {
            // restrict to left edge
            positionLeft < 0 -> 0F

            // restrict to max position
            positionLeft < (positionRight - maxPosDelta) -> (positionRight - maxPosDelta)

            // restrict to min position
            positionLeft > (positionRight - minPosDelta) -> (positionRight - minPosDelta)

            else -> positionLeft
        }
    }

    /**
     * The min check runs first, then the max check, which also stops at the right edge, then the
     * right-edge clamp. For example, with left at 100, min 50 and max 300, a right of 120 becomes
     * 150 and a right of 450 becomes 400.
     */
    private fun restrictRight(
        positionLeft: Float,
        positionRight: Float,
        minPosDelta: Float,
        maxPosDelta: Float
    ): Float {
        return when {
            // restrict to min position
            positionRight < (positionLeft + minPosDelta) -> (positionLeft + minPosDelta)

            // restrict to max position
            positionRight > (positionLeft + maxPosDelta) -> (positionLeft + maxPosDelta).coerceAtMost(contentAreaWidth)

            // restrict to right edge
            positionRight > contentAreaWidth -> contentAreaWidth

            else -> positionRight
        }
    }

    private fun handleActionDown(event: MotionEvent) {
        // Stops the parent from taking over the gesture, such as a scrolling container
        // intercepting horizontal moves.
        parent?.requestDisallowInterceptTouchEvent(true)

        // A down during an active gesture is ignored, so the first item grabbed keeps the gesture.
        if (mode == 0) {
            mode = when {
                // Left handle is tested before the right, so where hit zones overlap the left
                // wins; a touch anywhere else starts a cursor drag, and with handles hidden every
                // touch does.
                trimPointersVisible && containsWithOffset(
                    leftPointerRect,
                    event.x,
                    (contentAreaStart + leftPointerPosition)
                ) -> 1
                trimPointersVisible && containsWithOffset(
                    rightPointerRect,
                    event.x,
                    (contentAreaStart + rightPointerPosition)
                ) -> 2
                else -> 3
            }

            when (mode) {
                1 -> onTrimmerChangeListener?.onStartTrackingLeftPointer()

                2 -> onTrimmerChangeListener?.onStartTrackingRightPointer()

                3 -> onTrimmerCursorChangeListener?.onStartTrackingCursor()
            }
            // Redraws even though nothing moved yet.
            invalidate()
        }
    }

    private fun handleActionMove(event: MotionEvent) {
        when (mode) {
            1 -> {
                // Delta is applied before clamping, so dragging beyond a limit pins the handle
                // there until the finger comes back.
                leftPointerPosition += event.x - prevPosX
                leftPointerPosition = restrictLeft(
                    positionLeft = leftPointerPosition,
                    positionRight = rightPointerPosition,
                    minPosDelta = minPosDelta,
                    maxPosDelta = maxPosDelta
                )

                // move player pointer if it stays behind the left pointer
                playerScreenCurrent = playerScreenCurrent.coerceAtLeast(leftPointerPosition)

                notifyRangeChanged(true)
            }

            2 -> {
                rightPointerPosition += event.x - prevPosX
                rightPointerPosition = restrictRight(
                    positionLeft = leftPointerPosition,
                    positionRight = rightPointerPosition,
                    minPosDelta = minPosDelta,
                    maxPosDelta = maxPosDelta
                )

                // move player pointer if it goes beyond the right pointer
                playerScreenCurrent = playerScreenCurrent.coerceAtMost(rightPointerPosition)

                notifyRangeChanged(true)
            }

            3 -> {
                // Finger x converted to content coordinates and clamped between the handles;
                // listeners hear nothing until the gesture ends.
                playerScreenCurrent = (event.x - playerAreaMin)
                    .coerceAtLeast(leftPointerPosition)
                    .coerceAtMost(rightPointerPosition)
            }
        }
        invalidate()
    }

    private fun handleActionUp() {
        when (mode) {
            1 -> {
                // Sent for handle drags too, because a handle drag can push the cursor.
                notifyPositionChanged()
                notifyRangeChanged(true)
                onTrimmerChangeListener?.onStopTrackingLeftPointer()
            }
            2 -> {
                notifyPositionChanged()
                notifyRangeChanged(true)
                onTrimmerChangeListener?.onStopTrackingRightPointer()
            }
            3 -> {
               notifyPositionChanged()
               onTrimmerCursorChangeListener?.onStopTrackingCursor()
            }
        }
        // Back to idle, which lets setPlayerPosition move the cursor again.
        mode = 0
        invalidate()
    }
}
