package com.fenriro.sdk.effects.ve.transitions.scrollright

import android.util.Size
import com.fenriro.sdk.effects.ve.ProgressRenderer

/**
 * Slides the source in, moving right, over the duration.
 */
internal class ScrollRightTransitionRenderer(size: Size, durationSec: Float) : ProgressRenderer(
    ProgressRenderer.slideShader(1f, 0f, 1), size, durationSec
)
