/*
 * Scroll-up transition drawable that builds a new ScrollUpTransitionRenderer for the given draw
 * size and the stored duration on every call.
 */
package com.fenriro.sdk.effects.ve.transitions.scrollup

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable

class ScrollUpTransitionDrawable(duration: Float) : BaseTransitionEffectDrawable(duration) {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return ScrollUpTransitionRenderer(drawSize, durationSec)
    }
}
