package com.fenriro.android.sdk.camera

/**
 * Whether a recording takes the microphone, and with the echo canceler (when something plays
 * beside the camera).
 */
data class CaptureMicParams(
    val shouldCaptureMic: Boolean,
    val enableEchoCanceler: Boolean
) {
    companion object {
        @JvmField
        val NO_CAPTURE = CaptureMicParams(shouldCaptureMic = false, enableEchoCanceler = false)

        @JvmField
        val CAPTURE = CaptureMicParams(shouldCaptureMic = true, enableEchoCanceler = false)

        @JvmField
        val CAPTURE_WITH_ECHO_CANCELER = CaptureMicParams(shouldCaptureMic = true, enableEchoCanceler = true)
    }
}
