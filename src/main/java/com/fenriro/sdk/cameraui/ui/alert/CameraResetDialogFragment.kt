/*
 * Shows a dialog with a title, an optional icon above it, an optional description and start over,
 * reset and optional cancel buttons. The Builder packs the texts and flags into a Parcelable
 * Params stored in the fragment arguments, then assigns the click callbacks straight onto the new
 * instance. Params are read lazily from the arguments, so arguments must be set before any
 * lifecycle method touches them. Each button click dismisses the dialog and then runs its
 * callback, while back press runs doOnBack and then dismisses. The width is set in onStart as a
 * percentage of the full screen width.
 */
package com.fenriro.sdk.cameraui.ui.alert

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.core.ui.alert.AlertDialogTitleData
import kotlinx.parcelize.Parcelize
import kotlin.LazyThreadSafetyMode

class CameraResetDialogFragment : DialogFragment() {
    /**
     * Resolved on first access; if the arguments hold no Params under the key, this throws
     * IllegalArgumentException.
     */
    private val params: Params by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<Params>(EXTRA_ALERT_PARAMS)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * The callbacks default to no-ops; build assigns the first three, and doOnBack can only be set
     * by the caller on the instance.
     */
    var doOnStartOver: () -> Unit = { }
    var doOnReset: () -> Unit = { }
    var doOnCancel: () -> Unit = { }
    var doOnBack: () -> Unit = { }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        object : Dialog(requireActivity(), theme) {
            // Back press runs the back callback before closing the dialog
            override fun onBackPressed() {
                doOnBack()
                dismiss()
            }
        }.apply {
            // The Builder has no setter for isCancelable, so dialogs it builds always pass false
            // here.
            setCancelable(params.isCancelable)
            setCanceledOnTouchOutside(params.isCanceledOnTouchOutside)
            // requestFeature has to run before the dialog content is set, which is why the window
            // is prepared here in onCreateDialog.
            window?.setupAlertDialogWindow()
        }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, when the dialog window exists, so the size set by setWidthPercent
        // applies to the window being shown.
        setWidthPercent(params.screenWidthPercent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.camera_reset_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews() {
        requireView().findViewById<TextView>(R.id.alertTitleText).text =
            params.titleData.title
        // An icon id of 0 means no icon; any other id is drawn above the title text.
        params.titleData.iconResId
            .takeIf { it != NO_RESOURCE }
            ?.also {
                requireView().findViewById<TextView>(R.id.alertTitleText)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        ContextCompat.getDrawable(requireContext(), it),
                        null,
                        null
                    )
            }
        requireView().findViewById<TextView>(R.id.alertDescriptionText).apply {
            // An empty description hides the view entirely, so the layout takes no space for it.
            if (params.description.isNotEmpty()) visibility = View.VISIBLE
            else visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.alertDescriptionText).text =
            params.description
        requireView().findViewById<TextView>(R.id.alertStartOverButton)
            .applyTo(params.startOverButtonText, doOnStartOver)
        requireView().findViewById<TextView>(R.id.alertResetButton)
            .applyTo(params.resetButtonText, doOnReset)
        // A null cancel text hides the button, but an empty string still shows a blank button.
        if (params.cancelButtonText != null) {
            requireView().findViewById<TextView>(R.id.alertCancelButton)
                .applyTo(params.cancelButtonText, doOnCancel)
        } else {
            requireView().findViewById<TextView>(R.id.alertCancelButton).visibility = View.GONE
        }
    }

    private fun Window.setupAlertDialogWindow() {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        requestFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * The listener value is captured when initViews runs, so reassigning a doOn callback after the
     * view is created does not change what a click runs.
     */
    private fun TextView.applyTo(buttonText: String?, listener: () -> Unit = {}) {
        text = buttonText
        setOnClickListener {
            // Dismiss is requested before the listener runs, so a listener that shows another
            // dialog does so after this one starts closing.
            dismiss()
            listener()
        }
    }

    private fun setWidthPercent(percentage: Int) {
        // Uses the system display metrics, which give the full screen width rather than the
        // activity window width.
        val globalDisplayWidth = Resources.getSystem().displayMetrics.widthPixels
        val percent = percentage.toFloat() / 100
        // For example, on a 1080 px wide screen with 85 percent, 1080 × 0.85 gives 918 px; the
        // height wraps the content.
        val percentWidth = (globalDisplayWidth * percent).toInt()
        dialog?.window?.setLayout(percentWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Collects the dialog settings, and build requires title data before it returns a fragment.
     */
    class Builder {
        private var isCancelable: Boolean = false
        private var isCanceledOnTouchOutside: Boolean = true
        private var screenWidthPercent: Int = DEFAULT_SCREEN_WIDTH_PERCENT
        private var titleData: AlertDialogTitleData? = null
        private var description = ""
        private var startOverButtonText = ""
        private var resetButtonText = ""
        private var cancelButtonText: String? = null
        private var cancelListener: () -> Unit = {}
        private var startOverListener: () -> Unit = {}
        private var resetListener: () -> Unit = {}


        fun setTitleData(titleData: AlertDialogTitleData) = apply { this.titleData = titleData }
        fun setDescription(description: String) = apply { this.description = description }

        fun setCancelButtonText(buttonText: String?, listener: () -> Unit = {}) = apply {
            cancelButtonText = buttonText
            cancelListener = listener
        }

        fun setStartOverButtonText(buttonText: String, listener: () -> Unit = {}) = apply {
            startOverButtonText = buttonText
            startOverListener = listener
        }

        fun setResetButtonText(buttonText: String, listener: () -> Unit = {}) = apply {
            resetButtonText = buttonText
            resetListener = listener
        }

        fun setCanceledOnTouchOutside(cancelable: Boolean) =
            apply { isCanceledOnTouchOutside = cancelable }

        fun build(): CameraResetDialogFragment {
            // Start over and reset texts default to empty strings when their setters were never
            // called, and a missing title throws IllegalStateException.
            val parcelableData = Params(
                isCancelable = isCancelable,
                isCanceledOnTouchOutside = isCanceledOnTouchOutside,
                screenWidthPercent = screenWidthPercent,
                titleData = titleData ?: throw IllegalStateException("Title data must be set"),
                description = description,
                startOverButtonText = startOverButtonText,
                resetButtonText = resetButtonText,
                cancelButtonText = cancelButtonText,
            )
            return newInstance(parcelableData).apply {
                doOnCancel = cancelListener
                doOnStartOver = startOverListener
                doOnReset = resetListener
            }
        }
    }

    @Parcelize
    private data class Params(
        val isCancelable: Boolean,
        val isCanceledOnTouchOutside: Boolean,
        val screenWidthPercent: Int,
        val titleData: AlertDialogTitleData,
        val description: String,
        val startOverButtonText: String,
        val resetButtonText: String,
        val cancelButtonText: String?,
    ) : Parcelable

    companion object {
        private const val EXTRA_ALERT_PARAMS = "EXTRA_ALERT_PARAMS"

        /**
         * Private, so the Builder is the only way shown here to create a configured instance.
         */
        private fun newInstance(args: Params) = CameraResetDialogFragment()
            .apply {
                arguments = bundleOf(EXTRA_ALERT_PARAMS to args)
            }

        private const val DEFAULT_SCREEN_WIDTH_PERCENT = 85
        private const val NO_RESOURCE = 0

        const val TAG = "CameraResetDialogFragment"
    }
}
