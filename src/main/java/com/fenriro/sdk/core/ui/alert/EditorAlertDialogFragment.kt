/*
 * Shows a modal alert dialog whose content and behaviour come from a parcelable parameter set.
 * Builder gathers the title, description, button texts, cancel flags and width percent into Params
 * and stores them in the fragment's arguments through newInstance. The fragment then reads them
 * lazily in onCreateDialog, onViewCreated and onStart. Click and back callbacks live in plain
 * properties rather than in the arguments. An instance recreated from its arguments alone
 * therefore starts with the empty default callbacks.
 */
package com.fenriro.sdk.core.ui.alert

import android.app.Dialog
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.fenriro.sdk.core.ui.R

class EditorAlertDialogFragment : DialogFragment() {

    /**
     * Parsed on first access from the arguments bundle. It throws if the fragment was created
     * without a Params entry under EXTRA_ALERT_PARAMS, so instances should come from Builder.build
     * rather than the bare constructor.
     */
    private val params by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<Params>(EXTRA_ALERT_PARAMS)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }
    /**
     * Each button callback runs after dismiss() has been called. Builder fills doOnPositive and
     * doOnNegative, but nothing here assigns doOnBack, so callers must set it directly on the
     * instance.
     */
    var doOnPositive: () -> Unit = {}
    var doOnNegative: () -> Unit = {}
    var doOnBack: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Dialog that forwards back presses to doOnBack
        val dialog = object : Dialog(requireActivity(), theme) {
            // Dialog.onBackPressed cancels only when the dialog is cancelable, but doOnBack runs
            // on every back press. With isCancelable false, the dialog stays open and the callback
            // still fires.
            override fun onBackPressed() {
                super.onBackPressed()
                doOnBack()
            }
        }.apply {
            setCancelable(params.isCancelable)
            setCanceledOnTouchOutside(params.isCanceledOnTouchOutside)
            // requestFeature has to run before any content view is attached to the window, which
            // is why the window is configured here at creation time.
            window?.setupAlertDialogWindow()
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Re-applied on each start. The width comes from the screen percentage, and the height
        // wraps the content.
        setWidthPercent(percentage = params.screenWidthPercent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_alert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        with(params.titleData) {
            requireView().findViewById<TextView>(R.id.alertTitleText).run {
                text = title
            }
            // Zero marks "no icon". Any other id is drawn above the title text as the top compound
            // drawable.
            if (iconResId != NO_RESOURCE) {
                requireView().findViewById<TextView>(R.id.alertTitleText).run {
                    setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        ContextCompat.getDrawable(requireContext(), iconResId),
                        null,
                        null
                    )
                }
            }
        }
        // An empty description collapses its view entirely, so no blank space is left under the
        // title.
        requireView().findViewById<TextView>(R.id.alertDescriptionText).visibility =
            if (params.description.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.alertDescriptionText).run {
            text = params.description
        }
        requireView().findViewById<TextView>(R.id.alertPositiveButton).applyTo(
            buttonText = params.positiveButtonText,
            listener = doOnPositive,
        )
        // The negative button appears only when its text is non-null. An empty string still shows
        // an empty button, while null hides it.
        params.negativeButtonText
            ?.also { buttonText ->
                requireView().findViewById<TextView>(R.id.alertNegativeButton).applyTo(
                    buttonText = buttonText,
                    listener = doOnNegative,
                )
            }
            ?: run {
                requireView().findViewById<TextView>(R.id.alertNegativeButton).visibility = View.GONE
            }
    }

    private fun Window.setupAlertDialogWindow() {
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        requestFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * Binds text and a click handler. The dialog is dismissed first and the listener runs
     * afterwards.
     */
    private fun TextView.applyTo(
        buttonText: String,
        listener: () -> Unit = {},
    ) {
        text = buttonText
        setOnClickListener {
            dismiss()
            listener()
        }
    }

    private fun setWidthPercent(percentage: Int) {
        // Uses the system display width, not the activity's own bounds. For example, 85% of 1079
        // px is 917.15, which truncates to 917 px.
        val totalWidth = Resources.getSystem().displayMetrics.widthPixels
        val percentWidth = (percentage.toFloat() / 100) * totalWidth
        dialog?.window?.setLayout(percentWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The field order in writeToParcel and createFromParcel must match exactly, because the parcel
     * is read back positionally. titleData is written inline between the width and the description
     * strings.
     */
    private data class Params(
        val isCancelable: Boolean,
        val isCanceledOnTouchOutside: Boolean,
        val screenWidthPercent: Int,
        val titleData: AlertDialogTitleData,
        val description: String,
        val positiveButtonText: String,
        val negativeButtonText: String?,
    ) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (isCancelable) 1 else 0)
            dest.writeInt(if (isCanceledOnTouchOutside) 1 else 0)
            dest.writeInt(screenWidthPercent)
            titleData.writeToParcel(dest, flags)
            dest.writeString(description)
            dest.writeString(positiveButtonText)
            dest.writeString(negativeButtonText)
        }

        companion object CREATOR : Parcelable.Creator<Params> {
            override fun createFromParcel(parcel: Parcel): Params {
                return Params(
                    isCancelable = parcel.readInt() != 0,
                    isCanceledOnTouchOutside = parcel.readInt() != 0,
                    screenWidthPercent = parcel.readInt(),
                    titleData = AlertDialogTitleData.CREATOR.createFromParcel(parcel),
                    description = parcel.readString()!!,
                    positiveButtonText = parcel.readString()!!,
                    negativeButtonText = parcel.readString(),
                )
            }

            override fun newArray(size: Int): Array<Params?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Builder {
        private var screenWidthPercent: Int = DEFAULT_SCREEN_WIDTH_PERCENT
        private var title: AlertDialogTitleData? = null
        private var description: String = ""
        private var positiveButtonText: String = ""
        private var negativeButtonText: String? = null
        private var isCancelable: Boolean = false
        private var isCanceledOnTouchOutside: Boolean = true
        private var negativeListener: () -> Unit = {}
        private var positiveListener: () -> Unit = {}

        /**
         * Clamped to the range 50–100, so 30 becomes 50 and 120 becomes 100. The bounds are Long
         * constants converted to Int for coerceIn.
         */
        fun setScreenWidthPercent(value: Int) = apply {
            screenWidthPercent = value.coerceIn(
                LOWEST_SCREEN_WIDTH_PERCENT.toInt(),
                HIGHEST_SCREEN_WIDTH_PERCENT.toInt()
            )
        }

        fun setTitleData(titleData: AlertDialogTitleData) = apply { title = titleData }
        fun setDescription(description: String) = apply { this.description = description }
        /**
         * Passing null here hides the negative button.
         */
        fun setNegativeButtonText(buttonText: String?, listener: () -> Unit = {}) = apply {
            negativeButtonText = buttonText
            negativeListener = listener
        }

        fun setPositiveButtonText(buttonText: String, listener: () -> Unit = {}) = apply {
            positiveButtonText = buttonText
            positiveListener = listener
        }

        fun setCancelable(cancelable: Boolean) = apply { isCancelable = cancelable }
        fun setCanceledOnTouchOutside(cancelable: Boolean) =
            apply { isCanceledOnTouchOutside = cancelable }

        /**
         * Throws if setTitleData was never called. The listeners are copied onto the new instance
         * after creation because they cannot travel in the arguments bundle.
         */
        fun build() = newInstance(
            Params(
                isCancelable = isCancelable,
                isCanceledOnTouchOutside = isCanceledOnTouchOutside,
                screenWidthPercent = screenWidthPercent,
                titleData = title ?: throw IllegalStateException("Title data must be set"),
                description = description,
                positiveButtonText = positiveButtonText,
                negativeButtonText = negativeButtonText,
            )
        ).apply {
            doOnNegative = negativeListener
            doOnPositive = positiveListener
        }
    }

    companion object {
        const val TAG = "EditorAlertDialogFragment"
        private const val EXTRA_ALERT_PARAMS = "EXTRA_ALERT_PARAMS"
        private const val DEFAULT_SCREEN_WIDTH_PERCENT = 85
        private const val LOWEST_SCREEN_WIDTH_PERCENT = 50L
        private const val HIGHEST_SCREEN_WIDTH_PERCENT = 100L
        private const val NO_RESOURCE = 0

        /**
         * Wraps Params in the arguments bundle, which is the only source the lazy params property
         * reads from.
         */
        private fun newInstance(args: Params) = EditorAlertDialogFragment().apply {
            arguments = bundleOf(EXTRA_ALERT_PARAMS to args)
        }
    }
}
