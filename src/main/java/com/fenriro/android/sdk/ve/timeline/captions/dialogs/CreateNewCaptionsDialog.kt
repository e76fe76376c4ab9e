/*
 * Dialog asking whether to create new captions, with a subtitle warning that the previous ones
 * will be deleted. Texts are set on the inflated layout in onCreateView, and click handlers are
 * wired in onViewCreated. A confirmed choice goes to the Callback resolved when the fragment
 * attaches.
 */
package com.fenriro.android.sdk.ve.timeline.captions.dialogs

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.databinding.DialogCreateNewCaptionsBinding

internal class CreateNewCaptionsDialog : BaseCaptionsDialog() {

    private var _binding: DialogCreateNewCaptionsBinding? = null
    /**
     * Only usable while the view exists, and outside the span from onCreateView to onDestroyView
     * checkNotNull throws IllegalStateException.
     */
    private val binding get() = checkNotNull(_binding)

    private var callback: Callback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is preferred over the host context. If neither implements Callback,
        // the result is null and Log.wtf records which case applied.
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
        _binding = DialogCreateNewCaptionsBinding.inflate(inflater, container, false)
        binding.apply {
            alertTitleText.setText(R.string.editor_alert_create_new_captions)
            alertSubtitleText.setText(R.string.editor_alert_previous_will_be_deleted)
            alertPositiveButton.setText(R.string.editor_alert_create)
            alertNegativeButton.setText(R.string.editor_alert_import_failed_negative)
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {
            // Closes without notifying the callback, so this dialog leaves the existing captions
            // untouched.
            alertNegativeButton.setOnClickListener { getDialog()?.dismiss() }
            alertPositiveButton.setOnClickListener {
                // The dialog closes first, then the callback is asked to recreate the captions. A
                // null callback makes this a plain dismiss.
                dialog?.dismiss()
                callback?.onCaptionsRecreate()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    internal interface Callback {

        fun onCaptionsRecreate()
    }

    internal companion object {

        const val TAG = "CreateNewCaptionsDialog"
    }
}
