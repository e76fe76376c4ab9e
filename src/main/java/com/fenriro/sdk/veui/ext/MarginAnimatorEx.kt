package com.fenriro.sdk.veui.ext

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import com.fenriro.sdk.veui.R

/**
 * An animator (not started) that moves [view]'s bottom margin from [from] to [to] pixels; it is
 * kept under the view's current-animator tag until it ends, so that a later one can cancel it.
 */
internal fun bottomMarginAnimator(view: View, from: Int, to: Int): ValueAnimator =
    ValueAnimator.ofInt(from, to).apply {
        duration = BOTTOM_MARGIN_ANIMATION_DURATION_MS
        addUpdateListener { animation ->
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.bottomMargin = animation.animatedValue as Int
                view.layoutParams = params
            }
        }
        addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                if (view.getTag(R.id.tag_current_animator) === animation) {
                    view.setTag(R.id.tag_current_animator, null)
                }
            }
        })
        view.setTag(R.id.tag_current_animator, this)
    }

private const val BOTTOM_MARGIN_ANIMATION_DURATION_MS = 200L
