package com.fenriro.sdk.core.ui

import android.view.View
import android.widget.PopupWindow

/**
 * Shows a popup with two actions next to the anchor and returns it, so the caller can dismiss it.
 */
interface PopUpDialogProvider {
    fun show(
        parent: View,
        anchor: View,
        doOnFirstAction: () -> Unit,
        doOnSecondAction: () -> Unit
    ): PopupWindow
}
