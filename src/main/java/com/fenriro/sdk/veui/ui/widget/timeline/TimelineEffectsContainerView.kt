/*
 * Lays out timed effects as rectangular tracks on stacked timelines, lets the user scroll them
 * vertically, and lets a long press move or resize a track, reporting the result through
 * actionCallback. setEffectsInfo, setSelectedEffect and setTimeMsPerPixel feed
 * invalidateViewCallback, which matches child views to effects by uuid and creates or updates them
 * through timelineViewProvider. setEffectParams turns milliseconds into pixels, and
 * getResultEffect turns the pixels back into a copied effect after a drag. Each child carries its
 * effect in a view tag, and every frame dispatchDraw shifts the whole container by
 * actionCallback.currentPosition. timelineViewProvider must be assigned before the first track is
 * built.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.Scroller
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import androidx.core.view.updateLayoutParams
import com.fenriro.sdk.core.ui.ClickInterval
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.TimelineViewProvider
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.isCaptionEffect as isObjectCaptionEffect
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class TimelineEffectsContainerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {

    /**
     * The total number of timelines. When it exceeds [maxVisibleTimelineCount],
     * the container can be scrolled vertically.
     */
    var timelineCount: Int = DEFAULT_TIMELINE_COUNT
        set(value) {
            val oldValue = field
            field = value

            // Only a real change rebuilds the index-to-Y map and relayouts, so assigning the same
            // count again does nothing.
            if (oldValue != value) {
                timelineIndexYValues = calculateTimelineYValues(value)
                requestLayout()
            }
        }

    /**
     * The maximum number of visible timelines.
     */
    var maxVisibleTimelineCount = DEFAULT_MAX_VISIBLE_TIMELINES
        set(value) {
            // There is no equality check here, so every assignment relayouts and redraws, even
            // with an unchanged value.
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Supplies positions and limits and receives selection, drag and scroll events; while null,
     * positions fall back to 0 and events are dropped.
     */
    var actionCallback: ActionCallback? = null

    /**
     * Read by createTimedEffectView and invalidateTrackViews, so it must be set before the first
     * posted rebuild runs with a non-zero scale.
     */
    lateinit var timelineViewProvider: TimelineViewProvider

    private val timelineHeight: Int
    private val singleLineVerticalMargin: Int
    private val trackDragInvalidColor: Int
    private val trackDragAlpha: Int
    private val trackDefaultAlpha: Int
    private val trackPadding: Int
    private val scrollableAreaPercent: Float
    private val scrollInitialOffset: Int
    private val effectLeftPointerResId: Int
    private val effectRightPointerResId: Int

    /**
     * Effect milliseconds are multiplied by this to get pixels, and pixels are divided by it to
     * get milliseconds back; while it is 0, invalidateViewCallback skips rebuilding tracks.
     */
    private var timeMsPerPixel: Double = 0.0
    private var isScrolling = false
    private var initialPositionY = 0f
    private var previousPositionY = 0f
    /**
     * Horizontal position seen on the previous frame; dispatchDraw uses the difference to shift a
     * dragged view along with the content.
     */
    private var previousPosition = 0
    private var selectedEffect: TimedEffect? = null

    /**
     * Maps a timeline index to the top Y of that row in pixels; setEffectParams, restrictDragY and
     * getTimelineIndexFor all snap to these values.
     */
    private var timelineIndexYValues = calculateTimelineYValues(1)

    private var effectsInfo: List<TimedEffect> = emptyList()

    /**
     * The click only asks the callback to toggle selection; the highlight comes back later through
     * setSelectedEffect.
     */
    private val onTrackClickCallback: (View) -> Unit = { view ->
        view.bringToFront()
        getTimedEffect(view)?.let {
            actionCallback?.switchEffectSelection(it)
        }
    }

    /**
     * Ignores views without an effect tag, keeps any drag mode already stored on the view (EFFECT,
     * a whole-track move, when none is set) and hands the view to the drag listener. It returns
     * false, so the long click is reported as not consumed.
     */
    private val onTrackLongClickListener = View.OnLongClickListener { view ->
        getTimedEffect(view) ?: return@OnLongClickListener false

        val constraintMode = view.effectDragMode ?: DragMode.EFFECT
        view.effectDragMode = constraintMode
        trackDragTouchListener.startDrag(view)
        return@OnLongClickListener false
    }

    /**
     * Filled in onMeasure with the global visible bounds, its right edge capped at the display
     * width; the auto-scroll zones and the beyond-edge drop checks compare the finger against it.
     */
    private val visibleAreaRect = Rect()

    private val trackDragTouchListener =
        TimelineDragTouchListener(TrackDragTouchCallback())

    /**
     * Runs at once from setTimeMsPerPixel or posted by invalidateView; it rebuilds tracks only
     * once a scale is known and always refreshes the scroll shadows.
     */
    private val invalidateViewCallback = Runnable {
        if (timeMsPerPixel != 0.0) {
            invalidateTrackViews()
        }
        addHorizontalShadowIfNeeded()
    }

    private val scroller = Scroller(context, DecelerateInterpolator())

    /**
     * False while a fling or auto-scroll animation runs; dispatchDraw sets it back once the
     * scroller reports no more offsets.
     */
    private var isScrollerIdle = true
    private lateinit var detector: GestureDetector

    /**
     * Width is the furthest right edge of any child (its x, which already includes startPosition,
     * plus its measured width), or the passed size when there are no children. Height is the full
     * content height capped at maxVisibleTimelineCount rows.
     */
    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val heightWoScrolling = calculateHeight(timelineCount)
        val passedWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val childWidth = children.mapNotNull { child -> (child.x + child.measuredWidth).roundToInt() }.maxOrNull()
        val width = childWidth ?: passedWidth
        setMeasuredDimension(
            width,
            minOf(heightWoScrolling, calculateHeight(maxVisibleTimelineCount))
        )
        getGlobalVisibleRect(visibleAreaRect)
        // The right edge is set to the smaller of the measured width and the display width, so the
        // edge-scroll zones never extend past the screen.
        visibleAreaRect.right = minOf(width, context.resources.displayMetrics.widthPixels)
    }

    protected override fun dispatchDraw(canvas: Canvas) {
        val currentPosition = actionCallback?.currentPosition ?: 0

        // The dragged view is shifted before the container moves, so it stays under the finger
        // while the content scrolls sideways.
        trackDragTouchListener.currentViewInDrag?.let {
            // need to update view position in scrolled layout
            updateDragViewPositionOnScroll(
                view = it,
                currentPosition = currentPosition,
                previousPosition = previousPosition
            )
        }
        // Horizontal scrolling moves the view itself instead of using scrollX: at position 300, x
        // becomes -300, and a track placed at x 350 shows 50 px from the parent's left edge.
        this.x = -currentPosition.toFloat()
        previousPosition = currentPosition

        if (scroller.computeScrollOffset()) {
            // While a fling or auto-scroll runs, each frame applies the next scroller offset,
            // clamped to the valid vertical range.
            scrollY = scroller.currY.coerceIn(0, computeMaxScrollY())
        } else if (!isScrollerIdle) {
            isScrollerIdle = true
        }
        super.dispatchDraw(canvas)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        super.dispatchTouchEvent(ev)
        // Always reporting the event as handled keeps the rest of every gesture flowing here, even
        // when neither a child nor onTouchEvent took the down event.
        return true
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // While a track is dragged, nothing is intercepted, so the track's touch listener keeps
        // receiving the moves.
        if (trackDragTouchListener.isDragInProgress) {
            super.onInterceptTouchEvent(event)
            return false
        }
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops any running fling and records where the finger started, for
                // the 10 px threshold below.
                scroller.forceFinished(true)
                isScrolling = false
                initialPositionY = event.rawY
                false
            }

            MotionEvent.ACTION_UP -> {
                // Taking the up event after a scroll keeps the child under the finger from
                // treating the gesture as a click.
                if (isScrolling) {
                    isScrolling = false
                    true
                } else {
                    false
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // start vertical scrolling once the finger has moved far enough
                if (abs(event.rawY - initialPositionY) > 10f) {
                    // Seeds previousPositionY so the first scroll step in onTouchEvent measures
                    // from this point and not from the down position.
                    previousPositionY = event.rawY
                    isScrolling = true
                    true
                } else {
                    false
                }
            }

            else -> {
                false
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // the dragged effect consumes the gesture, no vertical scroll while dragging
        if (trackDragTouchListener.isDragInProgress) {
            return true
        }
        // The detector only reacts to flings, and those start the scroller, which dispatchDraw
        // then advances.
        detector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_MOVE && isScrolling) {
            // The finger delta is subtracted: moving from raw Y 500 to 480 gives delta -20, so
            // scrollY grows by 20 and the content follows the finger up, clamped to the scroll
            // range.
            val delta = (event.rawY - previousPositionY).roundToInt()
            scrollY = (scrollY - delta).coerceIn(0, computeMaxScrollY())
        }
        previousPositionY = event.rawY
        return isScrolling
    }

    /**
     * Extent is the visible height and range is the full content height; canScrollVertically and
     * computeMaxScrollY both depend on this pair.
     */
    protected override fun computeVerticalScrollExtent(): Int {
        return this.height
    }

    protected override fun computeVerticalScrollRange(): Int {
        return calculateHeight(timelineCount)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Any vertical scroll change refreshes which edge shadows the callback shows.
        addHorizontalShadowIfNeeded()
    }

    /**
     * Sets the timeline scale used to convert effect times into pixels.
     */
    fun setTimeMsPerPixel(timeMsPerPixel: Double) {
        this.timeMsPerPixel = timeMsPerPixel
        // Runs synchronously instead of posting, so tracks are resized to the new scale right
        // away.
        invalidateViewCallback.run()
    }

    fun setEffectsInfo(info: List<TimedEffect>) {
        effectsInfo = info
        // The rebuild is posted, so several list and selection changes in one frame cost a single
        // rebuild.
        invalidateView()
    }

    fun setSelectedEffect(effect: TimedEffect?) {
        selectedEffect = effect
        invalidateView()
    }

    /**
     * Zero timelines give height 0. Otherwise it is rows plus gaps plus margins and padding: with
     * height 40, gap 8, three rows and no margins or padding, 3*40 + 2*8 = 136.
     */
    private fun calculateHeight(timelineCount: Int): Int {
        return timelineCount.takeIf { it != 0 }?.let {
                val verticalDividers =
                    ((it - 1) * singleLineVerticalMargin) + ((layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0)
                val verticalPadding = ((layoutParams as? MarginLayoutParams)?.topMargin ?: 0) + paddingBottom + paddingTop
                val heightWithMargins = (it * timelineHeight) + verticalDividers + verticalPadding
                heightWithMargins
            } ?: 0
    }

    private fun addHorizontalShadowIfNeeded() {
        val canScrollUp = canScrollVertically(-1)
        val canScrollDown = canScrollVertically(1)
        // Tells the callback whether there is more content above and below the current scroll
        // position.
        actionCallback?.changeShadowVisibility(canScrollUp, canScrollDown)
    }

    private fun invalidateView() {
        // Dropping a pending run before posting merges repeated requests into one.
        removeCallbacks(invalidateViewCallback)
        post(invalidateViewCallback)
    }

    /**
     * Removes children whose tagged effect's uuid is no longer in effectsInfo; children without an
     * effect tag are left in place.
     */
    private fun invalidateTrackViews() {
        val viewsToRemove = children.fold(mutableListOf<View>()) { acc, child ->
            getTimedEffect(child)?.also {
                if (it.uuid !in effectsInfo.map(TimedEffect::uuid)) {
                    acc.add(child)
                }
            }
            acc
        }
        viewsToRemove.forEach(this::removeView)

        // Reuses the child with the same uuid, so an effect keeps its view across updates. If two
        // effects share a uuid, both update the same view and the later one decides its position.
        effectsInfo.forEach { effect ->
            val view = children.firstOrNull {
                getTimedEffect(it)?.uuid == effect.uuid
            }

            if (view == null) {
                addView(createTimedEffectView(effect))
            } else {
                // The provider gets the previously tagged effect so it can compare old and new
                // before redrawing the content; setEffectParams then replaces the tag.
                getTimedEffect(view)?.let {
                    timelineViewProvider.updateViewIfNeeded(
                        view = getContentView(view),
                        newEffect = effect,
                        previousEffect = it,
                        timeMsPerPixel = timeMsPerPixel
                    )
                }

                setEffectParams(view, effect)
            }
        }
    }

    private fun createTimedEffectView(timedEffect: TimedEffect): View {
        val view =
            timelineViewProvider.provideView(context, timedEffect, timeMsPerPixel).apply {
                // A positive width set by the provider is kept, and anything else becomes
                // WRAP_CONTENT; the height is always one timeline row.
                val timelineWidth = layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT
                val layoutWidth = if (timelineWidth > 0) {
                    layoutParams.width
                } else {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                }
                layoutParams = ViewGroup.LayoutParams(layoutWidth, timelineHeight)
                setBackgroundResource(
                    timelineViewProvider.provideBackgroundOutlineResource(this)
                )
            }

        // captions have a different timeline color
        val backgroundColor = if (isCaptionEffect(timedEffect)) {
            view.context.resources.getColor(R.color.captions_timeline_view_color)
        } else {
            timelineViewProvider.provideBackgroundColor(
                view = view,
                alpha = trackDefaultAlpha
            )
        }
        setColorFilter(view, backgroundColor)
        // The base color is stored on this inner content view, which is where the drag code reads
        // it back through getContentView to restore the tint.
        view.setTag(R.id.tag_color_filter_color, backgroundColor)

        view.setPadding(trackPadding, trackPadding, trackPadding, trackPadding)

        // The returned view may be a TimelinePointersView that wraps this one, and only that outer
        // view is added as a child.
        return wrapToPointersView(view, timedEffect)
    }

    private fun isCaptionEffect(timedEffect: TimedEffect): Boolean {
        // An effect counts as a caption only when it is a text effect and the imported extension
        // also says so.
        return timedEffect is ObjectEffect.TextEffect &&
                timedEffect.isObjectCaptionEffect()
    }

    private fun wrapToPointersView(effectView: View, timedEffect: TimedEffect): View {
        var wrappedView = effectView
        // With time pointers enabled, the track is wrapped between left and right pointer
        // drawables; listeners and the effect tag then live on the wrapper.
        if (actionCallback?.supportsTimePointers == true) {
            wrappedView = TimelinePointersView(
                effectLeftPointerResId,
                effectRightPointerResId,
                effectView,
                context
            ).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
        // Clicks are throttled to one per short interval, so rapid taps cannot toggle selection
        // several times.
        wrappedView.setOneFirePerIntervalClickListener(
            ClickInterval.SHORT,
            onTrackClickCallback
        )
        wrappedView.setOnTouchListener(trackDragTouchListener)
        wrappedView.setOnLongClickListener(onTrackLongClickListener)
        setEffectParams(wrappedView, timedEffect)
        return wrappedView
    }

    /**
     * Places a view from its effect. With start 2000 ms, scale 0.05 and startPosition 100, x = 100
     * + 100 = 200, and a 3000 ms duration gives a content width of 150.
     */
    private fun setEffectParams(view: View, effect: TimedEffect) {
        setTimedEffect(view, effect)
        val startMs = effect.startOnTimelineMs * timeMsPerPixel
        view.x = startMs.toFloat() + (actionCallback?.startPosition ?: 0)
        // An index that is not in the map (at or beyond timelineCount) puts the view at y 0.
        view.y = timelineIndexYValues[effect.timelineIndex] ?: 0F
        val contentView = getContentView(view)
        contentView.updateLayoutParams {
            width = (timeMsPerPixel * effect.effectDurationMs).roundToInt()
        }

        view.isSelected = (effect.uuid == selectedEffect?.uuid)
        // The selected track gets elevation 1 so it draws above neighbours that overlap it.
        view.elevation = if (view.isSelected) 1F else 0F
    }

    private fun calculateTimelineYValues(totalCount: Int): Map<Int, Float> {
        // Each row starts one row plus one gap below the previous one: with height 40, gap 8 and
        // paddingTop 4, the rows sit at 4, 52 and 100.
        return (0 until totalCount).map {
            it to (singleLineVerticalMargin * it + timelineHeight * it + paddingTop) * 1f

        }.toMap()
    }

    private fun setColorFilter(view: View, color: Int) {
        // DST_OVER draws the color behind the drawable's own pixels, so the outline stays visible
        // over the fill.
        view.background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            color,
            BlendModeCompat.DST_OVER
        )
    }

    private fun getTimedEffect(view: View): TimedEffect? {
        return view.getTag(R.id.tag_timed_effect) as? TimedEffect
    }

    private fun setTimedEffect(view: View, value: TimedEffect?) {
        view.setTag(R.id.tag_timed_effect, value)
    }

    /**
     * A drop is allowed when the track overlaps no other child on the same row, or when the finger
     * is beyond an edge that cannot scroll further and the callback supports adding timelines.
     */
    private fun allowForDrop(view: View, fingerY: Float): Boolean {
        val incrementTrackCountAllowed =
            actionCallback?.supportsTimelineCountIncrement == true && (isFingerInTopOutside(fingerY) || isFingerInBottomOutside(fingerY))

        // Rows are compared by exact Y, which works because restrictDragY and setEffectParams snap
        // Y to the row values. Touching edges pass: a neighbour spanning x 100 to 150 allows a
        // track starting at 150.
        val canDrop = children.filter { it !== view }
            .filter { it.y == view.y }
            .all {
                val contentView = getContentView(it)
                (it.x + contentView.width) <= view.x || view.x + getContentView(view).width <= it.x
            }

        return canDrop || incrementTrackCountAllowed
    }

    private fun getTrackActiveDragColor(sourceColor: Int, isAllowed: Boolean): Int {
        // A valid position keeps the track's own color, and an invalid one switches to
        // trackDragInvalidColor; both are drawn at the drag alpha.
        return if (isAllowed) {
            ColorUtils.setAlphaComponent(sourceColor, trackDragAlpha)
        } else {
            ColorUtils.setAlphaComponent(trackDragInvalidColor, trackDragAlpha)
        }
    }

    /**
     * Clamps x between startPosition and startPosition + maxPosition - minimal brick width. With
     * start 100, max 1000 and 500 ms at 0.05, the range is 100 to 1075.
     */
    private fun restrictDragX(currentX: Float): Float {
        return currentX.coerceAtLeast((actionCallback?.startPosition?.toFloat() ?: 0F))
            .coerceAtMost(
                (actionCallback?.maxPosition?.toFloat() ?: 0F) + (actionCallback?.startPosition?.toFloat()
                    ?: 0F) - ((actionCallback?.minEffectDurationMs ?: 0L) * timeMsPerPixel).toFloat()
            )
    }

    /**
     * Snaps to the nearest row whose top lies inside the visible scroll window; with rows 4, 52
     * and 100, scrollY 0, height 120 and currentY 70, the result is 52. With no row in view, the
     * result is 0.
     */
    private fun restrictDragY(currentY: Float): Float {
        return timelineIndexYValues
            .filter {
                it.value >= scrollY && it.value <= scrollY + computeVerticalScrollExtent()
            }
            .entries
            .minByOrNull {
                abs(currentY - it.value)
            }?.value ?: 0f
    }

    /**
     * Restricts [currentWidth] so the view neither overlaps its neighbours on the same timeline
     * nor becomes shorter than the minimal effect duration.
     */
    private fun restrictDragWidth(view: View, currentWidth: Int, leftDirection: Boolean): Int {
        // Neighbours are children on the same row; the dragged view is excluded by identity.
        val validSiblings = children
            .filter { it !== view }
            .filter { it.y == view.y }
        val minWidth = ((actionCallback?.minEffectDurationMs ?: 0L) * timeMsPerPixel).roundToInt()

        return if (leftDirection) {
            // When resizing from the left, the limit is the right end of the nearest neighbour
            // starting at or before this view, or startPosition when there is none. The right end
            // of this view stays fixed.
            val siblingOnLeft = validSiblings.filter { it.x <= view.x }.maxByOrNull { it.x }
            val leftBorder = siblingOnLeft?.x?.roundToInt()?.plus(getContentView(siblingOnLeft).width)
                ?: actionCallback?.startPosition
                ?: 0
            val rightBorder = view.x.roundToInt() + getContentView(view).width
            currentWidth.coerceIn(minWidth, rightBorder - leftBorder)
        } else {
            // When resizing from the right, the limit is the start of the nearest neighbour at or
            // after this view's x.
            val siblingOnRight = validSiblings.filter { it.x >= view.x }.minByOrNull { it.x }
            val endPosition = actionCallback?.maxPosition ?: Int.MAX_VALUE
            val startPosition = actionCallback?.startPosition ?: 0
            val utilizedWidth = getUtilView(view)?.width ?: 0
            // With no neighbour, the end is maxPosition + 2*startPosition minus the left pointer's
            // width: max 1000, start 100 and pointer 20 give 1180, so a view at x 300 may grow to
            // 880.
            val rightBorder = endPosition + (startPosition * 2) - utilizedWidth
            val maxWidth = siblingOnRight?.x?.toInt() ?: rightBorder
            currentWidth.coerceIn(minWidth, maxWidth - view.x.roundToInt())
        }
    }

    /**
     * Unlike restrictDragY, this searches every row, visible or not, and returns 0 when the map is
     * empty.
     */
    private fun getTimelineIndexFor(currentY: Float): Int {
        return timelineIndexYValues
            .entries
            .minByOrNull { abs(currentY - it.value) }
            ?.key ?: 0
    }

    /**
     * Largest valid scrollY: content height minus visible height.
     */
    private fun computeMaxScrollY() = computeVerticalScrollRange() - computeVerticalScrollExtent()

    /**
     * Only flings are handled. The velocity is negated because an upward swipe has negative
     * velocity but must raise scrollY; the fling is bounded between 0 and the max scroll, and
     * dispatchDraw drives it.
     */
    private fun initGestureListener() {
        detector = GestureDetector(context, object : OnGestureListenerWrapper() {

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent?,
                velocityX: Float,
                velocityY: Float
            ) = true.also {
                scroller.fling(
                    0,
                    scrollY,
                    0,
                    -velocityY.roundToInt(),
                    0,
                    0,
                    0,
                    computeMaxScrollY()
                )
                isScrollerIdle = false
            }
        })
    }

    /**
     * Returns the inner track when the view is a pointer wrapper; widths and color tags are always
     * read from this inner view.
     */
    private fun getContentView(view: View) = if (view is TimelinePointersView) {
        view.contentView
    } else {
        view
    }

    /**
     * The left pointer of a wrapper, whose width is taken off the right resize limit; it is null
     * for plain tracks.
     */
    private fun getUtilView(view: View) = if (view is TimelinePointersView) {
        view.leftPointer
    } else {
        null
    }

    /**
     * Keeps a dragged track in step with horizontal scrolling. If the position goes from 300 to
     * 330, a moved track shifts 30 px right, a right-pointer resize grows by 30, and a
     * left-pointer resize narrows by 30 from the left.
     */
    private fun updateDragViewPositionOnScroll(
        view: View,
        currentPosition: Int,
        previousPosition: Int
    ) {
        when (view.effectDragMode) {
            DragMode.EFFECT -> {
                view.x = restrictDragX(view.x + currentPosition - previousPosition)
            }
            DragMode.RIGHT_POINTER -> {
                updateViewWidthRight(view, currentPosition - previousPosition)
            }
            DragMode.LEFT_POINTER -> {
                updateViewWidthLeft(view, currentPosition - previousPosition)
            }
            else -> {
                Log.w("TimelineEffectContainer", "Unhandled state - ${view.effectDragMode}")
            }
        }
    }

    /**
     * Grows or shrinks the right edge by delta within the neighbour and end limits; x stays the
     * same.
     */
    private fun updateViewWidthRight(view: View, delta: Int) {
        val contentView = getContentView(view)
        contentView.updateLayoutParams {
            width = restrictDragWidth(view, width + delta, leftDirection = false)
        }
    }

    /**
     * Keeps the right edge fixed: at x 200 and width 100, a delta of -20 gives width 120 and x
     * 180.
     */
    private fun updateViewWidthLeft(view: View, delta: Int) {
        val contentView = getContentView(view)
        contentView.updateLayoutParams {
            val desiredWidth = restrictDragWidth(view, width - delta, leftDirection = true)
            val desiredX = restrictDragX(view.x + width - desiredWidth)
            // Width changes only together with x, so when restrictDragX pins x at its limit, the
            // width also stays the same.
            if (view.x != desiredX) {
                view.x = desiredX
                width = desiredWidth
            }
        }
    }

    /**
     * Beyond the top of the visible area only counts once the content is scrolled fully up; the
     * bottom check below works the same way for the bottom.
     */
    private fun isFingerInTopOutside(fingerY: Float) =
        !canScrollVertically(-1) && fingerY < visibleAreaRect.top

    private fun isFingerInBottomOutside(fingerY: Float) =
        !canScrollVertically(1) && fingerY > visibleAreaRect.bottom

    interface ActionCallback {
        /**
         * Right limit for tracks in pixels, counted from startPosition.
         */
        val maxPosition: Int
        /**
         * Pixel offset added to every track's x; pixel positions are converted back to time by
         * subtracting it first.
         */
        val startPosition: Int
        /**
         * Read every frame in dispatchDraw as the horizontal translation of the container.
         */
        val currentPosition: Int
        /**
         * When true, dropping beyond the top or bottom edge asks for a new timeline.
         */
        val supportsTimelineCountIncrement: Boolean
        /**
         * When true, new tracks are wrapped with left and right resize pointers.
         */
        val supportsTimePointers: Boolean

        /**
         * the min effect duration defines how long are the timeline bricks,
         * and it relates to timeline scale
         */
        val minEffectDurationMs: Long
        fun onDragActionStarted()
        /**
         * A null result leaves the dragged view and its tag unchanged.
         */
        fun recalculateEffect(effect: TimedEffect): TimedEffect?
        fun shouldUpdateEffectViewImmediately(effect: TimedEffect): Boolean
        fun onEffectChanged(effect: TimedEffect)
        fun switchEffectSelection(effect: TimedEffect?)
        fun changeShadowVisibility(topVisible: Boolean, bottomVisible: Boolean)
        fun changeIncrementCountShadowVisibility(topVisible: Boolean, bottomVisible: Boolean)
        fun incrementTimelineCount(topIncrement: Boolean)
        /**
         * Called with the edge auto-scroll step during drags and with the moved edge's offset
         * after a resize.
         */
        fun changePosition(offset: Int)
    }

    /**
     * EFFECT moves the whole track, and the pointer modes resize it from that side.
     */
    enum class DragMode {
        LEFT_POINTER,
        RIGHT_POINTER,
        EFFECT
    }

    /**
     * Receives drag events for a track. The -1 values mean the finger start is not captured yet,
     * and onEnd resets them for the next drag.
     */
    private inner class TrackDragTouchCallback : TimelineDragTouchListener.ActionCallback {
        private var previousX = -1f
        private var initialY = -1f
        /**
         * Grows by scrollInitialOffset on each tick the finger stays in an edge zone, so
         * auto-scroll speeds up, and drops to 0 once the finger leaves the zone.
         */
        private var currentScrollOffset = 0
        private var previousHorizontalScrollUpdateTime: Long = -1L
        private var previousVerticalScrollUpdateTime: Long = -1L

        override fun onStart(view: View) {
            view.bringToFront()
            // Only whole-track moves take the drag tint and clear the selection; resizes keep
            // both.
            if (view.effectDragMode == DragMode.EFFECT) {
                val backgroundColor = getContentView(view).getTag(R.id.tag_color_filter_color) as? Int ?: 0
                setColorFilter(getContentView(view), getTrackActiveDragColor(backgroundColor, true))

                actionCallback?.switchEffectSelection(null)
            }

            if (view is TimelinePointersView) {
                view.activateCurrentPointer(true)
            }

            actionCallback?.onDragActionStarted()
        }

        /**
         * Restores the base tint before deciding, so the track never keeps the drag or invalid
         * tint.
         */
        override fun onEnd(view: View, fingerY: Float) {
            previousX = -1f
            initialY = -1f
            val backgroundColor = getContentView(view).getTag(R.id.tag_color_filter_color) as? Int ?: 0
            setColorFilter(getContentView(view), backgroundColor)
            if (allowForDrop(view, fingerY).not()) {
                // A rejected drop rebuilds the tracks from effectsInfo, which puts the view back
                // where its stored effect says.
                invalidateTrackViews()
            } else {
                val startPosition = actionCallback?.startPosition ?: 0
                val resultEffect = getResultEffect(view, fingerY)
                actionCallback?.onEffectChanged(resultEffect)

                // After a resize, the scroll is moved to the edge that moved. With start 100,
                // position 300, x 450 and width 80, the right edge gives 130 and the left edge
                // gives 50; a move gives 0.
                val offset = when (view.effectDragMode) {
                    DragMode.RIGHT_POINTER -> {
                        (view.x + getContentView(view).width - startPosition - previousPosition).roundToInt()
                    }
                    DragMode.LEFT_POINTER -> {
                        (view.x - startPosition - previousPosition).roundToInt()
                    }
                    else -> 0
                }

                actionCallback?.changePosition(offset)
            }
            actionCallback?.changeIncrementCountShadowVisibility(
                topVisible = false,
                bottomVisible = false
            )
            if (view is TimelinePointersView) {
                view.activateCurrentPointer(false)
            }

            hotFixAudioTrackOverlapping(view)
        }

        /**
         * Workaround for audio tracks overlapping each other when one of them is dragged.
         */
        private fun hotFixAudioTrackOverlapping(view: View) {
            view.bringToFront()
        }

        override fun onLocation(view: View, x: Float, y: Float, fingerX: Float, fingerY: Float) {
            // The first move only records the finger, so the first delta is zero.
            if (previousX == -1f) {
                previousX = fingerX
            }
            if (initialY == -1f) {
                // Stores the finger's offset from the view top in content coordinates. Later Y is
                // view.y + fingerDelta + scrollDelta: y 100, finger 400→440 and scroll 0→48 aim
                // for 188 before snapping.
                initialY = fingerY - view.y + scrollY
            }

            when (view.effectDragMode) {
                DragMode.RIGHT_POINTER -> {
                    // update width based on pointer move
                    val delta = (fingerX - previousX).roundToInt()
                    updateViewWidthRight(view, delta)
                }
                DragMode.LEFT_POINTER -> {
                    val delta = (fingerX - previousX).roundToInt()
                    updateViewWidthLeft(view, delta)
                }
                DragMode.EFFECT -> {
                    updateViewLocation(view, fingerX, fingerY)
                    performVerticalScroll(fingerY)
                    if (actionCallback?.supportsTimelineCountIncrement == true) {
                        actionCallback?.changeIncrementCountShadowVisibility(
                            topVisible = isFingerInTopOutside(fingerY),
                            bottomVisible = isFingerInBottomOutside(fingerY)
                        )
                    }
                }
                else -> {
                    Log.w("TimelineEffectContainer", "Unhandled state - ${view.effectDragMode}")
                }
            }

            // Edge auto-scroll applies in every mode, including resizes.
            performHorizontalScroll(fingerX)
            previousX = fingerX

            // Relayout lets onMeasure widen the container when a track moves or grows past the
            // right edge.
            requestLayout()

            getTimedEffect(view)?.also { effect ->
                if (actionCallback?.shouldUpdateEffectViewImmediately(effect) == true) {
                    // The finger is clamped inside the visible area so this preview never counts
                    // as a beyond-edge drop, which would add a timeline during the move.
                    val insideFingerY = fingerY.coerceIn(
                        visibleAreaRect.top.toFloat(),
                        visibleAreaRect.bottom.toFloat()
                    )
                    actionCallback?.recalculateEffect(getResultEffect(view, insideFingerY))?.let {
                        // Replacing the tag means the next preview and the final drop start from
                        // the recalculated effect.
                        setTimedEffect(view, it)
                        timelineViewProvider.updateViewIfNeeded(
                            view = getContentView(view),
                            newEffect = it,
                            previousEffect = effect,
                            timeMsPerPixel = timeMsPerPixel
                        )
                    }
                }
            }
        }

        /**
         * For whole-track moves with increments enabled, a drop beyond an edge asks for a new
         * timeline. It returns 0 above, or the current timelineCount (the new last index) below.
         * Any other case snaps to the nearest row.
         */
        private fun calculateResultTimelineIndex(
            viewY: Float,
            dragMode: DragMode,
            fingerY: Float
        ): Int = if (dragMode == DragMode.EFFECT) {
            if (actionCallback?.supportsTimelineCountIncrement == true) {
                when {
                    isFingerInTopOutside(fingerY) -> {
                        actionCallback?.incrementTimelineCount(true)
                        0
                    }
                    isFingerInBottomOutside(fingerY) -> {
                        actionCallback?.incrementTimelineCount(false)
                        timelineCount
                    }
                    else -> {
                        getTimelineIndexFor(viewY)
                    }
                }
            } else {
                getTimelineIndexFor(viewY)
            }
        } else {
            getTimelineIndexFor(viewY)
        }

        private fun updateViewLocation(view: View, fingerX: Float, fingerY: Float) {
            // x follows the finger's change since the previous event; y follows the finger from
            // the captured offset and snaps to a visible row.
            view.x = restrictDragX(view.x + fingerX - (previousX))
            view.y = restrictDragY(fingerY - (initialY) + scrollY)
            val backgroundColor = getContentView(view).getTag(R.id.tag_color_filter_color) as? Int ?: 0
            val isAllowForDrop = allowForDrop(view, fingerY)
            setColorFilter(
                getContentView(view),
                getTrackActiveDragColor(backgroundColor, isAllowForDrop)
            )
        }

        private fun performHorizontalScroll(fingerX: Float) {
            val currentTime = SystemClock.elapsedRealtime()
            // Runs at most once every HORIZONTAL_SCROLL_UPDATE_DELAY_MS; in the middle area it
            // still calls changePosition, with 0.
            if (currentTime - previousHorizontalScrollUpdateTime >= HORIZONTAL_SCROLL_UPDATE_DELAY_MS) {
                currentScrollOffset = when {
                    // Zones are fractions of the visible width. With width 1000 and 0.1, fingerX
                    // above 900 scrolls right and below 100 scrolls left.
                    fingerX > visibleAreaRect.width() * (1 - scrollableAreaPercent) -> currentScrollOffset + scrollInitialOffset
                    fingerX < visibleAreaRect.width() * scrollableAreaPercent -> currentScrollOffset - scrollInitialOffset
                    else -> 0
                }
                actionCallback?.changePosition(currentScrollOffset)
                previousHorizontalScrollUpdateTime = currentTime
            }
        }

        private fun performVerticalScroll(fingerY: Float) {
            val currentTime = SystemClock.elapsedRealtime()
            if (currentTime - previousVerticalScrollUpdateTime >= VERTICAL_SCROLL_UPDATE_DELAY_MS) {
                val tracksOffset = when {
                    // Within half a row of the top or bottom edge, it animates one row plus one
                    // gap up or down. Elsewhere it starts a zero-length scroll, and dispatchDraw
                    // clamps the result.
                    fingerY < visibleAreaRect.top + timelineHeight / 2 -> -(timelineHeight + singleLineVerticalMargin)
                    fingerY > visibleAreaRect.bottom - timelineHeight / 2 -> (timelineHeight + singleLineVerticalMargin)
                    else -> 0
                }
                scroller.startScroll(0, scrollY, 0, tracksOffset)
                isScrollerIdle = false
                previousVerticalScrollUpdateTime = currentTime
            }
        }

        private fun getResultEffect(view: View, fingerY: Float): TimedEffect {
            // Every track is tagged when it is created, so a missing tag stops the drop with an
            // exception.
            val effect = getTimedEffect(view)
                ?: throw IllegalStateException("Timed effect is null!")

            val startPosition = actionCallback?.startPosition ?: 0
            // Reverses setEffectParams: x 200, start 100 and scale 0.05 give (200 - 100) / 0.05 =
            // 2000 ms.
            val newStartPositionMs = ((view.x - startPosition) / timeMsPerPixel).roundToLong()
            val newTimelineIndex = calculateResultTimelineIndex(
                viewY = view.y,
                dragMode = view.effectDragMode ?: DragMode.EFFECT,
                fingerY = fingerY
            )
            val newDurationMs = (getContentView(view).width / timeMsPerPixel).roundToLong()

            // Music effects keep their duration and take only the new start and row. Text, sticker
            // and blur effects also take the width-based duration, and any other type throws.
            return when (effect) {
                is EditorMusicEffect ->
                    effect.copy(
                        startOnTimelineMs = newStartPositionMs,
                        timelineIndex = newTimelineIndex,
                    )
                is ObjectEffect.TextEffect ->
                    effect.copy(
                        startOnTimelineMs = newStartPositionMs,
                        effectDurationMs = newDurationMs,
                        timelineIndex = newTimelineIndex,
                    )
                is ObjectEffect.StickerEffect ->
                    effect.copy(
                        startOnTimelineMs = newStartPositionMs,
                        effectDurationMs = newDurationMs,
                        timelineIndex = newTimelineIndex,
                    )
                is ObjectEffect.BlurEffect ->
                    effect.copy(
                        startOnTimelineMs = newStartPositionMs,
                        effectDurationMs = newDurationMs,
                        timelineIndex = newTimelineIndex,
                    )
                else ->
                    throw IllegalStateException("Not supported effect type")
            }
        }
    }

    companion object {
        private const val DEFAULT_TIMELINE_COUNT = 1
        private const val DEFAULT_MAX_VISIBLE_TIMELINES = 5
        /**
         * Throttle periods for edge auto-scroll: horizontal steps are frequent, vertical steps
         * move a whole row at a time.
         */
        private const val HORIZONTAL_SCROLL_UPDATE_DELAY_MS = 30L
        private const val VERTICAL_SCROLL_UPDATE_DELAY_MS = 400L
        private const val TAG = "TimelineEffectContainer"
    }

    init {
        // Track size, colors and padding come from attributes, with defaults from resources; both
        // alpha values are clamped to 0..255.
        context.obtainStyledAttributes(attr, R.styleable.TimelineEffectsContainerView).apply {
            timelineHeight =
                getDimensionPixelSize(
                    R.styleable.TimelineEffectsContainerView_timeline_effect_height,
                    context.resources.getDimensionPixelSize(R.dimen.timeline_music_height)
                )
            singleLineVerticalMargin =
                getDimensionPixelSize(
                    R.styleable.TimelineEffectsContainerView_timeline_single_line_vertical_margin,
                    context.resources.getDimensionPixelSize(R.dimen.timeline_music_margin)
                )
            trackDragInvalidColor =
                getColor(
                    R.styleable.TimelineEffectsContainerView_timeline_effect_drag_invalid_color,
                    Color.GRAY
                )
            trackDragAlpha =
                getInteger(
                    R.styleable.TimelineEffectsContainerView_timeline_effect_drag_alpha,
                    100
                ).coerceIn(0..255)
            trackDefaultAlpha =
                getInteger(
                    R.styleable.TimelineEffectsContainerView_timeline_effect_default_alpha,
                    200
                ).coerceIn(0..255)
            trackPadding =
                getDimensionPixelSize(
                    R.styleable.TimelineEffectsContainerView_timeline_effect_padding,
                    context.resources.getDimensionPixelSize(R.dimen.timeline_music_selection_rect_width)
                )

            recycle()
        }

        context.obtainStyledAttributes(attr, R.styleable.TimelineContainerView).apply {
            // The edge zone fraction is clamped to 0..1, and the auto-scroll step and pointer
            // drawables fall back to resources.
            scrollableAreaPercent =
                getFloat(R.styleable.TimelineContainerView_timeline_scrollable_area_percent, .1f)
                    .coerceIn(0f, 1f)

            scrollInitialOffset = getDimensionPixelOffset(
                R.styleable.TimelineContainerView_timeline_scroll_initial_offset,
                context.resources.getDimensionPixelSize(R.dimen.timeline_music_scroll_distance)
            )

            effectLeftPointerResId = getResourceId(
                R.styleable.TimelineContainerView_timelineEffectLeftPointer,
                R.drawable.ic_timeline_left_pointer
            )

            effectRightPointerResId = getResourceId(
                R.styleable.TimelineContainerView_timelineEffectRightPointer,
                R.drawable.ic_timeline_right_pointer
            )

            recycle()
        }

        // Creates the detector that onTouchEvent uses; it is lateinit, so it must exist before the
        // first touch.
        initGestureListener()
    }
}
