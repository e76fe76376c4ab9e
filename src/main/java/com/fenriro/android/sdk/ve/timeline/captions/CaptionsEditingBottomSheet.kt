/*
 * Shows a bottom sheet that lists captions for text editing, backed by an
 * ObjectEffectEditorViewModel that Koin shares with the host. The sheet is held collapsed and
 * undraggable at a height of the display height minus a top margin. Tapping a row seeks playback
 * and selects that caption in the preview. Save and close both sync the preview and editing
 * positions first, and save also hands the adapter's edits to the view model. The editing caption
 * is cleared when the view is destroyed.
 */
package com.fenriro.android.sdk.ve.timeline.captions

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.updateLayoutParams
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.captions.adapters.CaptionsEditingAdapter
import com.fenriro.android.sdk.ve.timeline.databinding.CaptionsEditingBottomSheetBinding
import com.fenriro.android.sdk.ve.timeline.`object`.ObjectEffectEditorViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.LazyThreadSafetyMode.NONE
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class CaptionsEditingBottomSheet : BottomSheetDialogFragment() {

    private val viewModel: ObjectEffectEditorViewModel by sharedViewModel()
    /**
     * The adapter is built lazily without locking, so it is only safe on the thread that first
     * touches it. Selecting a row seeks before it selects the preview caption.
     */
    private val captionsEditingAdapter by lazy(NONE) {
        CaptionsEditingAdapter(
            selectItem = {
                viewModel.seekToEditingCaption(it.captionsData)
                viewModel.selectPreviewCaptions(it.captionsData)
            },
            playCaption = {
                viewModel.togglePlayEditableCaption()
            },
        )
    }

    private var _binding: CaptionsEditingBottomSheetBinding? = null
    /**
     * This is valid only between onCreateView and onDestroyView, and it throws outside that
     * window.
     */
    private val binding: CaptionsEditingBottomSheetBinding
        get() = _binding!!
    /**
     * This limits the jump to the current caption to the first list emission, so later list
     * updates keep the user's scroll position.
     */
    private var firstOpening: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = CaptionsEditingBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog?.let { sheetDialog ->
            val bottomSheet = sheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout
            BottomSheetBehavior.from(bottomSheet).apply {
                peekHeight = calculateEditingPeekHeight()
                state = BottomSheetBehavior.STATE_COLLAPSED
                // With dragging off, the sheet cannot leave the collapsed peek height set above.
                isDraggable = false
            }
        }

        initViews()
        observeData()
    }

    private fun initViews() {
        with(binding) {
            // The root gets the same height as the peek, so the content fills exactly the visible
            // part of the sheet.
            root.updateLayoutParams { height = calculateEditingPeekHeight() }
            listOfCaptions.adapter = captionsEditingAdapter

            closeEditing.setOnClickListener {
                viewModel.syncCaptionPreviewAndEditingPosition()
                dialog?.dismiss()
            }
            saveChanges.setOnClickListener {
                viewModel.syncCaptionPreviewAndEditingPosition()
                // The edits are read from the adapter at the moment of the tap, after the position
                // sync.
                viewModel.applyCaptionTextChanges(captionsEditingAdapter.mapOfChanges)
                dialog?.dismiss()
            }
        }
    }

    private fun observeData() {
        viewModel.listOfCaptionsForEditing.observe(viewLifecycleOwner) { newListSegment ->
            captionsEditingAdapter.submitList(newListSegment)
            if (firstOpening) {
                firstOpening = false
                viewModel.currentCaptionsSegment.value?.let { playableCaption ->
                    binding.listOfCaptions.scrollToPosition(playableCaption.position)
                }
            }
        }
    }

    private fun calculateEditingPeekHeight(): Int {
        // For example, a 2400 px display with a 200 px margin gives 2200 px.
        return Resources.getSystem().displayMetrics.heightPixels - resources.getDimension(R.dimen.captions_editing_bottom_sheet_top_margin).toInt()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // The binding is released before the view model clears the editing caption.
        viewModel.clearEditingCaption()
    }

    companion object {
        const val TAG: String = "CaptionsEditingBottomSheet"

        @JvmStatic
        fun newInstance(): CaptionsEditingBottomSheet {
            return CaptionsEditingBottomSheet()
        }
    }
}
