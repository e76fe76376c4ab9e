package com.fenriro.sdk.cameraui.data

/**
 * Told when a countdown starts, ticks and ends.
 */
interface CameraTimerUpdateProvider {
    fun start()

    fun update()

    fun finish()
}
