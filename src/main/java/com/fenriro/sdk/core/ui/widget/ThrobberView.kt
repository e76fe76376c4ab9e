/*
 * Draws an endless loading spinner: a sweep-gradient ring that turns around the centre, with a
 * white arc on top that grows, travels and shrinks. One ValueAnimator sets three angle fields, and
 * onDraw reads them. The paints and the draw rectangle are built lazily at first draw, from the
 * measured size and the attribute values read in init. The animator starts on attach or when the
 * view becomes visible, and stops on detach or when it is hidden.
 */
package com.fenriro.sdk.core.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.fenriro.sdk.core.ui.R
import com.fenriro.sdk.core.ui.ext.stopIfRunning

import kotlin.LazyThreadSafetyMode

class ThrobberView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {
    companion object {
        private const val TAG = "ThrobberView"
        /**
         * One extra pixel is added to the white stroke width and sweep, so the white arc covers
         * the gradient edges beneath it.
         */
        private const val WHITE_CIRCLE_STROKE_WIDTH_ACCURACY = 1
        private const val DEFAULT_DURATION_MS = 2200L
    }

    var duration = DEFAULT_DURATION_MS
        set(value) {
            field = value
            animator.duration = value
        }

    /**
     * Holds the last visibility passed to onVisibilityAggregated, so repeated calls with the same
     * value neither restart nor stop the animator.
     */
    private var aggregatedIsVisible = false
    private var whiteArcStartAngle: Int = 0
    private var whiteArcSweepAngle: Int = 0
    private var gradientArcStartAngle: Int = 0
    private var circleWidth = context.resources.getDimension(R.dimen.throbber_circle_width_regular)
    private var circleColors = context.resources.getIntArray(R.array.throbber_default_gradient_colors)

    private val animator: ValueAnimator = ValueAnimator().apply {
        // Runs from 0 to 540, read as three 180-unit phases: 0 grows the white arc from angle 0, 1
        // moves a 181-degree arc along, and 2 shrinks it toward 360. For example, 250 gives start
        // 70, sweep 181 and gradient rotation 250; 450 gives start 270, sweep 91 and gradient 360.
        setIntValues(0, 180 * 3)
        repeatCount = ValueAnimator.INFINITE
        duration = this@ThrobberView.duration
        addUpdateListener {
            val animatedAngle = it.animatedValue as Int
            // A value of exactly 540 falls in no branch and leaves the previous angles unchanged.
            when (animatedAngle / 180) {
                0 -> {
                    whiteArcStartAngle = 0
                    whiteArcSweepAngle = animatedAngle + WHITE_CIRCLE_STROKE_WIDTH_ACCURACY
                    gradientArcStartAngle = animatedAngle
                }
                1 -> {
                    whiteArcStartAngle = animatedAngle - 180
                    whiteArcSweepAngle = 180 + WHITE_CIRCLE_STROKE_WIDTH_ACCURACY
                    gradientArcStartAngle = animatedAngle
                }
                2 -> {
                    whiteArcStartAngle = animatedAngle - 180
                    whiteArcSweepAngle = 180 * 3 - animatedAngle + WHITE_CIRCLE_STROKE_WIDTH_ACCURACY
                    gradientArcStartAngle = 180 * 2
                }
            }
            invalidate()
        }
    }

    /**
     * Inset by circleWidth on every side from the measured size; because it is lazy, it stays
     * fixed at the size from the first draw.
     */
    private val circleDrawArea: RectF by lazy(LazyThreadSafetyMode.NONE) {
        with(circleWidth) {
            RectF(
                0f + this,
                0f + this,
                measuredWidth - this,
                measuredHeight - this
            )
        }
    }

    private val whitePaint: Paint by lazy(LazyThreadSafetyMode.NONE) {
        Paint().apply {
            color = Color.WHITE
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = circleWidth + WHITE_CIRCLE_STROKE_WIDTH_ACCURACY
        }
    }

    private val gradientPaint: Paint by lazy(LazyThreadSafetyMode.NONE) {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = circleWidth
            // Centred on the view as measured at first draw; SweepGradient needs at least two
            // colors, which isCircleColorsValid checks.
            shader = SweepGradient(
                measuredWidth / 2f,
                measuredHeight / 2f,
                circleColors,
                null
            )
        }
    }

    private fun startAnimation() {
        animator.start()
    }

    private fun stopAnimation() {
        animator.stopIfRunning()
    }

    init {
        // This is the gradient rotation shown before the first animator update; the view itself is
        // turned -90 degrees, so drawArc's angle 0 sits at the top.
        gradientArcStartAngle = 90
        rotation = -90f

        context.obtainStyledAttributes(attr, R.styleable.ThrobberView).apply {
            circleWidth = getDimension(R.styleable.ThrobberView_circle_width, circleWidth)
            // With no attribute the id is 0, so getIntArray throws, the warning is logged and the
            // default colors stay.
            getResourceId(R.styleable.ThrobberView_circle_colors, 0).also {
                try {
                    val colorsArray = this@ThrobberView.resources.getIntArray(it)
                    if (isCircleColorsValid(colorsArray)) {
                        circleColors = colorsArray
                    }
                } catch (e: Resources.NotFoundException) {
                    Log.w(TAG, "Circle colors resource array not found")
                }
            }
            recycle()
        }
    }

    private fun isCircleColorsValid(colors: IntArray) = colors.size >= 2

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // Rotates only the gradient ring; restore keeps the white arc in unrotated coordinates.
        canvas.rotate(gradientArcStartAngle.toFloat(), measuredWidth.toFloat() / 2, measuredHeight.toFloat() / 2)
        canvas.drawArc(circleDrawArea, 0f, 360f, false, gradientPaint)
        canvas.restore()
        canvas.drawArc(
            circleDrawArea,
            whiteArcStartAngle.toFloat(),
            whiteArcSweepAngle.toFloat(),
            false,
            whitePaint
        )
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (aggregatedIsVisible != isVisible) {
            aggregatedIsVisible = isVisible
            if (isVisible) {
                startAnimation()
            } else {
                stopAnimation()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }
}
