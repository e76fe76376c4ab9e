/*
 * Paints one highlighted span on a scrolling timeline. The span is clipped to a rounded strip
 * whose offset and length come from the callback's current and max positions. startApplying
 * records where the span begins and keeps its right edge pinned to the view's center until
 * stopApplying fixes the end, and removeLastEffect zeroes both ends. Positions share the
 * callback's units and map to pixels one to one.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.fenriro.sdk.veui.R

/**
 * Timeline view that paints the part where an effect is applied with the applying effect color.
 * Drawing is clipped to the rounded corners of the timeline.
 */
internal class TimelineSingleView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : View(context, attr, defStyle) {

    private val paint: Paint
    private val rect = Rect()
    private var startApplyPosition = 0
    private var stopApplyPosition = 0
    private var isApplying = false
    /**
     * Supplies the scroll state that every draw reads. While it is null, both positions read as 0,
     * so the clip strip has zero width and nothing shows.
     */
    var actionCallback: ActionCallback? = null
    private val cornersPath = Path()
    private val cornerRadius: Float

    init {
        val typedAttributes = context.obtainStyledAttributes(attr, R.styleable.TimelineSingleView)

        val paintColor = typedAttributes.getColor(
            R.styleable.TimelineSingleView_timeline_applying_effect_color,
            ContextCompat.getColor(context, R.color.supernova_a20)
        )
        typedAttributes.recycle()

        paint = Paint().apply {
            color = paintColor
        }
        context.obtainStyledAttributes(attr, R.styleable.TimelineContainerView)
            .apply {
                cornerRadius =
                    getDimension(R.styleable.TimelineContainerView_timeline_video_corner_radius, 0f)
                recycle()
            }
    }

    override fun onDraw(canvas: Canvas) {
        // The view's center marks currentPosition, so position p lands at x = p + width/2 -
        // currentPosition. With width 400 and currentPosition 150, position 100 draws at x 150.
        val startOffset = measuredWidth / 2
        val timelinePosition = actionCallback?.currentPosition ?: 0
        val maxPosition = actionCallback?.maxPosition ?: 0
        cornersPath.reset()
        cornersPath.addRoundRect(
            startOffset - timelinePosition.toFloat(),
            0F,
            startOffset - timelinePosition.toFloat() +
                    maxPosition.toFloat(),
            height.toFloat(),
            cornerRadius, cornerRadius, Path.Direction.CW
        )
        canvas.clipPath(cornersPath)

        val leftSideEndPosition = startApplyPosition + startOffset - timelinePosition

        //Add part when effect still not added but already in progress
        val rightSideEndPosition = if (isApplying) {
            // Follows the view's center, so with the numbers above a span still being applied
            // covers x 150 to 200.
            measuredWidth / 2
        } else {
            stopApplyPosition + startOffset - timelinePosition
        }

        rect.set(leftSideEndPosition, 0, rightSideEndPosition, height)
        canvas.drawRect(rect, paint)
    }

    fun startApplying(position: Int) {
        this.startApplyPosition = position
        isApplying = true
    }

    fun stopApplying(position: Int) {
        this.stopApplyPosition = position
        isApplying = false
    }

    /**
     * When not applying, both ends map to the same x, which gives a zero-width rectangle.
     */
    fun removeLastEffect() {
        stopApplyPosition = 0
        startApplyPosition = 0
    }

    interface ActionCallback {
        val currentPosition: Int
        val maxPosition: Int
        val startPosition: Int
    }
}
