package com.fenriro.sdk.cameraui.data

import android.view.View

/**
 * The countdowns that the hands-free dialog offers. An empty list disables the timer.
 */
interface CameraTimerStateProvider {
    val timerStates: List<TimerEntry>

    val supportsTimer: Boolean
        get() = timerStates.isNotEmpty()

    fun getInitialState(view: View): TimerEntry? = timerStates.firstOrNull()
}
