package com.fenriro.sdk.effects.ve.transitions.scrollleft

import android.util.Size
import com.fenriro.sdk.effects.ve.ProgressRenderer

/**
 * Slides the source in, moving left, over the duration.
 */
internal class ScrollLeftTransitionRenderer(size: Size, durationSec: Float) : ProgressRenderer(
    ProgressRenderer.slideShader(-1f, 0f, 1), size, durationSec
)
