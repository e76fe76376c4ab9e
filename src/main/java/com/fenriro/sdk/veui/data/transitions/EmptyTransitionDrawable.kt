package com.fenriro.sdk.veui.data.transitions

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.ProgressRenderer
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable

/**
 * "No transition" between two clips: its renderer passes the source through unchanged.
 */
class EmptyTransitionDrawable : BaseTransitionEffectDrawable(0f) {
    override fun createEffectRenderer(effectSize: Size): EffectRenderer =
        ProgressRenderer("void main() { gl_FragColor = texture2D(iChannel0, uv); }", effectSize, durationSec)
}
