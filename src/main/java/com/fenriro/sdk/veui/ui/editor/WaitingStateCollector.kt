package com.fenriro.sdk.veui.ui.editor

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each waiting state to the fragment
 */
internal class WaitingStateCollector(private val fragment: EditorFragment) : FlowCollector<EditorViewModel.WaitingState> {
    /**
     * Emissions are handled one at a time in the collecting coroutine.
     */
    override suspend fun emit(value: EditorViewModel.WaitingState) {
        fragment.handleWaitingState(value)
    }
}
