/*
 * Lays out a horizontal strip of video clip ranges and, when enabled, transition icons between
 * them, turning each clip's playback duration into pixels through one shared scale value. Ranges
 * arrive through setVideoRanges and the scale through setThumbsMeta and setScale. Every position
 * update funnels into setRangeViewParams, either directly or through a posted invalidation pass.
 * Each range is a TimelinePointersView wrapping a label wrapper that wraps a TimelineVideoView. A
 * long press can start a drag that resizes the clip, with a Scroller auto-scrolling near the
 * screen edges, and the host exchanges positions, thumb requests and the trimmed range through
 * ActionCallback.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.Scroller
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.doOnLayout
import com.fenriro.sdk.core.ext.micro2milli
import com.fenriro.sdk.core.ui.ClickInterval
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.transitions.TransitionData
import com.fenriro.sdk.veui.ui.widget.TransitionIconView
import com.fenriro.sdk.veui.ui.widget.gestures.ClickGestureDetector
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sign

/**
 * Container whose x is driven by the host's scroll position. While a drag is running, it also
 * shifts itself and its children to keep the dragged pointer in view.
 */
class TimelineVideoContainerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {

    /**
     * Host contract. Most of the view's geometry depends on currentPosition, startPosition and
     * aspectRatio, and user actions are reported back through the remaining methods.
     */
    interface ActionCallback {

        /**
         * Current scroll position of the timeline in pixels
         */
        val currentPosition: Int

        /**
         * Initial x offset of the timeline content in pixels
         */
        val startPosition: Int

        /**
         * Width-to-height ratio of one thumbnail. The view falls back to 1.25 when no callback is
         * set.
         */
        val aspectRatio: Float

        /**
         * Minimum value for user-selectable range in timeline
         */
        val minRangeDurationMs: Long

        /**
         * Produces the duration label text shown under each range, both at layout time and live
         * while a pointer is dragged.
         */
        fun getFormattedDuration(durationMs: Long): String

        /**
         * Receives the current scale whenever setScale or setThumbsMeta recomputes it.
         */
        fun onTimeValueCalculated(msPerPixel: Double)

        /**
         * Asked to load thumbnails sized imageWidth by imageHeight for the given screen coverage
         * and zoom relative to the fitted default.
         */
        fun onLoadThumbs(thumbParams: ThumbParams)

        /**
         * Called with the tapped range, or with null when the tap lands on the container outside
         * any range.
         */
        fun onVideoRangeClicked(range: VideoRecordRange?)

        /**
         * Receives the range rebuilt from the dragged view's offset and width when a drag ends.
         */
        fun onVideoRangeChanged(range: VideoRecordRange)

        /**
         * Fired only when a long press finds the drag mode set to EFFECT; other modes start a
         * pointer drag instead.
         */
        fun onVideoRangeLongClicked(range: VideoRecordRange)

        /**
         * Receives the TransitionData stored in the tapped icon's tag.
         */
        fun onTransitionIconClicked(transitionData: TransitionData)

        /**
         * Fired from the drag callback's onStart, before any resize happens.
         */
        fun onDragActionStarted()

        /**
         * Callback to adjust playback position in the Player
         * after performing the actions to change @see currentPosition
         * and to redraw timelines
         *
         * @param offset x offset that should be added to the current position
         */
        fun changePosition(offset: Int)
    }

    /**
     * Thumb request built in onSizeChanged and onScaleFinished. For example, 1080 visible pixels
     * over a 125 pixel image gives numImagesPerScreen 8.64, and scale is the current scale divided
     * by the fitted default.
     */
    data class ThumbParams(
        val imageWidth: Int,
        val imageHeight: Int,
        val numImagesPerScreen: Double,
        val scale: Double
    )

    /**
     * When null, the view uses fallbacks: position and start offset 0, aspect ratio 1.25 and
     * minimum range duration 0.
     */
    var actionCallback: ActionCallback? = null

    /**
     * Enables/disables mode of thumbnail view params calculation.
     * If `true` thumbs rotation and offset are applied to the video views directly.
     */
    var shouldSetThumbsParamsDirectly: Boolean = false
        set(value) {
            // The setter posts an invalidation so that rotation and offset are applied, or stop
            // being applied, on the next pass.
            field = value
            // Coalesced through a post rather than run inline, so several property changes cause a
            // single relayout.
            invalidateView()
        }

    /**
     * Scroll position captured in dispatchDraw while no drag is active. onEnd subtracts it to turn
     * the dragged edge into an offset relative to the player.
     */
    private var previousPosition: Int = 0
    /**
     * Scroller x already applied to the views. It is reset to 0 when a drag starts from a long
     * press and whenever the scroller goes idle.
     */
    private var previousScrollPosition: Int = 0
    /**
     * Scale at which the current thumbnails were produced. It is the divisor for imageScaleFactor
     * while a pinch is in progress.
     */
    private var previousThumbsTimeMsPerPixel: Double = 0.0

    /**
     * Stays 0 until the first onSizeChanged, which uses the 0 as a sign that thumb parameters
     * still have to be computed.
     */
    private var imageWidth: Int = 0

    /**
     * Fraction of the visible width, clamped to 0..1, that counts as an edge zone for
     * auto-scrolling during a drag.
     */
    private val scrollableAreaPercent: Float
    /**
     * Amount added to or subtracted from the accumulated scroll offset on each throttled edge-zone
     * tick.
     */
    private val scrollInitialOffset: Int
    private val imageHeight: Int
    private val cornerRadius: Float
    private val rangeLeftPointerResId: Int
    private val rangeRightPointerResId: Int
    private val transitionIconBg: Int
    private val transitionIconViewSize: Int
    private val transitionIconImageSize: Int
    private val videoViewBgColor: Int

