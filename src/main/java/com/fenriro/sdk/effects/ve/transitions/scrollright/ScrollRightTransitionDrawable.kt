/*
 * Scroll-right transition drawable that builds a new ScrollRightTransitionRenderer for the given
 * draw size and the stored duration on every call.
 */
package com.fenriro.sdk.effects.ve.transitions.scrollright

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable

class ScrollRightTransitionDrawable(duration: Float) : BaseTransitionEffectDrawable(duration) {
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return ScrollRightTransitionRenderer(drawSize, durationSec)
    }
}
