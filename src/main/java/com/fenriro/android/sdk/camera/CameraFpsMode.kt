package com.fenriro.android.sdk.camera

/**
 * The AE target fps range of the preview: FIXED is 30..30, ADAPTIVE the camera's range with the
 * highest upper bound.
 */
enum class CameraFpsMode {
    FIXED,
    ADAPTIVE;

    companion object {
        @JvmStatic
        val default = FIXED
    }
}
