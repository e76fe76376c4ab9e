/*
 * Clears effect state and the previous draft, then sets the editor's waiting state to draft
 * closed.
 */
package com.fenriro.sdk.veui.ui.editor

internal class CloseDraftReset(
    private val viewModel: EditorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.effectsRepository.reset()
        viewModel.draftManager.resetPreviousDraft()
        viewModel._waitingState.value = EditorViewModel.WaitingState.DraftClosed
    }

}
