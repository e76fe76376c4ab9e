/*
 * Draws a circular radio-style toggle whose radii all come from the view's width: an optional
 * outer ring, a filled inner disc and, when checked, a centered serial-number string. The
 * constructor reads colors, font, shadow and ring visibility from the RadioButtonWithNumber
 * styleable. updateCheckedState is the entry point for state changes. A new state starts a
 * ValueAnimator that drives innerCircleAnimatedRadius and sets isTransforming, which makes onDraw
 * cut a shrinking or growing hole in the disc.
 */
package com.fenriro.sdk.gallery.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.fenriro.sdk.gallery.R
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmOverloads

class RadioButtonWithNumber @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    companion object {
        private const val ANIMATION_DURATION = 250L
        private const val CIRCLE_STROKE_MULTIPLIER = 0.82F
        private const val TEXT_TO_CIRCLE_RADIUS_RATIO = 1.2F
    }

    /**
     * Reused by drawTextCenter on every draw, so measuring allocates no Rect.
     */
    private var serialNumberBounds: Rect = Rect()
    private var isTransforming: Boolean = false
    private var animator: ValueAnimator? = null
    /**
     * Assigning this directly neither animates nor invalidates; updateCheckedState does both.
     */
    var isChecked: Boolean = false
    var serialNumber: String = ""
    /**
     * Radius of the hole while animating: from innerCircleRadius down to 0 when checking, and back
     * up when unchecking.
     */
    private var innerCircleAnimatedRadius: Float = 0F
    private var checkedColor: Int = ContextCompat.getColor(context, R.color.supernova)
    private var uncheckedColor: Int = ContextCompat.getColor(context, R.color.transparent)
    private var textColor: Int = ContextCompat.getColor(context, R.color.white)
    private var circleColor: Int = ContextCompat.getColor(context, R.color.white)
    private var shadowColor: Int = ContextCompat.getColor(context, R.color.transparent)
    private var numberTypeface: Typeface? = Typeface.DEFAULT
    private val showCheckedCircle: Boolean

    /**
     * Stroke width is the band between the two radii, fixed on first access from the width at that
     * moment; later resizes keep it. For width 100 without shadow it is 50 - 41 = 9.
     */
    private val circlePaint: Paint by lazy(LazyThreadSafetyMode.NONE) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = circleColor
            style = Paint.Style.STROKE
            strokeWidth = circleRadius - innerCircleRadius
        }
    }

    /**
     * Text size is 1.2 times circleRadius, e.g. 60 px for width 100 without shadow, and is also
     * fixed at first use.
     */
    private val textPaint: TextPaint by lazy(LazyThreadSafetyMode.NONE) {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = circleRadius * TEXT_TO_CIRCLE_RADIUS_RATIO
            typeface = numberTypeface
            textAlign = Paint.Align.LEFT
        }
    }

    /**
     * SRC overwrites destination pixels instead of blending, so a translucent disc color is
     * written as-is.
     */
    private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
    }

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * CLEAR erases the hole to transparent before maskPaint refills it with uncheckedColor.
     */
    private val transparentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    init {
        context.obtainStyledAttributes(attr, R.styleable.RadioButtonWithNumber).apply {
            checkedColor = getColor(R.styleable.RadioButtonWithNumber_checked_color, checkedColor)
            uncheckedColor =
                getColor(R.styleable.RadioButtonWithNumber_unchecked_color, uncheckedColor)
            textColor = getColor(R.styleable.RadioButtonWithNumber_text_color, textColor)
            showCheckedCircle =
                getBoolean(R.styleable.RadioButtonWithNumber_show_checked_circle, false)
            // -1 marks an absent attribute and only positive IDs are looked up. If the font is
            // missing, the typeface is null, and the text paint then uses the default.
            val fontRes = getResourceId(R.styleable.RadioButtonWithNumber_text_font_family, -1)
            if (fontRes > 0) {
                numberTypeface = try {
                    ResourcesCompat.getFont(context, fontRes)
                } catch (ex: Resources.NotFoundException) {
                    Log.w("Context", "Cannot get font resource", ex)
                    null
                }
            }
            // Defaults to white, not the circle color resource assigned above.
            circleColor = getColor(R.styleable.RadioButtonWithNumber_circle_color, Color.WHITE)
            shadowColor = getColor(R.styleable.RadioButtonWithNumber_shadow_color, shadowColor)

        }.recycle()

        // The software layer gives CLEAR and SRC a buffer of this view's own, so erasing only
        // touches this view. It also lets shadow layers render on circles.
        setLayerType(LAYER_TYPE_SOFTWARE, null)

        // innerPaint is recolored on every draw, but maskPaint keeps this color.
        maskPaint.color = uncheckedColor
        innerPaint.color = uncheckedColor
        innerPaint.isDither = true
    }

    /**
     * True only when shadowColor is not Color.TRANSPARENT; it shrinks every radius below.
     */
    private val applyShadow: Boolean
        get() = shadowColor != Color.TRANSPARENT

    private val verticalCenter: Float
        get() = height / 2f

    private val horizontalCenter: Float
        get() = width / 2f

    /**
     * Radii use only width; height affects only the vertical center. With width 100 and a shadow,
     * this gives 45.5 and innerCircleRadius gives 36.5, leaving 4.5 px outside the ring for blur.
     */
    private val circleRadius: Float
        get() = if (applyShadow) {
            width / 2f - shadowRadius / 2f
        } else {
            width / 2f
        }

    private val innerCircleRadius: Float
        get() = if (applyShadow) {
            width / 2f * CIRCLE_STROKE_MULTIPLIER - shadowRadius / 2f
        } else {
            width / 2f * CIRCLE_STROKE_MULTIPLIER
        }

    /**
     * Equals the ring's stroke width, 9 for width 100. It serves as both the blur radius and the
     * total inset.
     */
    private val shadowRadius: Float
        get() = if (applyShadow) {
            width / 2f - width / 2f * CIRCLE_STROKE_MULTIPLIER
        } else {
            0f
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // draw outer circle if current state is checked when showCheckedCircle is true or current state is unchecked
        if (isChecked && showCheckedCircle || !isChecked) {
            drawOuterCircle(canvas)
        }

        // With no ring, a checked disc grows to circleRadius and covers the ring's band.
        val innerPaintRadius = if (isChecked && !showCheckedCircle) {
            circleRadius
        } else {
            innerCircleRadius
        }

        // draw inner circle
        if (isTransforming) {
            drawTransformingInnerCircle(canvas, innerPaintRadius)
        } else {
            drawInnerCircle(canvas, innerPaintRadius)
        }

        if (isChecked) {
            drawTextCenter(canvas, textPaint, serialNumber)
        }
    }

    /**
     * A stroke is centered on its path, so the band runs from innerCircleRadius to circleRadius,
     * e.g. 41 to 50 for width 100.
     */
    private fun drawOuterCircle(canvas: Canvas) {
        if (applyShadow) {
            circlePaint.setShadowLayer(shadowRadius, 0f, 0f, shadowColor)
        }

        canvas.drawCircle(
            horizontalCenter,
            verticalCenter,
            innerCircleRadius + circlePaint.strokeWidth / 2,
            circlePaint
        )
    }

    private fun drawTransformingInnerCircle(canvas: Canvas, innerPaintRadius: Float) {
        // When unchecking, innerPaint keeps the color from the previous draw and only loses its
        // shadow.
        if (isChecked) {
            innerPaint.color = checkedColor
        } else {
            innerPaint.clearShadowLayer()
        }

        // The disc is drawn first, then the hole is erased and refilled with uncheckedColor.
        // Checking shrinks the hole so the color closes in from the edge; unchecking grows the
        // hole.
        canvas.drawCircle(horizontalCenter, verticalCenter, innerPaintRadius, innerPaint)

        canvas.drawCircle(
            horizontalCenter,
            verticalCenter,
            innerCircleAnimatedRadius,
            transparentPaint
        )

        canvas.drawCircle(
            horizontalCenter,
            verticalCenter,
            innerCircleAnimatedRadius,
            maskPaint
        )
    }

    private fun drawInnerCircle(canvas: Canvas, innerPaintRadius: Float) {
        innerPaint.color = if (isChecked) {
            checkedColor
        } else {
            uncheckedColor
        }

        // With a shadow, the disc is pulled in by half the stroke to leave room for the blur, e.g.
        // checked without ring at width 100: 45.5 - 4.5 = 41.
        val radius = if (applyShadow) {
            innerPaint.setShadowLayer(shadowRadius, 0f, 0f, shadowColor)
            innerPaintRadius - circlePaint.strokeWidth / 2
        } else {
            innerPaintRadius
        }

        canvas.drawCircle(horizontalCenter, verticalCenter, radius, innerPaint)
    }

    /**
     * A repeated state only redraws, which refreshes a changed serialNumber.
     */
    fun updateCheckedState(isChecked: Boolean) {
        if (this.isChecked != isChecked) {
            this.isChecked = isChecked
            if (isChecked) transformToChecked() else transformToUnChecked()
        } else {
            invalidate()
        }
    }

    private fun transformToChecked() {
        // Cancelling runs the old animator's onAnimationEnd, which clears isTransforming, so the
        // flag must be set afterwards.
        animator?.cancel()
        isTransforming = true

        // The endpoint is read from the current width when the animation starts.
        ValueAnimator.ofFloat(innerCircleRadius, 0f).apply {
            animator = this
            duration = ANIMATION_DURATION
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                innerCircleAnimatedRadius = it.animatedValue as Float
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    isTransforming = false
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }

            })
        }.start()
    }

    private fun transformToUnChecked() {
        animator?.cancel()
        isTransforming = true

        ValueAnimator.ofFloat(0f, innerCircleRadius).apply {
            animator = this
            duration = ANIMATION_DURATION
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                innerCircleAnimatedRadius = it.animatedValue as Float
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    isTransforming = false
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }

            })
        }.start()
    }

    /**
     * getTextBounds measures the ink box relative to the baseline origin, and subtracting left and
     * bottom centers it. Bounds with left 2, width 30, height 40 and bottom 0 at center (50, 50)
     * give x 33 and baseline 70, so the ink spans 35–65 across and 30–70 down.
     */
    private fun drawTextCenter(canvas: Canvas?, paint: Paint, text: String) {
        paint.getTextBounds(text, 0, text.length, serialNumberBounds)

        canvas?.drawText(
            text,
            horizontalCenter - serialNumberBounds.width() / 2f - serialNumberBounds.left.toFloat(),
            verticalCenter + serialNumberBounds.height() / 2f - serialNumberBounds.bottom.toFloat(),
            paint,
        )
    }
}
