package com.fenriro.sdk.cameraui.session

/**
 * The camera's part of a saved session; the segments themselves are rebuilt from the files.
 */
class CameraSession
