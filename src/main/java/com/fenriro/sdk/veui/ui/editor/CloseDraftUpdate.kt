/*
 * Saves the current draft first, then runs the supplied reset callback.
 */
package com.fenriro.sdk.veui.ui.editor

internal class CloseDraftUpdate(
    private val viewModel: EditorViewModel,
    private val reset: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.updateCurrentDraft()
        reset.invoke()
    }

}
