package com.fenriro.sdk.ve.flow.provider

import com.fenriro.sdk.cameraui.data.CameraTimerStateProvider
import com.fenriro.sdk.cameraui.data.TimerEntry

/**
 * Provide empty timers (the feature is "disabled").
 */
class DefaultTimerStateProvider : CameraTimerStateProvider {
    /**
     * An empty list means no timer entries exist.
     */
    override val timerStates: List<TimerEntry> = emptyList()
}
