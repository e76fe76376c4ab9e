/*
 * provideView must be called before either animate method, since until then both do nothing. The
 * cached view keeps the Context of the first call for all later ones.
 */
package com.fenriro.sdk.ve.flow.provider

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.fenriro.sdk.cameraui.data.CameraExposureAnimationProvider

/**
 * A ring shown where the user tapped to set the exposure: it shrinks into place on start and is
 * hidden on cancel. The view is built once and reused.
 */
class SimpleExposureAnimationProvider : CameraExposureAnimationProvider {

    private var view: View? = null

    /**
     * Example: density 2.0 gives a 144 px ring with a 4 px stroke.
     */
    override fun provideView(context: Context): View = view ?: View(context).apply {
        val sizePx = (SIZE_DP * context.resources.displayMetrics.density).toInt()
        minimumWidth = sizePx
        minimumHeight = sizePx
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke((2 * context.resources.displayMetrics.density).toInt(), COLOR)
        }
        visibility = View.INVISIBLE
        view = this
    }

    override fun animateStartExposure() {
        view?.run {
            // Cancelling first lets a new tap restart from START_SCALE even while the previous
            // animation is still running.
            animate().cancel()
            visibility = View.VISIBLE
            alpha = 1f
            // The ring shrinks from 1.5 times its size to its normal size over 300 ms.
            scaleX = START_SCALE
            scaleY = START_SCALE
            animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MS).start()
        }
    }

    override fun animateCancelExposure() {
        view?.run {
            // Hiding leaves scale and alpha as they are; the next start sets them again.
            animate().cancel()
            visibility = View.INVISIBLE
        }
    }

    private companion object {
        const val SIZE_DP = 72
        const val START_SCALE = 1.5f
        const val DURATION_MS = 300L
        const val COLOR = 0xFFFFD54F.toInt()
    }
}
