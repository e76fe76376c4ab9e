package com.fenriro.sdk.core.ext

import com.fenriro.sdk.core.VideoResolution

object VideoResolutionUtils {
    /** The bitrate in bps of the resolution whose short side is [size], -1 for another size. */
    @JvmStatic
    fun findBitrate(size: Int): Int =
        VideoResolution.Exact.values().firstOrNull { it.size == size }?.bitrateBps ?: -1
}
