/*
 * Shows a one-button alert. Its message, button title, button action, back action and
 * outside-touch setting come from public fields, so they must be set before the dialog is created.
 * onCreateDialog builds the window and onViewCreated fills the inflated layout from those fields.
 * The button runs its action and then dismisses; the back key only runs actionOnBack.
 */
package com.fenriro.sdk.core.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.fenriro.sdk.core.ui.ext.setupAlertDialogWindow

class InfoAlertDialogFragment : DialogFragment() {
    var message: String = ""
    var allowButtonAction: () -> Unit = {}
    var actionOnBack: () -> Unit = {}
    var allowButtonTitle: String = ""
    var canceledOnTouchOutside: Boolean = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = object : Dialog(requireActivity(), theme) {
            // This replaces the default back handling, so back neither cancels nor dismisses the
            // dialog unless actionOnBack does so.
            override fun onBackPressed() {
                actionOnBack.invoke()
            }
        }
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        dialog.window?.setupAlertDialogWindow()
        isCancelable = false
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_dialog_info_alert, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews() {
        requireView().findViewById<TextView>(R.id.alertDescriptionText).apply {
            text = message
        }

        requireView().findViewById<TextView>(R.id.allowButton).apply {
            text = allowButtonTitle

            setOnClickListener {
                allowButtonAction.invoke()
                dismiss()
            }
        }
    }

    companion object {
        const val TAG: String = "InfoAlertDialogFragment"
    }
}
