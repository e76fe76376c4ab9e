/*
 * Draws a centred number that pulses once every 1000 timer runs. A java.util.Timer fires every
 * millisecond on its own thread, updates the shared size, alpha and text fields, and posts
 * invalidate so that onDraw repaints on the UI thread. playAnimation starts or restarts a run, and
 * cancelTimer stops it. The listener from setAnimatorListener hears of start, each new number,
 * cancel and end, so it must be set before playAnimation to get the start event.
 */
package com.fenriro.sdk.core.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import java.util.Timer
import java.util.TimerTask

class TimerCounterAnimationView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : View(context, attr, defStyle) {

    private var timer: Timer? = null
    /**
     * Position within the current 1000-run cycle; it resets at 1000, so it is 0..999 whenever the
     * interpolators read it.
     */
    private var tick = 0
    /**
     * Runs elapsed since playAnimation, compared against its duration to decide when to stop.
     */
    private var timerValue = 0
    private var animatorCallback: AnimatorCallback? = null

    /**
     * Written on the timer thread and read by onDraw on the UI thread.
     */
    private var animationTimerTextAlpha = ALPHA_MAX_VALUE
    private var animationTimerTextSize: Float = 0F
    private var timerDisplayValue = ""

    private var timerTextSize = TIMER_TEXT_SIZE
    private var timerTextColor = Color.WHITE
    var isAnimating = false

    init {
        val attributes = context.obtainStyledAttributes(attr, R.styleable.TimerCounterAnimationView)
        timerTextSize = attributes.getDimensionPixelSize(R.styleable.TimerCounterAnimationView_android_textSize, TIMER_TEXT_SIZE.toInt()).toFloat()
        timerTextColor = attributes.getColor(R.styleable.TimerCounterAnimationView_android_textColor, Color.WHITE)
        animationTimerTextSize = timerTextSize
        attributes.recycle()
    }

    /**
     * Declared after init, so it is built with the styled size and colour; placed above init it
     * would take the defaults.
     */
    private val textPaint = TextPaint().apply {
        textSize = timerTextSize
        color = timerTextColor
        isAntiAlias = true
        style = Paint.Style.FILL
        textAlign = Paint.Align.CENTER
    }

    /**
     * Ascent is negative, so subtracting this half-sum moves the baseline down to centre the
     * glyphs; it is taken once from the base size, not the animated one.
     */
    private var yPosOffset: Float = (textPaint.descent() + textPaint.ascent()) / 2

    fun playAnimation(duration: Long, reverse: Boolean = false) {
        timerValue = 0
        tick = 0
        isAnimating = true
        // Called on the caller's thread with a new ValueAnimator, before the timer starts.
        animatorCallback?.onAnimationStart(ValueAnimator())
        timer?.cancel()

        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (timerValue < duration) {
                    // Each completed cycle notifies the listener on the timer thread, not posted.
                    if (tick >= TIMER_TIK_DURATION) {
                        animationTimerTextSize = timerTextSize
                        tick = 0
                        animatorCallback?.onAnimationUpdate(ValueAnimator())
                    }
                    animationTimerTextSize = interpolateTextSize(tick, timerTextSize)
                    animationTimerTextAlpha = interpolateTextAlpha(tick)
                    // Forward, timerValue 0..999 shows 1 and 1000..1999 shows 2; reverse with
                    // duration 3000, timerValue 1 shows 3999/1000 = 3 and 2001 shows 1999/1000 =
                    // 1.
                    timerDisplayValue = when (reverse) {
                        true -> ((duration + TIMER_TIK_DURATION - timerValue) / TIMER_TIK_DURATION).toString()
                        false -> ((timerValue + TIMER_TIK_DURATION) / TIMER_TIK_DURATION).toString()
                    }
                    post { invalidate() }
                    tick += 1
                    timerValue += 1
                } else {
                    // Stops from inside the task; the end callback is posted so the listener runs
                    // on the UI thread.
                    cancelTimer()
                    post {
                        animatorCallback?.onAnimationEnd(ValueAnimator())
                    }
                }
            }
        }, 0L, TIMER_TIK_PERIOD)
    }

    fun cancelAnimation() {
        cancelTimer()
        // Unlike the natural end, this callback runs directly on the caller's thread.
        animatorCallback?.onAnimationCancel(ValueAnimator())
    }

    fun setAnimatorListener(callback: AnimatorCallback?) {
        this.animatorCallback = callback
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        textPaint.textSize = animationTimerTextSize
        textPaint.alpha = animationTimerTextAlpha
        val xPos = (width / 2f)
        val yPos = (height / 2 - yPosOffset)
        canvas.drawText(timerDisplayValue, xPos, yPos, textPaint)
    }

    private fun cancelTimer() {
        isAnimating = false
        timer?.cancel()
        timer = null
    }

    private fun interpolateTextAlpha(input: Int): Int {
        // A step, not a ramp: alpha is 0 for the first 200 runs of each cycle, then 255.
        val value = when {
            input < 200 -> 0
            else -> TIMER_TIK_DURATION
        }
        val factor = value / TIMER_TIK_DURATION.toFloat()
        return (factor * ALPHA_MAX_VALUE).toInt()
    }

    private fun interpolateTextSize(input: Int, textSize: Float): Float {
        // Grows over ticks 0..249 (tick 100 gives 0.4 of the size), holds full size from 250 to
        // 900, then shrinks 2/1000 per run, so tick 999 gives 0.802.
        val value = when (input) {
            in 250..900 -> TIMER_TIK_DURATION
            else -> when {
                input < 250 -> input * 4
                input > 900 -> TIMER_TIK_DURATION - (input - 900) * 2
                else -> TIMER_TIK_DURATION
            }
        }
        val factor = value / TIMER_TIK_DURATION.toFloat()
        return factor * textSize
    }

    companion object {
        private const val TIMER_TIK_PERIOD = 1L
        private const val TIMER_INITIAL_VALUE = 1000
        private const val TIMER_TIK_DURATION = 1000
        private const val ALPHA_MAX_VALUE = 255
        private const val TIMER_TEXT_SIZE = 120f
    }
}
