package com.fenriro.sdk.core.domain

import com.fenriro.sdk.core.AspectRatio

/**
 * Gives the aspect ratio that new media is made in.
 */
fun interface AspectRatioProvider {
    fun provide(): AspectRatio
}

/**
 * The vertical 9:16 of a phone screen.
 */
class DefaultAspectRatioProvider : AspectRatioProvider {
    override fun provide(): AspectRatio = AspectRatio(9.0 / 16.0)
}
