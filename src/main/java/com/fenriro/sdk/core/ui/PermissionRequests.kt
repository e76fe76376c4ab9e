package com.fenriro.sdk.core.ui

/**
 * Asks the host to request the gallery (storage) permissions.
 */
interface GalleryPermissionRequestHandler {
    fun onGalleryPermissionsRequest()
}

/**
 * Told by the host whether the gallery permissions were granted.
 */
interface GalleryPermissionRequestConsumer {
    fun onGalleryPermissionsGranted(granted: Boolean)
}

/**
 * Asks the host to request the camera and microphone permissions.
 */
interface CameraPermissionRequestHandler {
    fun onCameraPermissionsRequest()
}

/**
 * Told by the host whether the camera permissions were granted.
 */
interface CameraPermissionRequestConsumer {
    fun onCameraPermissionsGranted(granted: Boolean)
}
