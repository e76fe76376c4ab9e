/*
 * Dialog offering three choices for captions: cancel, delete the selected caption, or delete all
 * of them. It inflates its own layout without setting any texts. Each delete choice is forwarded
 * to a Callback resolved in onAttach, and the dialog closes afterwards.
 */
package com.fenriro.android.sdk.ve.timeline.captions.dialogs

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenriro.android.sdk.ve.timeline.databinding.CaptionsDeleteDialogFragmentBinding

internal class CaptionsDeleteDialog : BaseCaptionsDialog() {

    private var _binding: CaptionsDeleteDialogFragmentBinding? = null
    /**
     * Non-null from onCreateView until onDestroyView clears it, and any access outside that span
     * fails with IllegalStateException.
     */
    private val binding get() = checkNotNull(_binding)

    private var callback: Callback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Uses the same lookup order as the other captions dialogs: parent fragment first, then
        // the host context. A missing implementation leaves callback null and is logged with
        // Log.wtf.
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
        _binding = CaptionsDeleteDialogFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {
            alertCancelButton.setOnClickListener { getDialog()?.dismiss() }
            alertDeleteAllButton.setOnClickListener {
                // Unlike the two-button dialogs, the callback is invoked before dismiss here, so
                // the handler runs while the dialog is still showing.
                callback?.deleteAllCaptions()
                getDialog()?.dismiss()
            }
            alertDeleteSelectedButton.setOnClickListener {
                callback?.deleteSelectedCaption()
                getDialog()?.dismiss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    internal interface Callback {

        fun deleteSelectedCaption()

        fun deleteAllCaptions()
    }

    companion object {

        internal const val TAG: String = "CaptionsDeleteDialog"
    }
}
