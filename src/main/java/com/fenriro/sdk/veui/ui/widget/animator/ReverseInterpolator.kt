package com.fenriro.sdk.veui.ui.widget.animator

import android.view.animation.Interpolator

/**
 * Plays an animator backwards: 0 maps to the end value and 1 to the start value.
 */
class ReverseInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float = 1f - input
}
