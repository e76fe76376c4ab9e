/*
 * Supplies and drives the camera timer countdown view. provideView creates one
 * TimerCounterAnimationView and caches it; the view is themed from the cameraTimerAnimationStyle
 * attribute, sized as a centered square. animate, cancel and setCallback act only on that cached
 * view. They are no-ops until provideView has run.
 */
package com.fenriro.sdk.ve.flow.provider

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.fenriro.sdk.cameraui.data.CameraTimerAnimationProvider
import com.fenriro.sdk.cameraui.data.TimerEntry
import com.fenriro.sdk.core.ui.AnimatorCallback
import com.fenriro.sdk.core.ui.TimerCounterAnimationView
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.ve.flow.R

/**
 * [cancel] can be called multiple times.
 */
class DefaultCameraTimerAnimationProvider : CameraTimerAnimationProvider {

    /**
     * Set once by buildView and reused afterwards; isInProgress reads its animating flag.
     */
    private var animationView: TimerCounterAnimationView? = null

    override val isInProgress: Boolean
        get() = animationView?.isAnimating == true

    override fun provideView(context: Context): TimerCounterAnimationView {
        // After the first call the cached view is returned even if a different context is passed.
        return animationView ?: buildView(context)
    }

    private fun buildView(context: Context): TimerCounterAnimationView {
        val themeWrapper = ContextThemeWrapper(
            context,
            context.getResIdFromAttr(R.attr.cameraTimerAnimationStyle)
        )
        return TimerCounterAnimationView(
            themeWrapper
        ).apply {
            // Side length comes from the original context's resources, not the theme wrapper, and
            // is used for both width and height.
            val sizePx = context.resources.getDimensionPixelSize(
                R.dimen.camera_timer_animation_size
            )
            layoutParams = FrameLayout.LayoutParams(
                sizePx,
                sizePx
            ).apply {
                gravity = Gravity.CENTER
            }
            animationView = this
        }
    }

    override fun animate(state: TimerEntry) {
        // Throws IllegalArgumentException above 10_000 ms: a 10_000 ms entry plays, a 10_001 ms
        // entry fails before touching the view.
        require(state.durationMs <= MAX_TIMER_DURATION_MS) {
            "timer duration > 10 sec"
        }

        animationView?.playAnimation(state.durationMs, true)
    }

    override fun cancel() {
        // The isInProgress guard makes repeated calls skip cancelAnimation when nothing is
        // running.
        if (isInProgress) {
            animationView?.cancelAnimation()
        }
    }

    /**
     * Does nothing; the animation view is not touched on pause.
     */
    override fun pause() = Unit

    override fun setCallback(listener: AnimatorCallback?) {
        animationView?.setAnimatorListener(listener)
    }

    companion object {
        private const val MAX_TIMER_DURATION_MS = 10_000L
    }
}
