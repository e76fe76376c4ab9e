package com.fenriro.sdk.effects.ve.transitions.whipright

import android.util.Size
import com.fenriro.sdk.effects.ve.ProgressRenderer

/**
 * Whips the source in, moving right, blurred along the motion, over the duration.
 */
internal class WhipRightTransitionRenderer(size: Size, durationSec: Float) : ProgressRenderer(
    ProgressRenderer.slideShader(1f, 0f, 8), size, durationSec
)
