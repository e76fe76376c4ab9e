/*
 * Draws a segmented recording timeline as a horizontal row of entry views with divider views
 * between them, clipped to rounded corners. The host first sets a mode holding the maximum
 * duration. The mode fixes the pixel scale and the divider width. Each recording then adds a
 * divider (when an entry already exists) and a new entry, and progress, stop, coloring and
 * deletion act on the newest entry. Calls that need the measured width wait for the next layout
 * pass when the view is not yet laid out.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.core.ui.ext.layoutInflater

class TimeLineRecorderView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attr, defStyle) {

    private val backgroundColor: Int
    private val dividerColor: Int
    private val normalColor: Int
    private val deleteColor: Int
    private val dividerWidth: Int
    private val cornerRadius: Int
    /**
     * The divider width actually used. It stays 0 until a mode is applied, so dividers added
     * before that have no width.
     */
    private var calculatedDividerWidth = 0
    private lateinit var timeLineMode: TimeLineMode
    private val cornersPath = Path()
    /**
     * Keeps the ratio from the previous rescale and feeds it into the next one, so rescales
     * compound instead of starting from 1.0 each time.
     */
    private var lastTransformRatio = 1.0

    /**
     * Scans all children and keeps the last entry, skipping any divider that comes after it.
     */
    private val lastEntry: TimeLineEntryView?
        get() = children.filter { it is TimeLineEntryView }.lastOrNull() as? TimeLineEntryView

    /**
     * The measured width divided by the mode's maximum duration: 600 px over 60000 ms gives 0.01.
     * Reading it before timeLineMode is set throws, because the property is lateinit.
     */
    private val msPerPixel: Double
        get() {
            return measuredWidth.toDouble() / timeLineMode.maxDurationMs
        }

    init {
        orientation = HORIZONTAL
        val array = context.obtainStyledAttributes(attr, R.styleable.TimeLineRecorderView)
        backgroundColor = array.getColor(R.styleable.TimeLineRecorderView_background_color, 0)
        dividerColor =
            array.getColor(R.styleable.TimeLineRecorderView_divider_color, Color.BLACK)
        normalColor = array.getColor(R.styleable.TimeLineRecorderView_normal_color, 0)
        deleteColor = array.getColor(R.styleable.TimeLineRecorderView_delete_color, 0)
        dividerWidth = array.getDimensionPixelSize(R.styleable.TimeLineRecorderView_divider_width, 0)
        cornerRadius = array.getDimensionPixelSize(R.styleable.TimeLineRecorderView_corner_radius, 0)
        setBackgroundColor(backgroundColor)
        clipToOutline = true
        array.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Rebuilt on every size change so the clip in draw matches the current bounds and radius.
        cornersPath.reset()
        cornersPath.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            Path.Direction.CW
        )
    }

    override fun draw(canvas: Canvas) {
        canvas.clipPath(cornersPath)
        super.draw(canvas)
    }

    fun setTimeLineMode(newMode: TimeLineMode) {
        // The scale depends on measuredWidth, so the work runs at once only when the view is laid
        // out with no layout pending. Otherwise a one-shot listener repeats the same steps after
        // the next layout.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            if (this::timeLineMode.isInitialized && childCount > 0) {
                // The rescale runs before the new mode is stored. It reads only widths and
                // lastTransformRatio.
                invalidateTimeLineState()
            }
            timeLineMode = newMode
            // This is the pixel width of one second under the new mode, and a divider wider than
            // that is replaced by half of it. With 600 px over 60000 ms a second is 10 px, so a
            // divider of 16 becomes 5, while 8 stays 8.
            val maxWidth = 1000 * msPerPixel
            calculatedDividerWidth = when {
                dividerWidth > maxWidth -> (maxWidth).toInt() / 2
                else -> dividerWidth
            }
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener is removed first so it fires only once.
                    removeOnLayoutChangeListener(this)
                    if (this@TimeLineRecorderView::timeLineMode.isInitialized && childCount > 0) {
                        invalidateTimeLineState()
                    }
                    timeLineMode = newMode
                    val maxWidth = 1000 * msPerPixel
                    calculatedDividerWidth = when {
                        dividerWidth > maxWidth -> (maxWidth).toInt() / 2
                        else -> dividerWidth
                    }
                }
            })
        }
    }

    data class TimeLineMode(val maxDurationMs: Long)

    fun start(availableDurationMs: Long) {
        /**
         * Zero or negative available time adds nothing.
         */
        if (availableDurationMs > 0) {
            // The divider goes in before the new entry, and adding it also narrows the previous
            // entry.
            if (hasEntry()) addSplitView()
            val entry = createEntryView()
            addView(entry)
            entry.start(availableDurationMs)
        }
    }

    fun setRecordingProgress(progressMs: Long) {
        lastEntry?.setRecordingProgress(progressMs)
    }

    fun stop(minDurationMs: Long) {
        (children.lastOrNull() as? TimeLineEntryView)?.stop(minDurationMs)
    }

    fun adjustRecordedTime(recordedDurationMs: Long) {
        lastEntry?.adjustRecordedTime(recordedDurationMs)
    }

    fun markDeletableEntry() {
        lastEntry?.color = deleteColor
    }

    fun resetDeletableEntry() {
        lastEntry?.color = normalColor
    }

    fun deleteLast() {
        val views = children.toList().reversed()

        // Zero or one child clears the row. Otherwise the last two children are removed; as start
        // and addDuration build the row, these are the newest entry and the divider in front of
        // it.
        when (views.size) {
            0, 1 -> this.clear()
            else -> views.take(2).forEach { view ->
                this.removeView(view)
            }
        }

        // Gives back the width that addSplitView took from the entry that is now last.
        updateLastEntryLayoutParams {
            it.width += calculatedDividerWidth
        }
    }

    fun addDuration(durationMs: Long, minDurationMs: Long) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            // Needs timeLineMode to be set. A negative remainder adds nothing, but a remainder of
            // zero still adds an entry.
            val availableDuration = timeLineMode.maxDurationMs - calculateAllRecordedDuration()
            if (availableDuration < 0) {
                return
            }

            if (hasEntry()) addSplitView()
            val entry = createEntryView()
            addView(entry)
            // If what would remain after this entry is below minDurationMs, the entry takes all
            // remaining time. With max 60000, recorded 50000, request 8000 and min 3000, only 2000
            // would remain, so the entry gets 10000. A request larger than the remainder is
            // likewise clamped to the remainder when minDurationMs is not negative.
            entry.setDuration(
                if (availableDuration - durationMs < minDurationMs) {
                    availableDuration
                } else
                    durationMs
            )
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    removeOnLayoutChangeListener(this)

                    val availableDuration =
                        timeLineMode.maxDurationMs - calculateAllRecordedDuration()
                    if (availableDuration < 0) {
                        return
                    }

                    if (hasEntry()) addSplitView()
                    val entry = createEntryView()
                    addView(entry)
                    entry.setDuration(
                        if (availableDuration - durationMs < minDurationMs) {
                            availableDuration
                        } else
                            durationMs
                    )
                }
            })
        }
    }

    fun clear() {
        removeAllViews()
    }

    private fun hasEntry(): Boolean {
        return children.any { it is TimeLineEntryView }
    }

    private fun calculateAllRecordedDuration(): Long =
        children.filterIsInstance<TimeLineEntryView>().sumOf { it.durationMs }

    private fun calculateEntriesWidth(): Int =
        children.filterIsInstance<TimeLineEntryView>().sumOf { it.measuredWidth }

    private fun createEntryView(): TimeLineEntryView = TimeLineEntryView(context).apply {
        // The width starts at 0, and the entry receives this view's scale, normal color and corner
        // radius.
        layoutParams = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        this.msPerPixel = this@TimeLineRecorderView.msPerPixel
        this.color = normalColor
        this.cornerRadius = this@TimeLineRecorderView.cornerRadius
    }

    private fun addSplitView() {
        // Inflated with this view as parent but not attached, then given the divider width and
        // centered.
        context.layoutInflater.inflate(R.layout.view_time_line_split, this, false).apply {
            layoutParams = LayoutParams(calculatedDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                this.gravity = Gravity.CENTER
            }
            // This runs before addView, so lastEntry still points at the previous entry. That
            // entry shrinks by the divider width, so the total row width stays the same.
            updateLastEntryLayoutParams {
                it.width -= calculatedDividerWidth
            }
            setBackgroundColor(dividerColor)
        }.also { addView(it) }
    }

    private fun updateLastEntryLayoutParams(block: (LayoutParams) -> Unit) {
        lastEntry?.also {
            (it.layoutParams as LayoutParams).apply {
                block.invoke(this)
                // Reassigning the params is what makes the width change take effect with a new
                // layout.
                it.layoutParams = this
            }
        }
    }

    private fun applyEntriesWidthChanges(ratio: Double) {
        children.filterIsInstance<TimeLineEntryView>().forEach {
            it.applyRation(ratio)
        }
    }

    // Rescales the existing entries relative to the previously applied ratio
    private fun invalidateTimeLineState() {
        // The entries' total width is divided by half the measured width (integer division) times
        // the previous ratio. With width 1000, entries 300 and ratio 1.0, this gives 0.6, and
        // every entry then receives that ratio.
        lastTransformRatio = calculateEntriesWidth() / (measuredWidth / 2 * lastTransformRatio)
        applyEntriesWidthChanges(lastTransformRatio)
    }
}
