package com.fenriro.sdk.veui.ui.editor

/**
 * Observes and handles waiting state changes from ViewModel
 */
internal suspend fun observeWaitingState(viewModel: EditorViewModel,fragment: EditorFragment) {
    // Suspends until the flow completes or the calling coroutine is cancelled.
    viewModel.waitingState.collect(WaitingStateCollector(fragment))
}
