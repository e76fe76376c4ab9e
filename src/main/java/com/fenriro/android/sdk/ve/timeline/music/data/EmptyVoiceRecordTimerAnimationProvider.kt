package com.fenriro.android.sdk.ve.timeline.music.data

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import com.fenriro.sdk.core.data.AnimationProvider
import com.fenriro.sdk.core.ui.AnimatorCallback

/**
 * The voice recording countdown with no countdown: an empty, hidden view and an animation of zero
 * length, so recording starts at once when the callback hears the end.
 */
class EmptyVoiceRecordTimerAnimationProvider : AnimationProvider {

    private var callback: AnimatorCallback? = null
    private var animator: ValueAnimator? = null

    override fun provideView(context: Context): View = View(context).apply { visibility = View.GONE }

    override fun setCallback(callback: AnimatorCallback) {
        this.callback = callback
    }

    override fun animate() {
        cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 0
            callback?.let {
                addListener(it)
                addUpdateListener(it)
            }
            start()
        }
    }

    override fun cancel() {
        animator?.cancel()
        animator = null
    }
}
