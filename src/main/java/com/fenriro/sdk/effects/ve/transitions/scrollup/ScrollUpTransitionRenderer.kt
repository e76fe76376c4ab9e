package com.fenriro.sdk.effects.ve.transitions.scrollup

import android.util.Size
import com.fenriro.sdk.effects.ve.ProgressRenderer

/**
 * Slides the source in, moving up, over the duration.
 */
internal class ScrollUpTransitionRenderer(size: Size, durationSec: Float) : ProgressRenderer(
    ProgressRenderer.slideShader(0f, 1f, 1), size, durationSec
)
