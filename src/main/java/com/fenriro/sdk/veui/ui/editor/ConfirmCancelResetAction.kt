package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView

/**
 * Resets the overlay view once cancelling visual or time effects is confirmed
 */
internal class ConfirmCancelResetAction(private val fragment: EditorFragment): () -> Unit {
    override fun invoke() {
        // Requires the fragment's view to exist and contain the overlay view, otherwise this
        // throws.
        fragment.view!!.findViewById<EditorOverlayView>(R.id.editorOverlayView).reset()
    }
}
