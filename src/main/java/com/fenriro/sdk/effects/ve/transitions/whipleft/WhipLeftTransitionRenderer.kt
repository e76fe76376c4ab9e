package com.fenriro.sdk.effects.ve.transitions.whipleft

import android.util.Size
import com.fenriro.sdk.effects.ve.ProgressRenderer

/**
 * Whips the source in, moving left, blurred along the motion, over the duration.
 */
internal class WhipLeftTransitionRenderer(size: Size, durationSec: Float) : ProgressRenderer(
    ProgressRenderer.slideShader(-1f, 0f, 8), size, durationSec
)