    /**
     * True between onScaleStarted and the next setThumbsMeta. While true, thumbnails are stretched
     * by the ratio of the current scale to the thumbnail scale.
     */
    private var shouldScaleVideoTimeline: Boolean = false

    /**
     * Pixels per millisecond of the timeline
     */
    private var timeMsPerPixel: Double = 0.0

    /**
     * This field defines the default scale by fitting video on the screen.
     *
     * For example the screen is 270 pixels width.
     * There is a video with duration of 3 seconds.
     * Calculated value of defaultTimeMsPerPixel will be 0.09 and
     * means there is 90 pixels per one second, thus, video on the screen is fit.
     */
    private var defaultTimeMsPerPixel: Double = 0.0

    /**
     * Minimum of the measured width and the screen width. It sets the fitted default scale and the
     * auto-scroll edge zones.
     */
    private var visibleAreaWidth: Int = 0

    /**
     * When false, transition icons are never created or positioned, and duration labels are never
     * hidden.
     */
    private var supportsTransitions: Boolean = false

    /**
     * Compared by mediaId only, so an updated copy of the same clip still shows as selected.
     */
    private var selectedVideoRange: VideoRecordRange? = null

    /**
     * Ordered list pairing each range with its view. The order sets each view's x, because every
     * view is placed after the summed widths of the entries before it.
     */
    private var videoRanges = emptyList<Pair<VideoRecordRange, TimelinePointersView>>()
    /**
     * Icons are rebuilt on every setVideoRanges call. Each icon is positioned by the range whose
     * mediaId equals its rightRangeId.
     */
    private var transitions = emptyList<Pair<TransitionData, TransitionIconView>>()

    /**
     * Raises the tapped view to the top elevation before notifying the host. A view without a
     * range tag only gets the elevation change.
     */
    private val onRangeClickCallback = { v: View ->
        v.elevation = CHILD_MAX_ELEVATION
        getVideoRange(v)?.also { range ->
            actionCallback?.onVideoRangeClicked(range)
        }
        Unit
    }

    /**
     * A missing drag mode is set to EFFECT first. An EFFECT view therefore reports a long click,
     * and any other mode starts a drag with the scroll position reset.
     */
    private val onRangeLongClickListener = OnLongClickListener {
        val range = getVideoRange(it)
        if (range != null) {
            val currentMode = it.effectDragMode

            it.effectDragMode = currentMode ?: TimelineEffectsContainerView.DragMode.EFFECT

            if (it.effectDragMode != TimelineEffectsContainerView.DragMode.EFFECT) {
                previousScrollPosition = 0
                videoRangeDragTouchListener.startDrag(it)
            } else {
                actionCallback?.onVideoRangeLongClicked(range)
            }
        }
        // Returning false leaves the long press unconsumed.
        false
    }

    /**
     * The tag must hold TransitionData; setVideoRanges sets it on every icon it creates.
     */
    private val onTransitionIconClickCallback = { v: View ->
        val transitionData = v.tag as TransitionData
        actionCallback?.onTransitionIconClicked(transitionData)
        Unit
    }

    /**
     * Fed by the container's own touch listener. A click that reaches it means the user tapped
     * outside any range, so the selection is cleared with null.
     */
    private val clickGestureDetector =
        ClickGestureDetector(object : ClickGestureDetector.ActionCallback {
            override fun onClick() {
                actionCallback?.onVideoRangeClicked(null)
            }
        })

    // used for scrolling both time line and selected video on the screen when dragging the bar
    private val scroller = Scroller(context, DecelerateInterpolator())
    /**
     * False from the moment performHorizontalScroll starts the scroller until scrollerRunnable
     * finds it finished. While false, finger movement is applied through the runnable rather than
     * directly.
     */
    private var isScrollerIdle = true

    /**
     * Shared by every range view. currentViewInDrag is non-null only while a drag is active, and
     * many methods branch on it.
     */
    private val videoRangeDragTouchListener =
        TimelineDragTouchListener(VideoRangeDragTouchCallback())

