/*
 * Function object that, only when show is true, sets every overlay action view VISIBLE.
 */
package com.fenriro.sdk.veui.ui.widget

import android.view.View

internal class EditorOverlayViewRevealActions(
    private val show: Boolean,
    private val overlay: EditorOverlayView
) : () -> Unit {
    override fun invoke() {
        if (show) {
            overlay.actionViews.forEach { it.visibility = View.VISIBLE }
        }
    }
}
