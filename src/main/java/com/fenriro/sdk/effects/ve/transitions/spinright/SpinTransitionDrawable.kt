/*
 * Spin transition drawable that hands all rendering to a SpinRenderer.
 */
package com.fenriro.sdk.effects.ve.transitions.spinright

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable

internal class SpinTransitionDrawable(duration: Float) : BaseTransitionEffectDrawable(duration) {
    /**
     * Builds the renderer for the given draw size, passing on the inherited durationSec.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return SpinRenderer(drawSize, durationSec)
    }
}
