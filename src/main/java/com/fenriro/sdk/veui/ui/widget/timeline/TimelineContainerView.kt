/*
 * Hosts a horizontally scrolling video-editing timeline and turns touch gestures into a scroll
 * offset in pixels that is reported to the host as a playback time. Drags, flings and scroll
 * requests from child views all change currentPosition: drags change it directly, while flings and
 * child requests run the shared Scroller, which advances each frame in dispatchDraw.
 * notifyPositionChanged converts that offset to milliseconds using the factor reported by the
 * video strip. Child views receive position, bounds and settings through anonymous callbacks built
 * in initViews, and their events are forwarded to the host's ActionCallback. Pinch scaling changes
 * that factor, and the offset is rescaled so the same moment stays under the centre line.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.ParcelUuid
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams

import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.transitions.TransitionData
import com.fenriro.sdk.veui.domain.TimelineViewProvider
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import com.fenriro.sdk.veui.ui.widget.gestures.ScaleGestureDetector

import kotlinx.android.synthetic.main.view_media_timeline_container.view.*

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.properties.Delegates

/**
 * Main view for timeline. Contains visual for video range edit, effects
 */
class TimelineContainerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0,
) : ConstraintLayout(context, attr, defStyle) {
    /**
     * Offset in pixels at which timeline content begins, set to half the view width in
     * onSizeChanged so that offset 0 puts the start of the timeline under the centre line.
     */
    private var startPosition = 0

    /**
     * Current scroll offset in pixels, kept within 0..maxPosition by the drag, fling and scroller
     * paths; setPlayerPosition clamps only the upper end.
     */
    private var currentPosition = 0

    private val maxPosition: Int
        get() = timelineVideoTimelineView.getImageAreaRange()
    /**
     * Last x used to compute drag deltas; it is updated after each event so that each move adds
     * only the distance since the previous event.
     */
    private var previousPositionX = 0f
    private lateinit var detector: GestureDetector
    private var isScrolling = false
    private var initialPositionX = 0f
    var actionCallback: ActionCallback? = null
    /**
     * Set while a pinch runs so that the first pointer-up afterwards can be consumed instead of
     * being read as a scroll.
     */
    private var isScaleGestureWasInProgress = false
    /**
     * When false, both onInterceptTouchEvent and onTouchEvent return true without further
     * handling, so children receive no gestures and nothing scrolls.
     */
    var isEnabledTouch = true
    /**
     * Time in ms shown in the current-duration label; notifyPositionChanged updates it only in
     * steps larger than FORMATTED_DURATION_STEP_MS.
     */
    private var lastVideoPos = 0L
    /**
     * Read from the style attribute in init, with a default of 1.3; it multiplies fling velocity.
     */
    private val scrollSpeedMultiplier: Float

    var shouldSetThumbsParamsDirectly: Boolean
        get() = timelineVideoTimelineView.shouldSetThumbsParamsDirectly
        set(value) {
            timelineVideoTimelineView.shouldSetThumbsParamsDirectly = value
        }

    /**
     * Drives both fling and programmatic scrolls; its progress is read each frame in dispatchDraw
     * rather than through computeScroll.
     */
    private val scroller = Scroller(context, DecelerateInterpolator())
    /**
     * False while a fling or startScroll animation is pending; dispatchDraw sets it back to true
     * once, after the animation ends.
     */
    private var isScrollerIdle = true
    /**
     * The result is relative to the scale at the end of the previous gesture, so zoom builds up
     * across pinches and stays within 0.1..5.
     */
    private val scaleDetector = ScaleGestureDetector(object : ScaleGestureDetector.ActionCallback {
        private var previousActionScale = 1f
        private var previousStepScale = 1f
        private var currentScale = 1f

        override fun onStart() {
            timelineVideoTimelineView.onScaleStarted()
            actionCallback?.onActionStarted(TimelineAction.SCALE)
        }

        override fun onScale(scale: Float) {
            // Updates smaller than SCALE_THRESHOLD since the last applied step are skipped. For
            // example, a gesture scale of 1.003 after 1.0 is ignored, while 1.006 is applied.
            val scaleDiff = (scale - previousStepScale).absoluteValue
            if (scaleDiff > SCALE_THRESHOLD) {
                // For example, if the previous gesture ended at 2.0 and this gesture reports 3.0,
                // the product is 6.0, which is clamped to 5.0.
                currentScale = (previousActionScale * scale).coerceIn(TIMELINE_SCALE_RANGE)
                timelineVideoTimelineView.setScale(currentScale)
                previousStepScale = scale
            }
        }

        override fun onEnd() {
            // Stores the clamped result so the next pinch starts from it instead of from 1.
            previousActionScale = currentScale
            timelineVideoTimelineView.onScaleFinished()
        }

    })

    private val supportAddButton: Boolean

    /**
     * SINGLE shows the single-effect view and hides the multi-track effect container; MULTI does
     * the reverse. dispatchDraw invalidates only the view that matches the mode.
     */
    var mode: TimelineMode = TimelineMode.MULTI
        set(value) {
            field = value
            val timelineSingleFlag = value == TimelineMode.SINGLE
            timelineSingleTimelineView.isVisible = timelineSingleFlag
            timelineEffectContainerView.isVisible = !timelineSingleFlag
            requestLayout()
        }

    /**
     * Stays 0.0 until the video strip reports a value, and 0.0 makes notifyPositionChanged do
     * nothing. The code uses it as pixels per millisecond: getPositionFromTime multiplies ms by
     * it, and notifyPositionChanged divides pixels by it.
     */
    private var timeMsPerPixel: Double by Delegates.observable(0.0) { _, _, _ -> }
    /**
     * Fixed gap added to the x of the volume view in updateVideoVolumeViewPos.
     */
    private val videoVolumeStartMargin: Int = context.resources.getDimensionPixelSize(R.dimen.timeline_video_volume_outer_margin)

    /**
     * Host-facing contract; the defaulted members mean most features are disabled unless the host
     * overrides them.
     */
    interface ActionCallback {
        val minRangeDurationMs: Long
            get() = 0L
        val minEffectDurationMs: Long
            get() = 0L
        val supportsScale: Boolean
            get() = false
        val supportsTimePointers: Boolean
            get() = false
        val supportsTimelineCountIncrement: Boolean
            get() = false
        val aspectRatio: Float
        fun getFormattedDuration(durationMs: Long): String?
        fun onAddVideoClicked() {}
        fun onVideoRangeChanged(range: VideoRecordRange) {}
        fun onVideoRangeClicked(range: VideoRecordRange?) {}
        fun onVideoRangeLongClicked(range: VideoRecordRange) {}
        fun onTransitionClicked(data: TransitionData) {}
        fun onPositionChanged(positionMs: Long, pauseVideo: Boolean, fromUser: Boolean) {}
        fun onEffectChanged(effect: TimedEffect) {}
        fun shouldUpdateEffectViewImmediately(effect: TimedEffect): Boolean = false
        fun recalculateEffect(effect: TimedEffect): TimedEffect? = null
        fun onActionStarted(action: TimelineAction) {}
        fun incrementTimelineCount(topIncrement: Boolean) {}
        fun onLoadThumbs(thumbParams: TimelineVideoContainerView.ThumbParams)
        fun changeEffectSelection(effect: TimedEffect?) {}
        fun onTimelineDurationChanged(durationMs: Long) {}
    }

    fun supportsTransitions(supports: Boolean) {
        timelineVideoTimelineView.supportsTransitions(supports)
    }

    fun setVideoVolumeString(volume: String) {
        videoVolumeView.setVolumeText(volume)
    }

    /**
     * Layout direction is forced to LTR because every offset here assumes that x grows toward
     * later time. Attributes are read before initViews because initViews uses supportAddButton.
     */
    init {
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        inflate(context, R.layout.view_media_timeline_container, this)
        context.obtainStyledAttributes(attr, R.styleable.TimelineContainerView).apply {
            scrollSpeedMultiplier = getFloat(R.styleable.TimelineContainerView_timeline_scroll_speed_multiplier, DEFAULT_SCROLL_SPEED_MULTIPLIER)
            supportAddButton = getBoolean(R.styleable.TimelineContainerView_timeline_supports_add_new_video, false)
        }.recycle()

        initViews()
        initTouchListener()
    }

    /**
     * startPosition is recalculated on every resize, so with a width of 1000 position 0 sits at x
     * 500.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        startPosition = w / 2
    }

    // To consompt events not to transfer that one to another timeline element
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The result of super is discarded, so the event still reaches children normally.
        super.dispatchTouchEvent(ev)
        return true
    }

    /**
     * Children get the first chance at each event: if the effect container or the video strip
     * handles it, it is not intercepted. Otherwise a horizontal move beyond MOVE_THRESHOLD pixels
     * from the touch-down point is taken over as a scroll.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {

        if (!isEnabledTouch) {
            return true
        }

        // The scale detector sees every event here, even ones later passed to children, so a
        // second finger can start a pinch at any time.
        if (actionCallback?.supportsScale == true) {
            scaleDetector.onTouchEvent(event)
        }

        if (scaleDetector.isInProgress) {
            return true
        }

        // The children's touch handlers are called directly here, so they may see events both
        // through this call and through normal dispatch.
        if (timelineEffectContainerView.onInterceptTouchEvent(event) || timelineEffectContainerView.onTouchEvent(event)) {
            return false
        }

        if (timelineVideoTimelineView.onInterceptTouchEvent(event) || timelineVideoTimelineView.onTouchEvent(event)) {
            return false
        }

        previousPositionX = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops any running fling at once, so the timeline halts under the
                // finger.
                scroller.forceFinished(true)
                isScrolling = false
                initialPositionX = event.x
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(event.x - initialPositionX) > MOVE_THRESHOLD) {
                    isScrolling = true
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isScrolling) {
                    isScrolling = false
                    return true
                }
            }
        }
        return false
    }

    /**
     * Dragging right decreases the offset, which moves the timeline back in time. Pinches and
     * their trailing pointer-up are consumed before the GestureDetector or any scrolling sees
     * them.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabledTouch) {
            return true
        }

        if (actionCallback?.supportsScale == true) {
            scaleDetector.onTouchEvent(event)
        }

        if (scaleDetector.isInProgress) {
            isScaleGestureWasInProgress = true
            return true
        }
        //workaround for second pointer up event
        if (isScaleGestureWasInProgress) {
            // When one of two fingers lifts, the other pointer is at index (actionIndex + 1) % 2.
            // Its x becomes the drag origin so the next move does not jump by the distance between
            // the fingers.
            if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.pointerCount == 2) {
                isScaleGestureWasInProgress = false
                previousPositionX = event.getX((event.actionIndex + 1) % 2)
                return true
            }
        }

        detector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                notifyPositionChanged(true, true)
            }
            MotionEvent.ACTION_MOVE -> {
                isScrolling = true
                // For example, with previousPositionX 200, event.x 230 and currentPosition 500,
                // the offset becomes 470; the result is clamped to 0..maxPosition.
                currentPosition =
                    max(0, currentPosition - (event.x - previousPositionX).roundToInt()).coerceAtMost(maxPosition)
                notifyPositionChanged(true, true)
            }
            MotionEvent.ACTION_UP -> {
                isScrolling = false
                // On release, fromUser is false while pauseVideo stays true.
                notifyPositionChanged(true, false)
            }
        }
        previousPositionX = event.x
        return isScrolling
    }

    /**
     * Advances a running scroller animation on each frame. notifyPositionChanged invalidates the
     * view, which requests the next frame until the Scroller finishes. After that, one final
     * notification with fromUser false is sent.
     */
    override fun dispatchDraw(canvas: Canvas) {
        if (scroller.computeScrollOffset()) {
            currentPosition = max(0, scroller.currX).coerceAtMost(maxPosition)
            notifyPositionChanged(true, true)
        } else if (!isScrollerIdle) {
            isScrollerIdle = true
            notifyPositionChanged(true, false)
        }
        // The children are invalidated on each frame so they redraw at the new currentPosition
        // they read through their callbacks.
        timelineVideoTimelineView.invalidate()
        timelineContainerCurrentDuration.text = getFormattedDuration(lastVideoPos)
        when (mode) {
            TimelineMode.SINGLE -> timelineSingleTimelineView.invalidate()
            TimelineMode.MULTI -> timelineEffectContainerView.invalidate()
        }
        updateVideoVolumeViewPos()
        super.dispatchDraw(canvas)
    }

    fun setSupportsGallery(supportsGallery: Boolean) {
        // The add button is shown only if the style attribute allows it and the host supports the
        // gallery.
        timelineAddVideo.isVisible = supportAddButton && supportsGallery
    }

    fun setTimelineViewProvider(provider: TimelineViewProvider) {
        timelineEffectContainerView.timelineViewProvider = provider
    }

    /**
     * Player updates are ignored during a drag, a scroller animation or a video-range drag, so
     * playback does not pull the timeline away from the user's gesture.
     */
    fun setPlayerPosition(positionMs: Long) {
        if (!isScrolling && isScrollerIdle && !timelineVideoTimelineView.isDragInProgress()) {
            // For example, with a factor of 0.1, 5000 ms maps to 500 px.
            currentPosition = min(getPositionFromTime(positionMs.toInt()), maxPosition)
            lastVideoPos = positionMs
            updateViews()
        }
    }

    fun setVideoRanges(ranges: List<VideoRecordRange>, transitions: List<TransitionData> = emptyList()) =
        timelineVideoTimelineView.setVideoRanges(ranges, transitions)

    fun setSelectedRange(range: VideoRecordRange?) {
        timelineVideoTimelineView.setSelectedRange(range)
    }

    fun setThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        timelineVideoTimelineView.setThumbsMeta(meta)
        setupWidthForTimelineCurrentPos()
    }

    fun updateTotalDuration(durationMs: Long) {
        timelineContainerTotalDuration.text = getFormattedDuration(durationMs)
    }

    /**
     * Measures the label with the current text, unconstrained, and fixes its width at 1.5 times
     * that size so that later, wider time strings still fit.
     */
    private fun setupWidthForTimelineCurrentPos() {
        with(timelineContainerCurrentDuration) {
            text = getFormattedDuration(currentPosition.toLong())
            measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)

            updateLayoutParams<ViewGroup.LayoutParams> {
                width = (measuredWidth * APPROXIMATE_WIDTH_MULTIPLIER).roundToInt()
            }
        }
    }

    fun submitEffectList(trackList: List<TimedEffect>) {
        timelineEffectContainerView.setEffectsInfo(trackList)
    }

    fun setThumbs(data: Map<ParcelUuid, List<Bitmap?>>) {
        timelineVideoTimelineView.setThumbs(data)
    }

    fun setSelectedEffect(effect: TimedEffect?) {
        timelineEffectContainerView.setSelectedEffect(effect)
    }

    /**
     * The effect time is converted to pixels before it is given to the single-effect view, which
     * works in offsets.
     */
    fun startApplyingEffect(positionMs: Int) {
        timelineSingleTimelineView.startApplying(getPositionFromTime(positionMs))
    }

    fun stopApplyingEffect(positionMs: Int) {
        timelineSingleTimelineView.stopApplying(getPositionFromTime(positionMs))
    }

    fun removeLastAppliedEffect() {
        timelineSingleTimelineView.removeLastEffect()
    }

    fun setTimelineCount(count: Int) {
        timelineEffectContainerView.timelineCount = count
    }
    fun setMaxVisibleTimelineCount(count: Int) {
        timelineEffectContainerView.maxVisibleTimelineCount = count
    }

    fun showVideoVolume(show: Boolean) {
        videoVolumeView.isVisible = show
    }

    fun availableToAddNewSources(available: Boolean) {
        timelineAddVideo.isActivated = available
    }

    private fun updateVideoVolumeViewPos() {
        // The volume view moves with the timeline content. For example, with startPosition 500,
        // currentPosition 200 and a margin of 16, x is 316.
        videoVolumeView.x = (startPosition - currentPosition + videoVolumeStartMargin).toFloat()
    }

    private fun getPositionFromTime(positionMs: Int): Int {
        // Returns 0 for every input while the factor is still 0.0.
        return (positionMs * timeMsPerPixel).roundToInt()
    }

    /**
     * Wires each child's callback. Position getters read this view's live fields, so children
     * always see the current offset without being pushed updates.
     */
    private fun initViews() {
        timelineVideoTimelineView.actionCallback = object : TimelineVideoContainerView.ActionCallback {
            override val startPosition: Int
                get() = this@TimelineContainerView.startPosition
            override val currentPosition: Int
                get() = this@TimelineContainerView.currentPosition
            override val minRangeDurationMs: Long
                get() = actionCallback?.minRangeDurationMs ?: 0L
            override val aspectRatio: Float
                get() = actionCallback?.aspectRatio ?: 1.25f

            override fun getFormattedDuration(durationMs: Long) =
                this@TimelineContainerView.actionCallback?.getFormattedDuration(durationMs) ?: ""

            override fun onVideoRangeClicked(range: VideoRecordRange?) {
                actionCallback?.onVideoRangeClicked(range)
            }

            override fun onVideoRangeLongClicked(range: VideoRecordRange) {
                actionCallback?.onVideoRangeLongClicked(range)
            }

            override fun onVideoRangeChanged(range: VideoRecordRange) {
                actionCallback?.onVideoRangeChanged(range)
            }

            // Holds the fractional pixels left over from earlier rescales, so repeated small zoom
            // steps do not lose position to integer truncation.
            private var positionOffsetRemainder = 0.0
            // Animates from the current offset by offset pixels over the Scroller's default
            // duration; dispatchDraw applies each step, clamped to 0..maxPosition.
            override fun changePosition(offset: Int) {
                scroller.forceFinished(true)
                scroller.startScroll(
                    currentPosition,
                    0,
                    offset,
                    0
                )
                isScrollerIdle = false
                invalidate()
            }

            override fun onDragActionStarted() {
                actionCallback?.onActionStarted(TimelineAction.VIDEO_DRAG)
            }

            // Rescales the offset by new/old so the same time stays under the centre line. For
            // example, at 300 px with the factor going from 0.1 to 0.15, diff is 150 and the
            // offset becomes 450. For 301 px and a ratio of 1.01, diff is 3.01, so 3 is applied
            // and 0.01 is carried. The first report only stores the factor, because there is no
            // old value to divide by.
            override fun onTimeValueCalculated(timeMsPerPixel: Double) {
                if (this@TimelineContainerView.timeMsPerPixel != 0.0) {
                    val diff = currentPosition * (timeMsPerPixel / this@TimelineContainerView.timeMsPerPixel - 1) + positionOffsetRemainder
                    // toInt truncates toward zero, so a negative diff leaves a negative remainder
                    // to carry.
                    val roundDiff = diff.toInt()
                    positionOffsetRemainder = diff - roundDiff
                    this@TimelineContainerView.timeMsPerPixel = timeMsPerPixel
                    timelineEffectContainerView.setTimeMsPerPixel(timeMsPerPixel)
                    this@TimelineContainerView.currentPosition += roundDiff
                    invalidate()
                } else {
                    this@TimelineContainerView.timeMsPerPixel = timeMsPerPixel
                    timelineEffectContainerView.setTimeMsPerPixel(timeMsPerPixel)
                    invalidate()
                }
            }

            override fun onLoadThumbs(thumbParams: TimelineVideoContainerView.ThumbParams) {
                actionCallback?.onLoadThumbs(thumbParams)
            }

            override fun onTransitionIconClicked(transitionData: TransitionData) {
                actionCallback?.onTransitionClicked(transitionData)
            }
        }
        timelineEffectContainerView.actionCallback = object : TimelineEffectsContainerView.ActionCallback {
            override val maxPosition: Int
                get() = this@TimelineContainerView.maxPosition
            override val startPosition: Int
                get() = this@TimelineContainerView.startPosition
            override val currentPosition: Int
                get() = this@TimelineContainerView.currentPosition
            override val supportsTimePointers: Boolean
                get() = actionCallback?.supportsTimePointers ?: false
            override val supportsTimelineCountIncrement: Boolean
                get() = actionCallback?.supportsTimelineCountIncrement ?: false
            override val minEffectDurationMs: Long
                get() = actionCallback?.minEffectDurationMs ?: 0L

            override fun onEffectChanged(effect: TimedEffect) {
                actionCallback?.onEffectChanged(effect)
            }

            override fun shouldUpdateEffectViewImmediately(effect: TimedEffect): Boolean =
                actionCallback?.shouldUpdateEffectViewImmediately(effect) ?: false

            override fun recalculateEffect(effect: TimedEffect) = actionCallback?.recalculateEffect(effect)

            override fun switchEffectSelection(effect: TimedEffect?) {
                actionCallback?.changeEffectSelection(effect)
            }

            // Behaves the same as the video strip's changePosition and shares the same Scroller,
            // so a new request cancels any animation already running.
            override fun changePosition(offset: Int) {
                scroller.forceFinished(true)
                scroller.startScroll(
                    currentPosition,
                    0,
                    offset,
                    0
                )
                isScrollerIdle = false
                invalidate()
            }

            // INVISIBLE rather than GONE keeps the shadows' space in the layout.
            override fun changeShadowVisibility(topVisible: Boolean, bottomVisible: Boolean) {
                timelineEffectContainerTopShadowView.visibility = if (topVisible) View.VISIBLE else View.INVISIBLE
                timelineEffectContainerBottomShadowView.visibility = if (bottomVisible) View.VISIBLE else View.INVISIBLE
            }

            override fun changeIncrementCountShadowVisibility(topVisible: Boolean, bottomVisible: Boolean) {
                timelineEffectContainerTopIncrementIndicatorView.visibility =
                    if (topVisible) View.VISIBLE else View.INVISIBLE
                timelineEffectContainerBottomIncrementIndicatorView.visibility =
                    if (bottomVisible) View.VISIBLE else View.INVISIBLE
            }

            override fun incrementTimelineCount(topIncrement: Boolean) {
                actionCallback?.incrementTimelineCount(topIncrement)
            }

            override fun onDragActionStarted() {
                actionCallback?.onActionStarted(TimelineAction.EFFECT_DRAG)
            }

        }
        timelineSingleTimelineView.actionCallback = object : TimelineSingleView.ActionCallback {
            override val currentPosition: Int
                get() = this@TimelineContainerView.currentPosition
            override val startPosition: Int
                get() = this@TimelineContainerView.startPosition
            override val maxPosition: Int
                get() = this@TimelineContainerView.maxPosition
        }
        timelineAddVideo.isVisible = supportAddButton
        timelineAddVideo.setOneFirePerIntervalClickListener {
            actionCallback?.onAddVideoClicked()
        }
        // Tapping the bottom touch line reports a click with a null range.
        timelineContainerBottomTouchLine.setOneFirePerIntervalClickListener {
            actionCallback?.onVideoRangeClicked(null)
        }
    }

    private fun initTouchListener() {
        detector = GestureDetector(context, object : OnGestureListenerWrapper() {
            // Velocity is negated because a leftward fling, which has negative velocity, should
            // move the offset forward. For example, -1000 px/s with a multiplier of 1.3 gives
            // +1300. The fling is bounded to 0..maxPosition.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                scroller.fling(
                    currentPosition,
                    0,
                    -(velocityX * scrollSpeedMultiplier).roundToInt(),
                    0,
                    0,
                    maxPosition,
                    0,
                    MOVE_THRESHOLD
                )
                isScrollerIdle = false
                updateViews()
                return true
            }
        })
    }

    /**
     * Returns an empty string when no host callback is set.
     */
    private fun getFormattedDuration(durationMs: Long) = actionCallback?.getFormattedDuration(durationMs) ?: ""

    /**
     * Converts pixels to ms; for example, 500 px with a factor of 0.1 gives 5000 ms. The host
     * always receives the exact time. The label time changes only when the difference exceeds 100
     * ms, so with a previous value of 1000, 1080 is not shown but 1120 is.
     */
    private fun notifyPositionChanged(pauseVideo: Boolean, fromUser: Boolean) {
        // Guards the division below while the factor is still unknown.
        if (timeMsPerPixel == 0.0) return
        val timeMs = (currentPosition / timeMsPerPixel).roundToLong()
        if (abs(timeMs - lastVideoPos) > FORMATTED_DURATION_STEP_MS) {
            lastVideoPos = timeMs
        }
        updateViews()
        actionCallback?.onPositionChanged(timeMs, pauseVideo, fromUser)
    }

    private fun updateViews() {
        invalidate()
    }

    companion object {
        private const val FORMATTED_DURATION_STEP_MS = 100
        /**
         * Pixel distance a touch must travel horizontally before this view takes it over as a
         * scroll; the fling call also passes it as its maximum y.
         */
        const val MOVE_THRESHOLD = 10
        private const val DEFAULT_SCROLL_SPEED_MULTIPLIER = 1.3f
        private const val APPROXIMATE_WIDTH_MULTIPLIER = 1.5f
        private const val SCALE_THRESHOLD = 0.005
        private val TIMELINE_SCALE_RANGE = 0.1f..5f
    }
}
