package com.fenriro.sdk.cameraui.data

import android.view.View
import androidx.fragment.app.Fragment
import com.fenriro.sdk.cameraui.ui.HandsFreeDialog

/**
 * The timer button opens the hands-free dialog through the screen that hosts it; with no
 * countdowns the button does nothing.
 */
class CameraTimerActionProvider(
    private val timerStateProvider: CameraTimerStateProvider
) {
    fun handleAction(fragment: Fragment, state: TimerEntry?, view: View) {
        if (!timerStateProvider.supportsTimer) return
        (fragment as? OnTimerButtonActionHandler)
            ?.handleOpenTimerEditor(HandsFreeDialog.newInstance(), HandsFreeDialog.TAG)
    }
}
