package com.fenriro.sdk.effects.ve.transitions.whipdown

import android.util.Size
import com.fenriro.sdk.effects.ve.ProgressRenderer

/**
 * Whips the source in, moving down, blurred along the motion, over the duration.
 */
internal class WhipDownTransitionRenderer(size: Size, durationSec: Float) : ProgressRenderer(
    ProgressRenderer.slideShader(0f, -1f, 8), size, durationSec
)
