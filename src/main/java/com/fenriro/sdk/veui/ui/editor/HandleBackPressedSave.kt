/*
 * Back-press callback that calls closeDraft with true; it is the counterpart of
 * HandleBackPressedDiscard.
 */
package com.fenriro.sdk.veui.ui.editor

internal class HandleBackPressedSave(
    private val closeDraft: (Boolean) -> Unit
) : () -> Unit {

    override fun invoke() {
        closeDraft(true)
    }
}
