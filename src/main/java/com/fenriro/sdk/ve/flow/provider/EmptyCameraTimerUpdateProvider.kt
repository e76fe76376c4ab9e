package com.fenriro.sdk.ve.flow.provider

import com.fenriro.sdk.cameraui.data.CameraTimerUpdateProvider

/** The default: nothing reacts to the countdown besides the timer animation. */
class EmptyCameraTimerUpdateProvider : CameraTimerUpdateProvider {
    override fun start() = Unit
    override fun update() = Unit
    override fun finish() = Unit
}
