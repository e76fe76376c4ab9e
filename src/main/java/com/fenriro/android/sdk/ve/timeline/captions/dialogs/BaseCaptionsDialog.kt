/*
 * Shared base for the captions confirmation dialogs. It builds a dialog that cannot be cancelled
 * and has no title or window background, then widens its window each time the dialog starts.
 */
package com.fenriro.android.sdk.ve.timeline.captions.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.fenriro.sdk.core.ui.ext.setWidthPercent

internal abstract class BaseCaptionsDialog : DialogFragment() {

    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            it.setWidthPercent(80) // 80% dialog size
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps cannot close the dialog, so each subclass must dismiss it
        // from its own buttons. The title feature is requested here because Android requires
        // requestFeature to run before the window gets any content.
        return object : Dialog(requireActivity(), theme) {
        }.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.setupAlertDialogWindow()
        }
    }

    private fun Window.setupAlertDialogWindow() {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestFeature(Window.FEATURE_NO_TITLE)
    }
}
