/*
 * Shows a popup with edit and delete buttons just below an anchor view and returns the
 * PopupWindow, so the caller can dismiss it later. Each button closes the popup before it runs its
 * callback, and a touch outside the popup also closes it.
 */
package com.fenriro.sdk.veui.ui.drafts

import android.content.res.Resources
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

internal class DraftOptionsDialogProvider : PopUpDialogProvider {

    override fun show(
        parent: View,
        anchor: View,
        doOnFirstAction: () -> Unit,
        doOnSecondAction: () -> Unit
    ): PopupWindow {
        val popup = PopupWindow(anchor.context).apply {
            // A ColorDrawable with color 0 is fully transparent, so only the inflated layout is
            // visible.
            setBackgroundDrawable(ColorDrawable(0))
            contentView = LayoutInflater.from(anchor.context).inflate(R.layout.layout_drafts_popup, null) as ConstraintLayout
            isOutsideTouchable = true
        }
        popup.contentView.findViewById<TextView>(R.id.draftOptionsEditButton).setOneFirePerIntervalClickListener {
            popup.dismiss()
            doOnFirstAction()
        }
        popup.contentView.findViewById<TextView>(R.id.draftOptionsDeleteButton).setOneFirePerIntervalClickListener {
            popup.dismiss()
            doOnSecondAction()
        }
        // Width is a share of the whole device screen, not of the parent view; on a 1080 px
        // screen, 1080 * (50 / 100) gives 540 px.
        popup.width = (Resources.getSystem().displayMetrics.widthPixels * (DEFAULT_SCREEN_WIDTH_PERCENT / 100)).toInt()
        // The anchor's top-left screen position, moved down by its height, gives its bottom-left
        // corner; an anchor at (40, 300) that is 48 px tall puts the popup at (40, 348).
        val point = IntArray(2).apply { anchor.getLocationOnScreen(this) }.let { Point(it[0], it[1] + anchor.height) }
        popup.showAtLocation(
            parent,
            Gravity.NO_GRAVITY,
            point.x,
            point.y
        )
        return popup
    }

    companion object {
        /**
         * This is a float so that dividing by 100 does not truncate to integer zero.
         */
        private const val DEFAULT_SCREEN_WIDTH_PERCENT = 50.0f
    }
}
