/*
 * Fade transition drawable that builds a new FadeTransitionRenderer for the given draw size and
 * the base class's duration on every call.
 */
package com.fenriro.sdk.effects.ve.transitions.fade

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable

class FadeTransitionDrawable(duration: Float) : BaseTransitionEffectDrawable(duration) {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return FadeTransitionRenderer(drawSize, durationSec)
    }
}
