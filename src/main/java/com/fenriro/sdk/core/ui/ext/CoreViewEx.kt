/*
 * View helpers for visibility, margins, window insets, one-shot layout callbacks, throttled clicks
 * and fade animations. The two fade functions share one animator slot stored as a view tag, which
 * animateVisibilityAlpha fills, so each new fade cancels the one running before it. Inset handling
 * pairs doOnApplyWindowInsets, which delivers insets once, with addSystemWindowMargins, which
 * moves them into top margins through updateMargin.
 */
package com.fenriro.sdk.core.ui.ext

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.AccelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.ui.ClickInterval
import com.fenriro.sdk.core.ui.ClickIntervalProvider
import com.fenriro.sdk.core.ui.OneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.R

fun View.visibleOrGone(isVisible: Boolean) {
    this.visibility = if (isVisible) View.VISIBLE else View.GONE
}

fun View.visibleOrInvisible(isVisible: Boolean) {
    this.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
}

fun View.visible() {
    this.visibility = View.VISIBLE
}

fun View.gone() {
    this.visibility = View.GONE
}

/**
 * Also disables the view, and none of the other helpers here set isEnabled back.
 */
fun View.hide() {
    this.visibility = View.INVISIBLE
    this.isEnabled = false
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

fun View.doOnApplyWindowInsets(block: (WindowInsets) -> Unit) {
    // The listener removes itself after the first dispatch, so block runs once per call, on the
    // insets produced by requestApplyInsets.
    setOnApplyWindowInsetsListener { _, insets ->
        block(insets)
        this@doOnApplyWindowInsets.setOnApplyWindowInsetsListener(null)
        // Returning the insets unconsumed lets them continue to dispatch as usual.
        insets
    }
    requestApplyInsets()
}

fun Sequence<View>.addSystemWindowMargins(insets: WindowInsets) {
    forEach { it.addSystemWindowMargins(insets) }
}

/**
 * Each call adds the inset to the current top margin, so calling it twice adds it twice; for
 * example, a 16 px margin with a 24 px inset becomes 40 px.
 */
fun View.addSystemWindowMargins(insets: WindowInsets) {
    (layoutParams as? MarginLayoutParams).let { params ->
        updateMargin(top = (params?.topMargin ?: 0) + insets.systemWindowInsetTop)
    }
}

/**
 * Each default is the current margin, so a call with only top set leaves the other three sides
 * unchanged; views without MarginLayoutParams are left untouched.
 */
fun View.updateMargin(
    left: Int = (layoutParams as? MarginLayoutParams)?.leftMargin ?: 0,
    top: Int = (layoutParams as? MarginLayoutParams)?.topMargin ?: 0,
    right: Int = (layoutParams as? MarginLayoutParams)?.rightMargin ?: 0,
    bottom: Int = (layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0
) {
    if (layoutParams is MarginLayoutParams) {
        val params = layoutParams as MarginLayoutParams
        params.setMargins(left, top, right, bottom)
        // Reassigning layoutParams makes the view request a new layout with the changed margins.
        layoutParams = params
    }
}

fun View.setOneFirePerIntervalClickListener(
    interval: ClickInterval = ClickIntervalProvider.obtainInterval(),
    onClick: (View) -> Unit
) {
    val safeClickListener: (View) -> Unit = {
        onClick(it)
    }
    // The interval is read from ClickIntervalProvider at call time unless one is passed.
    setOnClickListener(OneFirePerIntervalClickListener(interval.milliseconds, safeClickListener))
}

fun View.measureView(callback: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself before calling back, so callback runs only once, on the
            // next global layout.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            callback()
        }
    })
}

/**
 * Sets view visibility GONE or VISIBLE with fade animation.
 * You don't need to memoize result, the [View] memoizes the previous animator itself
 * and before running the next cancels the previous one.
 */
fun View.setVisibleOrGoneWithAlpha(isVisible: Boolean): Animator {
    // Reads the animator that the previous fade call stored under this tag.
    val previousAnimator = getTag(R.id.tagCurrentAnimator) as? Animator
    // Cancelling also ends the old animator, so its end listener still runs. If an earlier
    // fade-out is cancelled here, the view is briefly set to GONE, and the new fade-in's start
    // listener sets it back to VISIBLE.
    previousAnimator?.cancel()
    val newAnimator = when {
        isVisible -> {
            animateVisibilityAlpha(
                view = this,
                fromAlpha = this.alpha,
                toAlpha = 1f
            ).apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                        // The view becomes VISIBLE at start so the fade-in is seen, even for a
                        // GONE view whose alpha is already 1.
                        this@setVisibleOrGoneWithAlpha.visibility = View.VISIBLE
                    }
                })
            }
        }
        else -> {
            animateVisibilityAlpha(
                view = this,
                fromAlpha = this.alpha,
                toAlpha = 0f
            ).apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // GONE is set only when the fade-out ends, so the view stays laid out
                        // while it fades.
                        this@setVisibleOrGoneWithAlpha.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
            }
        }
    }
    newAnimator.start()
    return newAnimator
}

/**
 * Sets view visibility INVISIBLE or VISIBLE with fade animation.
 * You don't need to memoize result, the [View] memoizes the previous animator itself
 * and before running the next cancels the previous one.
 */
fun View.setVisibleOrInvisibleWithAlpha(isVisible: Boolean): Animator {
    // Works like setVisibleOrGoneWithAlpha, but a fade-out ends in INVISIBLE, so the view keeps
    // its space in the layout.
    val previousAnimator = getTag(R.id.tagCurrentAnimator) as? Animator
    previousAnimator?.cancel()
    val newAnimator = when {
        isVisible -> {
            animateVisibilityAlpha(
                view = this,
                fromAlpha = this.alpha,
                toAlpha = 1f
            ).apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                        this@setVisibleOrInvisibleWithAlpha.visibility = View.VISIBLE
                    }
                })
            }
        }
        else -> {
            animateVisibilityAlpha(
                view = this,
                fromAlpha = this.alpha,
                toAlpha = 0f
            ).apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        this@setVisibleOrInvisibleWithAlpha.visibility = View.INVISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
            }
        }
    }
    newAnimator.start()
    return newAnimator
}

/**
 * One interpolator instance is reused by every fade animator.
 */
private val accelerateInterpolator = AccelerateInterpolator()

private fun animateVisibilityAlpha(view: View, fromAlpha: Float, toAlpha: Float): ValueAnimator =
    ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha).apply {
        // The tag is stored as soon as the animator is built, so the next fade call can find and
        // cancel it.
        view.setTag(R.id.tagCurrentAnimator, this)
        duration = 250
        interpolator = accelerateInterpolator
    }

fun List<View>.gone() = forEach { it.visibility = View.GONE }

fun RecyclerView.removeDecorations() {
    while (itemDecorationCount > 0) {
        // Index 0 is removed each time because the remaining decorations shift down, and the loop
        // stops when the count reaches zero.
        removeItemDecorationAt(0)
    }
}
