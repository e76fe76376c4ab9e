package com.fenriro.sdk.cameraui.data

import kotlin.math.max
import kotlin.math.min

object CameraZoomHandler {

    private const val ZOOM_MULTIPLY_FACTOR = 0.5f
    @Volatile
    private var recentZoom: Float = 0f

    /**
     * Adds half of each diff, clamped to 0..1000; diff 10 from zero reports 5.
     */
    fun calculateZoom(diff: Float, onChanged: (Int) -> Unit) {
        if (diff != 0f) {
            recentZoom += diff * ZOOM_MULTIPLY_FACTOR
            recentZoom = min(1000f, max(recentZoom, 0f))
            onChanged(recentZoom.toInt())
        }
    }

    fun reset() {
        recentZoom = 0f
    }
}
