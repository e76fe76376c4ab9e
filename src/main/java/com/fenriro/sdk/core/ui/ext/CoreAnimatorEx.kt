package com.fenriro.sdk.core.ui.ext

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

/**
 * Plays the animators together; onStart and onEnd run when the set starts and ends (a cancelled
 * set ends too).
 */
fun animate(
    vararg animators: Animator,
    duration: Long,
    onStart: () -> Unit = {},
    onEnd: () -> Unit = {},
    startDelay: Long = 0L
): AnimatorSet = AnimatorSet().apply {
    playTogether(*animators)
    this.duration = duration
    this.startDelay = startDelay
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) = onStart()

        override fun onAnimationEnd(animation: Animator) = onEnd()
    })
    start()
}

@JvmName("animateArray")
fun Array<out Animator>.animate(
    duration: Long,
    onStart: () -> Unit = {},
    onEnd: () -> Unit = {},
    startDelay: Long = 0L
): AnimatorSet = animate(*this, duration = duration, onStart = onStart, onEnd = onEnd, startDelay = startDelay)

fun View.animateAlpha(toAlpha: Float): Animator =
    ObjectAnimator.ofFloat(this, View.ALPHA, alpha, toAlpha)

fun View.yShiftAnimator(fromY: Float, toY: Float): Animator =
    ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, fromY, toY)

/**
 * Moves the view up by its height from where it is now.
 */
fun View.shiftToTopAnimator(): Animator = yShiftAnimator(translationY, translationY - height)

/**
 * Moves the view down by its height from where it is now.
 */
fun View.shiftToBottomAnimator(): Animator = yShiftAnimator(translationY, translationY + height)

fun Animator.stopIfRunning() {
    if (isRunning) cancel()
}
