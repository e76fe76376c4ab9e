/*
 * Keeps one shared zoom level across calls, adds half of each nonzero delta to it, clamps it to
 * the camera manager's zoom range and reports it; reset returns it to zero.
 */
package com.fenriro.sdk.cameraui.data

import com.fenriro.android.sdk.camera.FenriroCameraSdkManager
import kotlin.math.max
import kotlin.math.min

object CameraZoomHandler {

    private const val ZOOM_MULTIPLY_FACTOR = 0.5f
    @Volatile
    private var recentZoom: Float = 0f

    fun calculateZoom(diff: Float, onChanged: (Int) -> Unit) {
        if (diff != 0f) {
            // Only half of each delta counts, so a diff of 4 raises the zoom by 2.
            recentZoom += diff * ZOOM_MULTIPLY_FACTOR
            recentZoom = min(FenriroCameraSdkManager.MAX_CAMERA_ZOOM, max(recentZoom, FenriroCameraSdkManager.MIN_CAMERA_ZOOM))
            // The fraction is dropped, so 2.7 reports 2.
            onChanged(recentZoom.toInt())
        }
    }

    fun reset() {
        recentZoom = 0f
    }
}
