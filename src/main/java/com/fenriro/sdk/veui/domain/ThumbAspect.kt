/*
 * A thumbnail aspect either follows the video or is fixed to a given ratio.
 */
package com.fenriro.sdk.veui.domain

import com.fenriro.sdk.core.AspectRatio

sealed class ThumbAspect {
    object ByVideo : ThumbAspect()
    data class Fixed(val aspectRatio: AspectRatio) : ThumbAspect()
}
