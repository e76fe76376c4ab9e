/*
 * Shows an invalid-input message as a top toast and then marks the fragment's interaction view as
 * invalid.
 */
package com.fenriro.sdk.veui.ui.interaction

import android.widget.TextView
import com.fenriro.sdk.core.ui.ext.showTopToast
import com.fenriro.sdk.veui.R

internal class InvalidMessageHandler(
    private val fragment: InteractionOnVideoFragment
) : (String) -> Unit {

    override fun invoke(message: String) {
        // Without a context the toast is skipped, yet the invalid state below is still shown.
        fragment.context?.showTopToast(
            message,
            fragment.requireView().findViewById<TextView>(R.id.editorInteractionDoneBtn).height
        )
        fragment.showInteractionViewInvalid()
    }

}
