package com.fenriro.sdk.cameraui.data

import com.fenriro.android.sdk.camera.Facing

/**
 * The facing the camera opens with: the last one used when the config saves it, otherwise the
 * config's first facing.
 */
class CameraFacingManager(
    private val cameraPreference: CameraPreference,
    private val cameraConfig: CameraConfig
) {
    var lastFacing: Facing
        get() = cameraPreference.facing.takeIf { cameraConfig.isSaveLastCameraFacing }
            ?: if (cameraConfig.isStartFrontFacingFirst) Facing.FRONT else Facing.BACK
        set(value) {
            if (cameraConfig.isSaveLastCameraFacing) cameraPreference.facing = value
        }
}
