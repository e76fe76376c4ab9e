/*
 * A single shared callback that does nothing when invoked.
 */
package com.fenriro.sdk.veui.ui.editor

internal object ShowDialogNoOp : () -> Unit {
    override fun invoke() {
    }
}
