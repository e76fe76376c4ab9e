package com.fenriro.sdk.core.ui

import android.animation.Animator
import android.animation.ValueAnimator

/**
 * Animator listener and update listener with empty defaults, so users override only what they need.
 */
interface AnimatorCallback : Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationUpdate(animation: ValueAnimator) {}
}
