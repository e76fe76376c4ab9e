package com.fenriro.sdk.core.domain

import com.fenriro.sdk.core.AspectRatio

/**
 * Gives the aspect ratio that new media is made in.
 */
fun interface AspectRatioProvider {
    fun provide(): AspectRatio
}
