package com.fenriro.sdk.cameraui.data

import androidx.fragment.app.Fragment

/**
 * Implemented by the camera screen: takes a picked countdown and shows the timer editor.
 */
interface OnTimerButtonActionHandler {
    fun handleNewState(state: TimerEntry)

    fun handleOpenTimerEditor(fragment: Fragment, tag: String)
}
