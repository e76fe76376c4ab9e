package com.fenriro.sdk.core

import android.util.Size

/**
 * Turns a resolution and an aspect ratio into the frame size that the SDK renders at.
 */
interface MediaSizeResolver {
    fun resolveSize(resolution: VideoResolution.Exact, aspectRatio: AspectRatio): Size

    fun resolveSize(resolution: Int, aspectRatio: AspectRatio): Size

    /** The resolution that the licence allows for [resolution]. */
    fun resolveResolution(resolution: VideoResolution.Exact): VideoResolution.Exact
}
