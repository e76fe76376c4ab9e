/*
 * Function object that, only when show is false, sets every overlay action view INVISIBLE, keeping
 * their layout space.
 */
package com.fenriro.sdk.veui.ui.widget

import android.view.View

internal class EditorOverlayViewHideActions(
    private val show: Boolean,
    private val overlay: EditorOverlayView
) : () -> Unit {
    override fun invoke() {
        if (!show) {
            overlay.actionViews.forEach { it.visibility = View.INVISIBLE }
        }
    }
}
