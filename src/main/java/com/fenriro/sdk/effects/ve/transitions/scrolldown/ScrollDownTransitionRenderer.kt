package com.fenriro.sdk.effects.ve.transitions.scrolldown

import android.util.Size
import com.fenriro.sdk.effects.ve.ProgressRenderer

/**
 * Slides the source in, moving down, over the duration.
 */
internal class ScrollDownTransitionRenderer(size: Size, durationSec: Float) : ProgressRenderer(
    ProgressRenderer.slideShader(0f, -1f, 1), size, durationSec
)
