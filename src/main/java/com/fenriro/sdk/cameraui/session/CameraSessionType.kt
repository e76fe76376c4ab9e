package com.fenriro.sdk.cameraui.session

/**
 * Whether the camera screen starts afresh or from a restored session.
 */
enum class CameraSessionType {
    NEW_SESSION,
    RESTORED_SESSION
}
