package com.fenriro.sdk.cameraui.ui

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.core.ui.Speed

/**
 * The recording speeds offered on the camera screen, with their labels.
 */
enum class CameraSpeed(val speed: Speed, val textRes: Int) {
    X05(Speed.X05, R.string.camera_speed_x05),
    X1(Speed.X1, R.string.camera_speed_x1),
    X2(Speed.X2, R.string.camera_speed_x2),
    X3(Speed.X3, R.string.camera_speed_x3);

    companion object {
        val DEFAULT = X1

        /** The entry for a speed, or [DEFAULT] for one that is not offered. */
        fun fromSpeed(speed: Speed): CameraSpeed = values().firstOrNull { it.speed == speed } ?: DEFAULT
    }
}
