package com.fenriro.sdk.core.effects

import android.net.Uri

/**
 * An AR mask on the video: the effect player draws the effect at [effectUri].
 */
interface VisualMaskEffectDrawable : VisualEffectDrawable {
    val effectUri: Uri?
}
