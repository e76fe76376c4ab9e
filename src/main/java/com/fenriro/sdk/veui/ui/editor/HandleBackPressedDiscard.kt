/*
 * Back-press callback that calls closeDraft with false; it is the counterpart of
 * HandleBackPressedSave.
 */
package com.fenriro.sdk.veui.ui.editor

internal class HandleBackPressedDiscard(
    private val closeDraft: (Boolean) -> Unit
) : () -> Unit {

    override fun invoke() {
        closeDraft(false)
    }
}
