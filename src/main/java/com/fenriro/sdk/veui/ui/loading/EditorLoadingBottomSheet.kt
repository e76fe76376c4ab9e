/*
 * Shows a bottom sheet that cannot be dismissed by the user and reports loading progress for the
 * LoadingType stored in its arguments. The title and description come from that LoadingType, and
 * the views are filled in by initViews once the dialog's show listener fires. Progress published
 * while the fragment has no view is buffered and replayed in order by initViews. Back presses and
 * the cancel button both call doOnCancel, which the caller assigns. For EXPORT_DRAFT, back presses
 * are ignored, the cancel button is hidden and the progress bar is indeterminate.
 */
package com.fenriro.sdk.veui.ui.loading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.os.bundleOf
import com.fenriro.sdk.core.ui.ext.getFloatFromAttr
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.LoadingType
import com.fenriro.sdk.veui.ext.setAnimatedProgress
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import android.widget.TextView
import kotlin.LazyThreadSafetyMode

/**
 * Non-cancelable bottom sheet that shows loading progress for the given [LoadingType].
 */
internal class EditorLoadingBottomSheet : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "EditorLoadingScreen"

        private const val PARAM_LOADING_TYPE_KEY = "PARAM_LOADING_TYPE_KEY"

        /**
         * Use this factory: loadingType reads its value with requireArguments, so an instance
         * built without these arguments throws on first access.
         */
        fun newInstance(loadingType: LoadingType) =
            EditorLoadingBottomSheet().apply {
                arguments = bundleOf(PARAM_LOADING_TYPE_KEY to loadingType)
            }
    }

    /**
     * Defaults to a no-op, so cancel actions do nothing until the host assigns a callback.
     */
    var doOnCancel: () -> Unit = {}

    /**
     * Resolved on first use without locking, so it must only be read from the main thread, where
     * all the callers here run.
     */
    private val loadingType: LoadingType by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getSerializable(PARAM_LOADING_TYPE_KEY) as LoadingType
    }

    /**
     * Only filled while view is null, then replayed by initViews; for example, 10 then 40
     * published early animate the bar to 10 and then end at 40.
     */
    private val notHandledProgress = mutableListOf<Int>()

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = object : BottomSheetDialog(requireContext(), theme) {
            // Does not call super, so back never dismisses the dialog; it only asks the host to
            // cancel.
            override fun onBackPressed() {
                if (loadingType != LoadingType.EXPORT_DRAFT) {
                    doOnCancel()
                }
            }
        }
        // Dimming comes from the theme attribute and falls back to 0f, meaning no dimming, when
        // the attribute is absent.
        val shadowDegree = requireContext().getFloatFromAttr(R.attr.loadingScreenShadowDegree, 0f)
        dialog.window?.setDimAmount(shadowDegree)
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false
        // The sheet is measured by the time it is shown, so setting peekHeight to its full height
        // makes the collapsed state show all of the content.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).apply {
                    peekHeight = bottomSheet.measuredHeight
                }
            }
            // Runs here rather than in onCreateView so that view is attached and non-null when the
            // lookups in initViews run.
            initViews()
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }

    /**
     * Progress may be published before the views are ready,
     * so such progress is kept and applied once the views are initialized.
     */
    fun publishProgress(progress: Int) {
        // If the view exists, the seek bar is updated directly; only a null view or a missing bar
        // sends the value to the buffer.
        view?.findViewById<AppCompatSeekBar>(R.id.loadingScreenProgressView)?.apply {
            setAnimatedProgress(progress, true)
        } ?: notHandledProgress.add(progress)
    }

    private fun initViews() {

        view?.findViewById<TextView>(R.id.loadingScreenTitleView)?.apply {
            text = getString(loadingType.titleResId)
        }

        view?.findViewById<TextView>(R.id.loadingScreenDescriptionView)?.apply {
            text = getString(loadingType.descriptionResId)
        }

        // cancelButton is null when the view or button is missing, and the code inside let still
        // runs in that case.
        view?.findViewById<TextView>(R.id.loadingScreenCancelButton)?.apply {
            setOneFirePerIntervalClickListener {
                doOnCancel()
            }
        }.let { cancelButton ->

            notHandledProgress.forEach { progress ->
                view?.findViewById<AppCompatSeekBar>(R.id.loadingScreenProgressView)
                    ?.setAnimatedProgress(progress, true)
            }

            // Markers that this is export loading screen
            if (loadingType == LoadingType.EXPORT_DRAFT) {
                // Export progress is not reported step by step here, so the bar only shows
                // activity and cancelling is not offered.
                cancelButton?.visibility = View.GONE
                view?.findViewById<AppCompatSeekBar>(R.id.loadingScreenProgressView)
                    ?.isIndeterminate = true
            }
        }

    }
}
