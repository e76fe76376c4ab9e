/*
 * Shows a notice that can't be dismissed with back or an outside tap; its start-over button is the
 * only way to close it. onCreateDialog blocks both cancel paths and styles the window,
 * onCreateView inflates the content, and onViewCreated wires the button. onStart resizes the
 * window each time the dialog starts.
 */
package com.fenriro.sdk.cameraui.ui.pip

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.setupAlertDialogWindow
import com.fenriro.sdk.core.ui.ext.setWidthPercent

internal class PipHeadphonesDialog : DialogFragment() {

    companion object {
        /**
         * Passed to setWidthPercent in onStart as the dialog's share of the window width.
         */
        private const val DEFAULT_SCREEN_WIDTH_PERCENT = 80
        const val TAG = "PipHeadphonesDialog"

        /**
         * Takes no arguments, so there is no state to put in a Bundle.
         */
        fun newInstance(): PipHeadphonesDialog = PipHeadphonesDialog()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog = super.onCreateDialog(savedInstanceState)
        isCancelable = false // Back press doesn't dismiss the dialog
        alertDialog.setCanceledOnTouchOutside(false) // Touches outside don't dismiss the dialog
        alertDialog.window?.setupAlertDialogWindow()
        return alertDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.camera_pip_headphones_dialog,
            container,
            false
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireView() returns the same view passed in here, so the lookup searches the inflated
        // dialog layout.
        val startOverButton = requireView().findViewById<TextView>(R.id.pipHeadphonesAlertStartOverButton)
        startOverButton.setOneFirePerIntervalClickListener {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, after the dialog window exists, so the width is applied again
        // each time the dialog becomes visible.
        dialog?.window?.setWidthPercent(
            DEFAULT_SCREEN_WIDTH_PERCENT
        )
    }

}
