package com.fenriro.sdk.core

import android.content.Context

/**
 * The resolutions that the editor, trimmer, camera preview and slideshow work at: the largest
 * one that the screen's short side holds, at most FHD.
 */
class MediaResolutionProvider(private val context: Context) {

    private val screenResolution: VideoResolution.Exact by lazy {
        val metrics = context.resources.displayMetrics
        val shortSide = minOf(metrics.widthPixels, metrics.heightPixels)
        VideoResolution.Exact.values()
            .filter { it.size <= shortSide && it <= VideoResolution.Exact.FHD }
            .maxOrNull() ?: VideoResolution.Exact.VGA240
    }

    fun provideOptimalEditorVideoSize(): VideoResolution.Exact = screenResolution

    fun provideOptimalTrimmerVideoSize(): VideoResolution.Exact = screenResolution

    fun provideOptimalCameraPreviewSize(): VideoResolution.Exact = screenResolution

    fun provideOptimalSlideShowVideoSize(): VideoResolution.Exact = screenResolution
}
