/*
 * Shows a transparent popup with two buttons just below an anchor view. Each button runs its
 * callback and then dismisses the popup. The PopupWindow is returned so the caller can keep or
 * dismiss it, and its width is a fixed share of the device screen width.
 */
package com.fenriro.sdk.veui.ui.editor

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenriro.sdk.core.ui.PopUpDialogProvider
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.R

class EditorBackDialogProvider : PopUpDialogProvider {

    companion object {
        /**
         * A percentage of the screen width: a 1080 px wide screen gives 1080 * 0.65 = 702 px.
         */
        private const val DEFAULT_SCREEN_WIDTH_PERCENT = 65.0F
    }

    override fun show(parent: View, anchor: View, doOnFirstAction: () -> Unit, doOnSecondAction: () -> Unit): PopupWindow {
        val optionsDialog = PopupWindow(anchor.context).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            contentView = LayoutInflater.from(anchor.context)
                .inflate(R.layout.layout_editor_back_popup, null) as ConstraintLayout

            isOutsideTouchable = true

            contentView.findViewById<TextView>(R.id.editorDiscardChangesButton).setOneFirePerIntervalClickListener { _ ->
                doOnFirstAction()
                dismiss()
            }
            contentView.findViewById<TextView>(R.id.editorUpdateDraftButton).setOneFirePerIntervalClickListener { _ ->
                doOnSecondAction()
                dismiss()
            }

            // Uses system display metrics, so the width follows the whole physical screen, not the
            // parent view's size.
            width = (Resources.getSystem().displayMetrics.widthPixels * (DEFAULT_SCREEN_WIDTH_PERCENT / 100)).toInt()
        }


        val anchorOnScreenLocation = IntArray(2) { 0 }.also {
            anchor.getLocationOnScreen(it)
        }
        // The left edge lines up with the anchor's on-screen x. The y value is the anchor's bottom
        // plus the margin dimension: an anchor at y 200 with height 100 and margin 16 gives 316.
        val showPoint = Point(
            anchorOnScreenLocation[0],
            anchorOnScreenLocation[1] + anchor.height + anchor.context.resources.getDimensionPixelSize(R.dimen.editor_back_dialog_margin)
        )
        optionsDialog.showAtLocation(parent, Gravity.NO_GRAVITY, showPoint.x, showPoint.y)
        return optionsDialog
    }
}
