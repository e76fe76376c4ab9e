package com.fenriro.sdk.veui.ui.editor

import kotlinx.coroutines.delay

/**
 * Switches to the effects loading state after a short delay.
 */
internal suspend fun EditorViewModel.showEffectsLoading() {
    // If the coroutine is cancelled within these 100 ms, the loading state is never shown.
    delay(100)
    _waitingState.value = EditorViewModel.WaitingState.EffectsLoading
}
