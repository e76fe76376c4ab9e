package com.fenriro.sdk.effects.ve.transitions.fade

import android.util.Size
import com.fenriro.sdk.effects.ve.ProgressRenderer

/**
 * Fades the source in from black over the duration.
 */
internal class FadeTransitionRenderer(size: Size, durationSec: Float) : ProgressRenderer(
    "void main() { gl_FragColor = texture2D(iChannel0, uv) * progress; }", size, durationSec
)
