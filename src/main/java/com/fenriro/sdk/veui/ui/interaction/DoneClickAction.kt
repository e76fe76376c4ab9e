/*
 * Forwards a done click to the fragment's internal done handler.
 */
package com.fenriro.sdk.veui.ui.interaction

internal class DoneClickAction(
    private val fragment: InteractionOnVideoFragment
) : () -> Unit {
    override fun invoke() {
        // Repeat clicks while the close flag is set are ignored, so the handler runs once per
        // close.
        if (fragment.animationCloseInProgress) {
            return
        }
        fragment.animationCloseInProgress = true
        fragment.onDoneClickInternal()
    }

}