    /**
     * Kept as a single instance so that invalidateView can remove a pending post before adding a
     * new one.
     */
    private val invalidateViewCallback = Runnable { invalidateViewsInternal() }
    private val scrollerHandler = Handler(Looper.getMainLooper())
    /**
     * Runs every 10 ms while auto-scrolling. It applies the scroller's advance since the last tick
     * to the dragged view, then moves either the children or the container.
     */
    private val scrollerRunnable = object : Runnable {
        override fun run() {
            // Must be called before reading currX, because computeScrollOffset advances the
            // scroller to the current time.
            val isComputed = scroller.computeScrollOffset()

            var velocity = scroller.currX - previousScrollPosition
            val draggedView = videoRangeDragTouchListener.currentViewInDrag

            // Make velocity multiple of 4
            velocity = velocity.scaleUp(4)

            if (isComputed && draggedView != null && velocity != 0) {
                // updating drag view size and update visibility positions
                velocity = updateViewSizeOnDrag(draggedView, velocity)

                when {
                    velocity < 0 -> {
                        // When shrinking, all ranges and icons shift right by twice the applied
                        // change. For example, a velocity of -4 moves them by 8 pixels.
                        videoRanges.forEach { it.second.x -= velocity * 2 }
                        transitions.forEach { it.second.x -= velocity * 2 }
                    }
                    else -> {
                        // When growing, the whole container moves left by the applied change, so
                        // the growing edge stays on screen.
                        this@TimelineVideoContainerView.x -= velocity
                    }
                }

                previousScrollPosition = scroller.currX
                requestLayout()

                // Clears any queued tick so that only one tick stays scheduled.
                scrollerHandler.removeCallbacksAndMessages(null)
                scrollerHandler.postDelayed(this, SCROLLER_UPDATE_DELAY_MS)
            } else {
                // Reached when the scroller has finished, when no view is being dragged, or when
                // the clamped change is 0. All scroll state is reset so the next edge-zone entry
                // starts from 0.
                isScrollerIdle = true

                scroller.forceFinished(true)

                previousScrollPosition = 0

                scrollerHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    init {
        val attributes = context.obtainStyledAttributes(attr, R.styleable.TimelineContainerView)

        // Defaults to 10 percent of the visible width per edge. The clamp keeps the left and right
        // zone thresholds within the width.
        scrollableAreaPercent = attributes
            .getFloat(R.styleable.TimelineContainerView_timeline_scrollable_area_percent, 0.1f)
            .coerceIn(0f, 1f)

        scrollInitialOffset = attributes.getDimensionPixelOffset(
            R.styleable.TimelineContainerView_timeline_scroll_initial_offset,
            context.resources.getDimensionPixelSize(R.dimen.timeline_music_scroll_distance)
        )

        imageHeight = attributes.getDimensionPixelSize(
            R.styleable.TimelineContainerView_timeline_video_timeline_height,
            context.resources.getDimensionPixelSize(R.dimen.timeline_video_height)
        )

        cornerRadius = attributes.getDimension(
            R.styleable.TimelineContainerView_timeline_video_corner_radius,
            0f
        )

        rangeLeftPointerResId = attributes.getResourceId(
            R.styleable.TimelineContainerView_timelineVideoRangeLeftPointer,
            R.drawable.ic_timeline_left_pointer
        )

        rangeRightPointerResId = attributes.getResourceId(
            R.styleable.TimelineContainerView_timelineVideoRangeRightPointer,
            R.drawable.ic_timeline_right_pointer
        )

        transitionIconBg = attributes.getResourceId(
            R.styleable.TimelineContainerView_timelineTransitionIconBg,
            R.drawable.bg_transition_icon
        )

        transitionIconViewSize = attributes.getDimensionPixelSize(
            R.styleable.TimelineContainerView_timelineTransitionIconViewSize,
            context.resources.getDimensionPixelSize(R.dimen.timeline_transition_icon_view_size)
        )

        transitionIconImageSize = attributes.getDimensionPixelSize(
            R.styleable.TimelineContainerView_timelineTransitionIconImageSize,
            context.resources.getDimensionPixelSize(R.dimen.timeline_transition_icon_image_size)
        )

        videoViewBgColor =
            attributes.getColor(R.styleable.TimelineContainerView_timelineVideoViewBgColor, Color.WHITE)

        attributes.recycle()

        // Always returns false, so the gesture detector only observes touches and never consumes
        // them.
        setOnTouchListener { _, event ->
            clickGestureDetector.onTouchEvent(event)
            false
        }
    }

    /**
     * Sums the pixel width of all ranges. For example, clips of 3000 ms and 2000 ms at 0.09 give
     * 270 + 180 = 450.
     */
    fun getImageAreaRange(): Int {
        return videoRanges.sumOf { (range, view) ->
            // if range is being changed, get the latest width from the content view
            videoRangeDragTouchListener.currentViewInDrag?.let { currentView ->
                if (view.id == currentView.id) {
                    // During a drag, the content view's width runs ahead of the stored range, so
                    // the live width is used for the dragged entry.
                    return@sumOf getContentView(view).layoutParams.width
                }
            }

            return@sumOf (range.providePlaybackDurationMs() * timeMsPerPixel).roundToInt()
        }
    }

    /**
     * Reads the range stored by setRangeViewParams. It returns null for views that were never
     * tagged.
     */
    private fun getVideoRange(view: View): VideoRecordRange? {
        return view.getTag(R.id.tag_video_range) as? VideoRecordRange
    }

    private fun setVideoRange(view: View, value: VideoRecordRange?) {
        view.setTag(R.id.tag_video_range, value)
    }

    /**
     * True only while the drag listener holds a view.
     */
    fun isDragInProgress(): Boolean {
        val currentDragView = videoRangeDragTouchListener.currentViewInDrag
        return currentDragView != null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            heightMeasureSpec
        )

        // The height is never smaller than one thumbnail row.
        val resultHeight = MeasureSpec.getSize(heightMeasureSpec).coerceAtLeast(imageHeight)

        // set min width as screen width
        val screenWidth = context.resources.displayMetrics.widthPixels
        // Content starts at this offset, so it is added to the right edge of the rightmost range.
        val initialOffset = actionCallback?.startPosition ?: 0
        // right edge of a video range view, transition icons are skipped
        val childWidth = { child: View ->
            (child as? TimelinePointersView)?.let { (it.x + it.measuredWidth).roundToInt() }
        }
        // Uses the largest right edge among range views. Without any range view, it falls back to
        // the width from the measure spec.
        val layoutWidth = children.mapNotNull(childWidth).maxOrNull()
            ?: MeasureSpec.getSize(widthMeasureSpec)

        // The width is at least the screen width, so an empty or short timeline still fills the
        // screen.
        val resultWidth = (layoutWidth + initialOffset).coerceAtLeast(screenWidth)

        setMeasuredDimension(
            resultWidth,
            resultHeight
        )

        // Set as a side effect of measuring. setThumbsMeta therefore waits for layout before
        // reading it.
        visibleAreaWidth = minOf(resultWidth, screenWidth)
    }

    /**
     * Syncs the container with the host's scroll on every draw. During a drag the player and this
     * view are not in sync, so this is skipped.
     */
    override fun dispatchDraw(canvas: Canvas) {
        // if there is no dragged view, that means the scroll bar of
        // player (timeline scroller) and this view are sync now
        // so it is time to update the layout
        if (videoRangeDragTouchListener.currentViewInDrag == null) {
            val currentPosition = actionCallback?.currentPosition ?: 0
            // Scrolling is done by moving the container left by the current position.
            this@TimelineVideoContainerView.x = -currentPosition.toFloat()
            previousPosition = currentPosition
        }
        super.dispatchDraw(canvas)
    }

    /**
     * Always returns true, so this view keeps receiving the rest of every gesture regardless of
     * what the children return.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        super.dispatchTouchEvent(ev)
        // put the controls to the scroller
        return true
    }

    /**
     * Never intercepts, so touches always reach the range views and their drag listener.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (videoRangeDragTouchListener.isDragInProgress) {
            super.onInterceptTouchEvent(event)
        }
        return false
    }

    /**
     * Consumes events only while a drag is running.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return videoRangeDragTouchListener.isDragInProgress
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Runs once. After imageWidth is set, size changes caused by zooming keep the existing
        // thumb parameters.
        if (imageWidth != 0) return

        // initialize timeline image width and thumbs params only
        // if the view is layout laid for the first time
        // do not re-calculate as it means
        // user changes the timeline zoom
        val aspectRatio = actionCallback?.aspectRatio ?: 1.25f

        // For example, a height of 100 at ratio 1.25 gives a thumbnail 125 pixels wide.
        imageWidth = (imageHeight * aspectRatio).roundToInt()

        // Before setThumbsMeta sets a default scale there is nothing to compare against, so thumbs
        // are requested at scale 1.
        val relativeScale = if (defaultTimeMsPerPixel == 0.0) {
            1.0
        } else {
            (timeMsPerPixel / defaultTimeMsPerPixel)
        }

        val numImagesPerScreen = visibleAreaWidth.toDouble() / imageWidth

        actionCallback?.onLoadThumbs(
            ThumbParams(imageWidth, imageHeight, numImagesPerScreen, relativeScale)
        )

        // Centers each range vertically within the container.
        videoRanges.forEach { pair -> pair.second.y = (height.toFloat() - imageHeight) / 2 }
    }

    fun supportsTransitions(supports: Boolean) {
        this.supportsTransitions = supports
    }

    /**
     * Reconciles views with the new list by mediaId. Views for dropped ids are removed, existing
     * views are reused with the updated range, and new ids get new views, with the resulting order
     * following the new list.
     */
    fun setVideoRanges(
        ranges: List<VideoRecordRange>,
        transitionData: List<TransitionData>
    ) {
        // videoRanges still holds the old list while new views are built inside this block. The
        // posted invalidateView later repositions every view against the new list.
        videoRanges = run {
            val keptIds = ranges.map { it.mediaId }

            videoRanges
                .filterNot { pair -> keptIds.contains(pair.first.mediaId) }
                .forEach { pair -> removeView(pair.second) }

            ranges
                .map { range ->
                    videoRanges.find { it.first.mediaId == range.mediaId }?.copy(first = range)
                        ?: let {
                            // A new view is created and added only when no existing entry has this
                            // mediaId.
                            createVideoRangeView(range).also { addView(it) }.let { range to it }
                        }
                }
        }

        if (supportsTransitions) {
            // Every existing icon is removed and every icon is rebuilt from transitionData.
            transitions
                .also { oldTransitions -> oldTransitions.forEach { removeView(it.second) } }
                .run {
                    this@TimelineVideoContainerView.transitions = transitionData.map { data ->
                        TransitionIconView(context).apply {
                            id = generateViewId()
                            tag = data
                            layoutParams =
                                LayoutParams(transitionIconViewSize, transitionIconViewSize)
                            background = ContextCompat.getDrawable(context, transitionIconBg)
                            setIconSize(transitionIconImageSize)
                            setIcon(data.effectProvider.iconRes)
                            setOneFirePerIntervalClickListener(
                                ClickInterval.SHORT,
                                onTransitionIconClickCallback
                            )
                            // Placed with isVisible false, so a new icon stays invisible until
                            // invalidateTransitionViews shows it.
                            setTransitionIconParams(this, data, false)

                        }.also { addView(it) }.let { data to it }
                    }
                }
        }

        invalidateView()
    }


    /**
     * Selection is applied on the next posted invalidation pass.
     */
    fun setSelectedRange(range: VideoRecordRange?) {
        selectedVideoRange = range
        invalidateView()
    }

    /**
     * Turns on thumbnail stretching until setThumbsMeta delivers thumbs for the new scale.
     */
    fun onScaleStarted() {
        shouldScaleVideoTimeline = true
    }

    /**
     * The scale multiplies the fitted default. For example, 0.09 at scale 2 gives 0.18, doubling
     * every range width.
     */
    fun setScale(scale: Float) {
        timeMsPerPixel = defaultTimeMsPerPixel * scale

        actionCallback?.onTimeValueCalculated(timeMsPerPixel)

        // Runs synchronously instead of posting, so widths follow a pinch gesture without waiting
        // for the next loop.
        invalidateViewsInternal()
    }

    /**
     * Requests thumbs for the zoom level reached. For example, 0.18 against a default of 0.09
     * gives a scale of 2.
     */
    fun onScaleFinished() {
        actionCallback?.onLoadThumbs(
            ThumbParams(
                imageWidth,
                imageHeight,
                visibleAreaWidth.toDouble() / imageWidth,
                timeMsPerPixel / defaultTimeMsPerPixel
            )
        )
    }

    /**
     * The scale fits the thumb meta's screen duration into the visible width. For example, 270
     * pixels over 3000 ms gives 0.09.
     */
    fun setThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        // ensure layout laid
        val listener = { view: View ->
            val ppms = visibleAreaWidth.toDouble() / meta.durationScreenScaleMicroSec.micro2milli()
            val oldDefaultTimeMsPerPixel = defaultTimeMsPerPixel
            defaultTimeMsPerPixel = ppms
            when {
                // Keeps the user's zoom when the default changes. For example, an old default of
                // 0.09, a current scale of 0.18 and a new default of 0.12 give 0.24.
                oldDefaultTimeMsPerPixel != 0.0 -> {
                    timeMsPerPixel *= (defaultTimeMsPerPixel / oldDefaultTimeMsPerPixel)
                }
                else -> {
                    // The first meta starts at the fitted scale.
                    timeMsPerPixel = defaultTimeMsPerPixel
                }
            }
            previousThumbsTimeMsPerPixel = timeMsPerPixel
            shouldScaleVideoTimeline = false

            actionCallback?.onTimeValueCalculated(timeMsPerPixel)

            invalidateViewsInternal()
        }

        // Runs now only when layout is complete and none is pending, because visibleAreaWidth
        // comes from onMeasure.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            listener(this)
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removes itself so the recalculation happens once, after the next layout.
                    v.removeOnLayoutChangeListener(this)
                    listener(v)
                }
            })
        }
    }

    /**
     * Matches bitmaps to ranges by mediaId. A range with no entry gets an empty list, which
     * replaces any thumbnails it had before.
     */
    fun setThumbs(data: Map<ParcelUuid, List<Bitmap?>>) {
        videoRanges.forEach { pair ->
            val videoId = pair.first.mediaId
            data[videoId]?.also { getContentView(pair.second).setThumbs(it) }
                ?: getContentView(pair.second).setThumbs(emptyList())
        }
    }

    /**
     * Removing the pending callback first collapses repeated calls into a single pass on the main
     * loop.
     */
    private fun invalidateView() {
        removeCallbacks(invalidateViewCallback)
        post(invalidateViewCallback)
    }

    private fun invalidateViewsInternal() {
        // Until a scale is known every width would be 0, so nothing is positioned.
        if (timeMsPerPixel == 0.0) {
            return
        }

        // update visible elements positions on screen
        videoRanges.forEach { pair -> setRangeViewParams(pair.second, pair.first) }

        if (supportsTransitions) {
            invalidateTransitionViews()
        }
    }

    /**
     * Assigns each icon an elevation based on whether it starts inside the span of the icon before
     * it.
     */
    private fun invalidateTransitionViews() {
        val maxOfElevationRange = TRANSITION_ICON_MAX_ELEVATION
        val minOfElevationRange = TRANSITION_ICON_MIN_ELEVATION

        // Starts at 0..0, so a first icon with x equal to 0 counts as overlapping.
        var previousIconViewCoordinates = 0f..0f
        var currentRealElevation = maxOfElevationRange
        val currentElevationDistance = (currentRealElevation - minOfElevationRange)
        // The range of 8 to 4 is split by the icon count. With 2 icons the factor is 2.
        val realElevationFactor = currentElevationDistance / transitions.size

        // currentRealElevation is never changed in the loop. An icon starting inside the previous
        // icon's span gets 8 minus the factor, for example 6, and any other icon gets 8 + 4 = 12.
        transitions.forEach { pair ->
            (pair.second)
                .apply {
                    setTransitionIconParams(this, pair.first, true)
                    resolveTransitionElevation(
                        this,
                        previousIconViewCoordinates
                    ) {
                        transitionElevation(
                            currentRealElevation,
                            realElevationFactor,
                            minOfElevationRange,
                            it
                        )
                    }
                }
                .run { previousIconViewCoordinates = x..(x + width) }
        }
    }

    /**
     * Builds three nested layers: the thumbnail strip sized from the playback duration, a wrapper
     * that adds the time label and the selection foreground, and the pointers view that receives
     * touches.
     */
    private fun createVideoRangeView(range: VideoRecordRange): TimelinePointersView {
        val videoRangeView = TimelineVideoView(context)
            .apply {
                id = generateViewId()
                layoutParams = ViewGroup.LayoutParams(
                    (range.providePlaybackDurationMs() * timeMsPerPixel).roundToInt(),
                    imageHeight
                )
                bgColor = videoViewBgColor
                this.cornerRadius = this@TimelineVideoContainerView.cornerRadius
                // Lets the strip read the aspect ratio, which falls back to 1.25.
                actionCallback = timelineVideoViewCallback
            }
            .let {
                val timeView =
                    VideoTimelineWrapperView(context)
                        .apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                imageHeight
                            )
                            addView(it)
                            addTimeLabel()
                            foreground = ContextCompat.getDrawable(
                                context,
                                R.drawable.bg_selectable_video_timeline
                            )
                        }

                // The pointers view is the one stored in videoRanges and added to the container.
                wrapToPointersView(timeView, range)
            }

        return videoRangeView
    }

    private fun wrapToPointersView(
        videoView: VideoTimelineWrapperView,
        range: VideoRecordRange
    ): TimelinePointersView {
        return TimelinePointersView(rangeLeftPointerResId, rangeRightPointerResId, videoView, context)
            .apply {
                id = generateViewId()
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // All three listeners are attached to the outer view, so clicks, drags and long
                // presses share one view.
                setOneFirePerIntervalClickListener(ClickInterval.SHORT, onRangeClickCallback)
                setOnTouchListener(videoRangeDragTouchListener)
                setOnLongClickListener(onRangeLongClickListener)
                // Before the first layout the container height is not known yet, so vertical
                // centering is deferred until layout.
                if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
                    doOnLayout {
                        y = (this@TimelineVideoContainerView.height.toFloat() - imageHeight) / 2
                    }
                } else {
                    y = (this@TimelineVideoContainerView.height.toFloat() - imageHeight) / 2
                }
            }
            .apply {
                setRangeViewParams(this, range)
            }
    }

    /**
     * Applies the current scale to one range view. Its width comes from its duration, and its x
     * from the widths of all entries before it in videoRanges.
     */
    private fun setRangeViewParams(
        view: View,
        range: VideoRecordRange
    ) {
        setVideoRange(view, range)

        val initialOffset = actionCallback?.startPosition ?: 0
        // Earlier entries are found by list position up to this mediaId. If the id is not in the
        // list, all entries count as earlier.
        val previousRanges = videoRanges
            .takeWhile { it.first.mediaId != range.mediaId }
        val previousWidth = previousRanges.sumOf {
            (it.first.providePlaybackDurationMs() * timeMsPerPixel).roundToInt()
        }

        // put image to the right position and scale
        val contentView = getContentView(view)
        // The new layout params width takes effect on the next layout.
        contentView.layoutParams = contentView.layoutParams.also {
            it.width =
                (range.providePlaybackDurationMs() * timeMsPerPixel).roundToInt()
        }

        if (shouldSetThumbsParamsDirectly) {
            contentView.thumbsRotation = range.rotation
            // Converts the trim start into a pixel offset. For example, 1000 ms at 0.09 gives 90.
            contentView.offset = timeMsPerPixel * range.playFromMs
        }

        // While pinching, existing thumbnails are stretched by the ratio of scales, for example
        // 0.18 / 0.09 = 2. Otherwise they are drawn at factor 1.
        contentView.imageScaleFactor = if (shouldScaleVideoTimeline) timeMsPerPixel / previousThumbsTimeMsPerPixel else 1.0

        // For example, a start offset of 540 plus 270 pixels of earlier ranges gives an x of 810.
        view.x = initialOffset + previousWidth.toFloat()
        view.isSelected = range.mediaId == selectedVideoRange?.mediaId

        // note that time label is absent for the custom views
        val timeView = getTimeView(view)
        timeView?.apply {
            text = actionCallback?.getFormattedDuration(range.providePlaybackDurationMs())
            if (supportsTransitions) {
                // With transitions on, only the selected range shows its duration label.
                visibility = if (view.isSelected) View.VISIBLE else View.GONE
            }
        }

        // Selected ranges use elevation 10 and others use 2, which places unselected ranges below
        // transition icons.
        view.elevation =
            if (view.isSelected) CHILD_MAX_ELEVATION else CHILD_MIN_ELEVATION
    }

    /**
     * Centers the icon horizontally on the left edge of the range named by rightRangeId and
     * vertically on that range. Visibility is set even when no matching range is found.
     */
    private fun setTransitionIconParams(
        transitionView: View,
        transitionData: TransitionData,
        isVisible: Boolean
    ) {
        videoRanges.find { getVideoRange(it.second)?.mediaId == transitionData.rightRangeId }
            ?.second
            ?.let { next ->
                transitionView.apply {
                    x = next.x - (width / 2)
                    y = next.y + ((next.height - height) / 2)
                    isActivated = transitionData.isAvailable
                }

            }

        transitionView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    private fun resolveTransitionElevation(
        view: View,
        previousIconViewCoordinates: ClosedRange<Float>,
        provideElevation: (isPrevious: Boolean) -> Float
    ) {
        view.elevation = provideElevation(view.x in previousIconViewCoordinates)
    }


    /**
     * Unwraps nested layers down to the thumbnail strip and throws for any other view type.
     * Callers must pass views built by createVideoRangeView.
     */
    private fun getContentView(view: View): TimelineVideoView {
        return when (view) {
            is TimelinePointersView -> getContentView(view.contentView)
            is TimelineVideoView -> view
            is VideoTimelineWrapperView -> view.videoTimelineView
            else -> throw IllegalArgumentException("Not found")
        }
    }

    /**
     * @return null if there is no label
     */
    private fun getTimeView(view: View): TextView? {
        return when (view) {
            is TimelinePointersView -> getTimeView(view.contentView)
            is TextView -> view
            is VideoTimelineWrapperView -> view.timeLabelText
            else -> null
        }
    }

    /**
     * Resizes the dragged range by delta according to the pointer in use, then shifts the other
     * views to match. It returns the pixel change actually applied, which scrollerRunnable uses as
     * its velocity.
     */
    private fun updateViewSizeOnDrag(videoView: View, delta: Int): Int {
        // increasing visual width of the range
        // after release this range will be fixed
        val videoRange = getVideoRange(videoView) ?: throw IllegalStateException("Video range is null!")

        val videoContentView = getContentView(videoView)
        val width = videoContentView.layoutParams.width

        val minRangeDurationMs = actionCallback?.minRangeDurationMs ?: 0L
        // Minimum width in pixels. For example, 1000 ms at 0.1 gives 100.
        val minWidth = (minRangeDurationMs * timeMsPerPixel).toInt()

        val currentDragMode = videoView.effectDragMode
        val availableWidth = when (currentDragMode) {
            // Width grows with delta and may not exceed the clip from playFromMs to its end. For
            // example, (10000 - 2000) * 0.1 = 800, so 500 + 40 becomes 540.
            TimelineEffectsContainerView.DragMode.RIGHT_POINTER -> {
                val maxWidth =
                    ((videoRange.durationMs - videoRange.playFromMs) * timeMsPerPixel).toInt()
                (videoContentView.layoutParams.width + delta)
                    .coerceIn(minWidth..maxWidth.coerceAtLeast(minWidth))
            }
            // The left pointer moving right shrinks the width, so delta is negated. The result is
            // capped at playToMs in pixels, and never below minWidth.
            TimelineEffectsContainerView.DragMode.LEFT_POINTER -> {
                val maxWidth = (videoRange.playToMs * timeMsPerPixel).toInt()
                    .coerceAtLeast(minWidth)
                (videoContentView.layoutParams.width + (delta * -1))
                    .coerceIn(minWidth..maxWidth)
            }
            else -> videoContentView.width
        }

        videoContentView.layoutParams = videoContentView.layoutParams.also {
            it.width = availableWidth
        }


        // For example, 540 pixels at 0.1 shows 5400 ms on the label while dragging.
        val msWidth = (availableWidth / timeMsPerPixel).toLong()

        getTimeView(videoView)?.also {
            it.text = actionCallback?.getFormattedDuration(msWidth)
        }

        return when (currentDragMode) {
            TimelineEffectsContainerView.DragMode.RIGHT_POINTER -> {
                // With a change of 40, earlier ranges shift 20, later ranges 60, the container 10
                // and the dragged view 20.
                val scaledDelta = (availableWidth - width)
                videoRanges
                    .takeWhile { it.first.mediaId != videoRange.mediaId }
                    .forEach { it.second.x += (scaledDelta / 2f) }

                videoRanges
                    .let { videoRanges ->
                        val index = videoRanges
                            .indexOfLast { it.first.mediaId == videoRange.mediaId }
                            .let { lastDragIndex ->
                                if (lastDragIndex < 0)
                                    videoRanges
                                else
                                    videoRanges.drop(lastDragIndex + 1)
                            }

                        index.forEach { it.second.x += ((3f * scaledDelta) / 2) }
                    }

                // Icons up to and including the first one whose right range is the dragged clip
                // shift half the change. If there is no such icon, take(0) moves none.
                transitions
                    .also { transitions ->
                        val index = transitions
                            .indexOfFirst { it.first.rightRangeId == videoRange.mediaId }

                        transitions.take(index + 1)
                            .forEach { it.second.x += (scaledDelta / 2f) }
                    }
                    .also { transitions ->
                        val index = transitions
                            .indexOfLast { it.first.rightRangeId == videoRange.mediaId }
                            .let { lastDragIndex ->
                                if (lastDragIndex < 0)
                                    // If no icon has the dragged clip as its right range, every
                                    // icon shifts by one and a half times the change.
                                    transitions
                                else
                                    transitions.drop(lastDragIndex + 1)
                            }
                        index.forEach { it.second.x += ((3f * scaledDelta) / 2) }
                    }

                // change the container view position to see the content
                this@TimelineVideoContainerView.apply {
                    this.x += (scaledDelta / 4f)
                }

                // change dragged view position
                videoView.apply {
                    this.x += (scaledDelta / 2f)
                }

                scaledDelta
            }
            TimelineEffectsContainerView.DragMode.LEFT_POINTER -> {
                // Upper bound in pixels for the content offset: the playToMs width, at least
                // minWidth, minus minWidth.
                val limitMs = (videoRange.playToMs * timeMsPerPixel).toInt()
                    .coerceAtLeast(minWidth) - minWidth

                val previousOffset = videoContentView.offset
                videoContentView.offset += delta
                // Clamped to 0..limit. For example, an offset of 90 plus 20 with a limit of 100
                // becomes 100, so only 10 is applied.
                videoContentView.offset = videoContentView.offset.coerceIn(0.0..limitMs.toDouble())
                val scaledDelta = (videoContentView.offset - previousOffset).toInt()

                // change left pointer view position
                videoView.apply {
                    // The dragged view, earlier ranges and icons up to the matching one all move
                    // by the applied change, which keeps the right side of the timeline in place.
                    this.x += scaledDelta
                }

                videoRanges
                    .takeWhile { it.first.mediaId != videoRange.mediaId }
                    .forEach { it.second.x += scaledDelta }

                transitions
                    .let { transitions ->
                        val index = transitions
                            .indexOfFirst { it.first.rightRangeId == videoRange.mediaId }

                        transitions.take(index + 1)
                            .forEach { it.second.x += scaledDelta }
                    }

                scaledDelta
            }
            else -> 0
        }
    }

    /**
     * Rounds the absolute value up to the nearest multiple of [multiple], keeping the sign
     */
    private fun Int.scaleUp(multiple: Int): Int {
        // A multiple of 0 leaves the value unchanged and avoids dividing by zero.
        if (multiple == 0) return this
        val remainder = (abs(this) % multiple)
        // Exact multiples and 0 are returned unchanged. For example, 8 stays 8.
        return if (remainder == 0) {
            this
        } else {
            (abs(this) + multiple - remainder) * sign
        }
    }

    /**
     * Receives drag events for range views. It translates finger motion into resizing, edge
     * auto-scroll and, on release, a trimmed range and a position change.
     */
    private inner class VideoRangeDragTouchCallback : TimelineDragTouchListener.ActionCallback {

        /**
         * Set to -1 between drags, so the first location event seeds it instead of producing a
         * jump.
         */
        private var previousX = -1f

        /**
         * Starts at -1, so the first edge check is never throttled.
         */
        private var previousHorizontalScrollUpdateTime: Long = -1L

        /**
         * This field contains summarized delta of scrolling positions.
         */
        private var currentScrollOffset = 0

        override fun onStart(view: View) {
            view.elevation = CHILD_MAX_ELEVATION
            (view as? TimelinePointersView)?.activateCurrentPointer(true)

            actionCallback?.onDragActionStarted()
        }

        /**
         * Reports the result range before positionOffset is computed, and the change of position
         * is reported last.
         */
        override fun onEnd(view: View, fingerY: Float) {
            previousX = -1f
            (view as? TimelinePointersView)?.activateCurrentPointer(false)

            // notify that range was changed here
            actionCallback?.onVideoRangeChanged(getResultRange(view))

            // Compute item bound relative to the screen.
            val firstItemXCoordinate = videoRanges.firstOrNull()?.second?.x ?: 0f
            val positionOffset = when (view.effectDragMode) {
                // Offset of the dragged clip's right edge from the first range, relative to the
                // position last drawn. For example, 900 + 540 - 540 - 300 = 600.
                TimelineEffectsContainerView.DragMode.RIGHT_POINTER ->
                    (view.x + getContentView(view).layoutParams.width - firstItemXCoordinate - previousPosition)
                        .roundToInt()
                // Offset of the left edge. For example, 900 - 540 - 300 = 60.
                TimelineEffectsContainerView.DragMode.LEFT_POINTER ->
                    (view.x - firstItemXCoordinate - previousPosition).roundToInt()
                else -> 0
            }

            actionCallback?.changePosition(positionOffset)
        }

        override fun onLocation(view: View, x: Float, y: Float, fingerX: Float, fingerY: Float) {
            if (previousX == -1f) {
                previousX = fingerX
            }

            // Edge auto-scroll is checked before resizing, so the scroller state below reflects
            // this event.
            performHorizontalScroll(fingerX)

            if (isScrollerIdle) {
                // Applies the raw finger movement since the last event when no auto-scroll is
                // running.
                updateViewSizeOnDrag(view, (fingerX - previousX).roundToInt())
                previousX = fingerX

                requestLayout()
            } else {
                // scroller calculates current position using current time.
                // So we can force it to recalculate
                scrollerHandler.removeCallbacksAndMessages(null)
                // Reposting runs the tick immediately instead of after its 10 ms delay, so the
                // drag keeps up with the finger.
                scrollerHandler.post(scrollerRunnable)
            }
        }

        /**
         * Throttled to one decision per 30 ms. It grows or shrinks an accumulated offset while the
         * finger stays in an edge zone and restarts the scroller toward it.
         */
        private fun performHorizontalScroll(fingerX: Float) {
            val currentTime = SystemClock.elapsedRealtime()
            // time frame is too small, ignore it
            if (currentTime - previousHorizontalScrollUpdateTime < HORIZONTAL_SCROLL_UPDATE_DELAY_MS) return

            // For example, with 1080 pixels and 0.1, the right zone is above 972 and the left zone
            // is below 108.
            val isOnRight = fingerX > (1.0f - scrollableAreaPercent) * visibleAreaWidth
            val isOnLeft = fingerX < scrollableAreaPercent * visibleAreaWidth

            currentScrollOffset = when {
                // Grows only while the finger is not moving back by more than 2 pixels. Leaving
                // both zones resets the offset to 0.
                isOnRight && (fingerX - previousX) >= -2f -> {
                    currentScrollOffset + scrollInitialOffset
                }
                isOnLeft && (fingerX - previousX) <= 2f -> {
                    currentScrollOffset - scrollInitialOffset
                }
                else -> 0
            }

            // An unchanged target does not restart the scroller and does not refresh the throttle
            // time.
            val isIdle = (currentScrollOffset - previousScrollPosition) == 0
            if (!isIdle) {
                // restart the scroller towards the accumulated scroll offset
                scroller.forceFinished(true)

                // Starts at the x already applied and travels by the accumulated offset, using the
                // decelerating interpolator.
                scroller.startScroll(previousScrollPosition, 0, currentScrollOffset, 0)
                isScrollerIdle = false

                previousHorizontalScrollUpdateTime = currentTime
            }
        }

        /**
         * Provides start and end time values relative to the whole video
         */
        private fun getResultRange(view: View): VideoRecordRange {
            // Converts the dragged view's pixels back to times. For example, offset 100 and width
            // 540 at 0.1 give 1000 to 6400 ms, with all other fields copied.
            val range = getVideoRange(view)
                ?: throw IllegalStateException("Video range is null!")

            val contentView = getContentView(view)

            val start = (contentView.offset / timeMsPerPixel).roundToLong()
            val end = start + (contentView.layoutParams.width / timeMsPerPixel).roundToLong()
            return range.copy(playFromMs = start, playToMs = end)
        }
    }

    /**
     * Gives each thumbnail strip the host's aspect ratio on demand, falling back to 1.25.
     */
    private val timelineVideoViewCallback = object : TimelineVideoView.ActionCallback {

        override val aspect: Float
            get() = actionCallback?.aspectRatio ?: 1.25f

    }

    companion object {
        // let the drag view have the highest Z-order
        private const val CHILD_MAX_ELEVATION = 10f

        // delay between scroller updates while dragging
        private const val SCROLLER_UPDATE_DELAY_MS = 10L

        // advance the view update other views not synced with the scroller
        // without performing every scroll operation
        // as to not flood the scroller with the scrolling
        private const val HORIZONTAL_SCROLL_UPDATE_DELAY_MS = 30L

        /**
         * Resting elevation of unselected ranges, below the lowest transition icon elevation.
         */
        private const val CHILD_MIN_ELEVATION = 2f

        // let the transaction icon have the highest Z-order
        private const val TRANSITION_ICON_MAX_ELEVATION = 8f

        /**
         * Lower bound of the elevation span that invalidateTransitionViews divides among the
         * icons.
         */
        private const val TRANSITION_ICON_MIN_ELEVATION = 4f

        private const val AUTO_SCROLL_STOP_THRESHOLD = 2
    }
}

/**
 * Subtracts the factor for an icon that overlaps the previous one, and otherwise adds the lower
 * bound. For example, with 8, 2 and 4, an overlapping icon gets 6 and any other icon gets 12.
 */
internal inline fun transitionElevation(
    previousElevationValue: Float,
    elevationFactor: Float,
    minOfElevRange: Float,
    isPrevious: Boolean
): Float =
    previousElevationValue + (if (isPrevious) -elevationFactor else minOfElevRange)
