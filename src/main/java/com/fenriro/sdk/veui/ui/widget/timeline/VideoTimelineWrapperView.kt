/*
 * Hosts a TimelineVideoView and, on request, a time label TextView laid over it. Measuring runs in
 * two passes: the non-text children set the wrapper's size as the largest child plus margins. Then
 * every visible TextView is measured exactly to that size, minus its own padding and margins. The
 * label is created once, styled through a theme attribute, and auto-sizes its text to fit.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.children
import androidx.core.widget.TextViewCompat
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.veui.R

class VideoTimelineWrapperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Set by addTimeLabel and null until then.
     */
    var timeLabelText: TextView? = null

    fun addTimeLabel() {
        // Repeated calls add no second label.
        if (timeLabelText != null) return
        addView(
            createTimeLabel().also { timeLabelText = it }, LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
        )
    }

    val videoTimelineView: TimelineVideoView
        get() {
            // Returns the first TimelineVideoView child and throws IllegalArgumentException when
            // none has been added.
            return children.filterIsInstance<TimelineVideoView>().firstOrNull()
                ?: throw IllegalArgumentException("TimelineVideoView not found")
        }

    // Text views are stretched to the current size of this layout,
    // the size of the layout itself is taken from the other children
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = 0
        var height = 0

        // Only the non-text children receive the parent's measure specs. The wrapper's own padding
        // is not added, so the size is the largest child box alone.
        children.filter { childView -> childView.visibility != View.GONE }.forEach { child ->
            if (child !is TextView) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
                val childLayoutParams = child.layoutParams as LayoutParams
                width = width.coerceAtLeast(
                    child.measuredWidth + childLayoutParams.leftMargin + childLayoutParams.rightMargin
                )
                height = height.coerceAtLeast(
                    child.measuredHeight + childLayoutParams.topMargin + childLayoutParams.bottomMargin
                )
            }
        }
        // The size is set directly from the children, without applying the limits of the incoming
        // specs.
        setMeasuredDimension(width, height)
        // Labels are measured after the other children, from the size set in this pass.
        children.filter { childView -> childView.visibility != View.GONE && childView is TextView }.forEach { child ->
            measureLabelChild(child, measuredWidth, measuredHeight)
        }
    }

    /**
     * With a parent width of 300, padding of 8 and 8, and margins of 4 and 4, the exact label
     * width is 276; the height is always the parent's full height. Layout params without margins
     * count as zero margins.
     */
    private fun measureLabelChild(child: View, parentWidth: Int, parentHeight: Int) {
        val width = parentWidth - child.paddingStart - child.paddingEnd - with(child.layoutParams) {
            if (this is ViewGroup.MarginLayoutParams) {
                MarginLayoutParamsCompat.getMarginStart(this)
            } else {
                0
            }
        }
        child.measure(
            MeasureSpec.makeMeasureSpec(
                width - with(child.layoutParams) {
                    if (this is ViewGroup.MarginLayoutParams) {
                        MarginLayoutParamsCompat.getMarginEnd(this)
                    } else {
                        0
                    }
                }, MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY)
        )
    }

    companion object {
        /**
         * These auto-size bounds are in pixels, because COMPLEX_UNIT_PX is passed below.
         */
        const val TIME_LABEL_AUTO_SIZE_MIN_TEXT_SIZE = 1
        const val TIME_LABEL_AUTO_SIZE_STEP_GRANULARITY = 1
    }

    private fun createTimeLabel(): TextView {
        val timeLabelStyleId = context.getResIdFromAttr(R.attr.timelineVideoTimeLabelStyle)
        // Applying the style id as a theme overlay lets the plain TextView pick up its text
        // attributes.
        val contextWrapper = ContextThemeWrapper(context, timeLabelStyleId)

        return TextView(contextWrapper).apply {
            gravity = Gravity.BOTTOM
            // The text shrinks from the styled textSize down to 1 px, in 1 px steps, to fit the
            // exact size set in measureLabelChild.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                TIME_LABEL_AUTO_SIZE_MIN_TEXT_SIZE,
                textSize.toInt(),
                TIME_LABEL_AUTO_SIZE_STEP_GRANULARITY,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
    }
}
