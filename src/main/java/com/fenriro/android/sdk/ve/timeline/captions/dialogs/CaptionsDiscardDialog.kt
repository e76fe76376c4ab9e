/*
 * Confirmation dialog for discarding captions. It reuses the delete-all alert layout with its own
 * title and button texts. A Callback found on attach receives the positive choice, and the
 * negative button only closes the dialog.
 */
package com.fenriro.android.sdk.ve.timeline.captions.dialogs

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.databinding.DialogDeleteAllCaptionsBinding

internal class CaptionsDiscardDialog : BaseCaptionsDialog() {

    private var _binding: DialogDeleteAllCaptionsBinding? = null
    /**
     * Throws IllegalStateException if read before onCreateView or after onDestroyView, because
     * _binding is null at those times.
     */
    private val binding get() = checkNotNull(_binding)

    private var callback: Callback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is checked before the host context, so a fragment that shows this
        // dialog as a child takes priority over the activity. If neither implements Callback,
        // callback stays null after a Log.wtf entry.
        callback = when {
            parentFragment is Callback ->
                parentFragment as Callback
            getContext() is Callback ->
                getContext() as Callback
            getContext() == null ->
                null.also { Log.wtf(this::class.java.simpleName, "Fragment not attached to host") }
            else ->
                null.also { Log.wtf(this::class.java.simpleName, "Can not get ${Callback::class.java.simpleName} callback") }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DialogDeleteAllCaptionsBinding.inflate(inflater, container, false)
        binding.apply {
            alertTitleText.setText(R.string.captions_discard_captions)
            alertNegativeButton.setText(R.string.captions_keep)
            alertPositiveButton.setText(R.string.captions_discard)
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {
            alertNegativeButton.setOnClickListener { getDialog()?.dismiss() }
            alertPositiveButton.setOnClickListener {
                // The dialog is dismissed first, then onCaptionsDiscard is called. With a null
                // callback, the tap just closes the dialog.
                dialog?.dismiss()
                callback?.onCaptionsDiscard()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here keeps the fragment from holding on to the destroyed view
        // hierarchy.
        _binding = null
    }

    internal interface Callback {

        fun onCaptionsDiscard()
    }

    companion object {

        internal const val TAG: String = "CaptionsDiscardDialog"
    }
}
