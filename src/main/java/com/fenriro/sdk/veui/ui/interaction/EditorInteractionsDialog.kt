/*
 * Shows a bottom sheet where the user picks an interaction type to add in the editor. It offers
 * the types enabled in the shared editor config as a two-column grid. Setup runs in onViewCreated.
 * The sheet's height is set only once the dialog is shown, by adding up the measured heights of
 * the sheet's parts. Picking a type passes it to the shared view model. Closing or cancelling
 * resets the editor fragment's state instead.
 */
package com.fenriro.sdk.veui.ui.interaction

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.Px
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.InteractionOnVideoType
import com.fenriro.sdk.veui.ext.getEditorFragment
import com.fenriro.sdk.veui.ext.setHeight
import com.fenriro.sdk.veui.ui.Offset
import com.fenriro.sdk.veui.ui.RecyclerViewOffsetGridDecoration
import com.fenriro.sdk.veui.ui.editor.EditorViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlin.LazyThreadSafetyMode

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EditorInteractionsDialog : BottomSheetDialogFragment() {

    /**
     * Shared with the host through sharedViewModel, so the config read here and the selection
     * reported here belong to the editor screen.
     */
    internal val editorViewModel: EditorViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_editor_interactions, container, false)
    }

    private var dialogBehavior: BottomSheetBehavior<View>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only runs when the fragment owns a dialog; with no dialog, none of the views are wired
        // up.
        dialog?.let {
            initView()
            // Height is worked out in the show listener and not right away, since it reads
            // measuredHeight values, which are only useful once the views have been measured.
            it.setOnShowListener { dialogInterface ->
                it.findViewById<View>(R.id.design_bottom_sheet)?.let {
                    val viewHeight = calculatePerceivedHeight()
                    it.setHeight(viewHeight)
                    // The peek height equals the full computed height, so the sheet opens at its
                    // full size.
                    dialogBehavior = BottomSheetBehavior.from(it).apply {
                        peekHeight = viewHeight
                    }
                }
            }
        }
    }

    /**
     * Sum of the title and description heights plus the top, small and bottom paddings. The grid's
     * height and one block margin are added only when interaction effects are supported, matching
     * the grid's visibility in initView.
     */
    private fun calculatePerceivedHeight(): Int {
        var perceivedViewHeight =
            requireView().findViewById<TextView>(R.id.editorInteractionsTitle).measuredHeight + requireView().findViewById<TextView>(
                R.id.editorInteractionsDesc
            ).measuredHeight +
                    resources.getDimensionPixelSize(R.dimen.interaction_entry_point_padding_top) +
                    resources.getDimensionPixelSize(R.dimen.interaction_small_padding) +
                    resources.getDimensionPixelSize(R.dimen.interaction_entry_point_padding_bottom)
        if (editorViewModel.editorConfig.editorSupportsInteractionEffects) {
            perceivedViewHeight += requireView().findViewById<RecyclerView>(R.id.editorInteractionsRecyclerView).measuredHeight + blockMargin
        }
        return perceivedViewHeight
    }

    /**
     * When effects are unsupported, the grid is hidden and the early return skips the decoration,
     * layout manager and adapter. The lazy adapter is then never built.
     */
    private fun initView() {
        requireView().findViewById<ImageView>(R.id.editorInteractionsCloseBtn).setOnClickListener {
            closeWithEditorReset()
        }
        val interactionsListView =
            requireView().findViewById<RecyclerView>(R.id.editorInteractionsRecyclerView)
                .apply {
                    visibility =
                        if (editorViewModel.editorConfig.editorSupportsInteractionEffects) View.VISIBLE else View.GONE
                }.takeIf { it.visibility == View.VISIBLE } ?: return
        interactionsListView.addItemDecoration(
            RecyclerViewOffsetGridDecoration(
                Offset(itemMargin, itemMargin, itemMargin, itemMargin)
            )
        )
        interactionsListView.layoutManager = GridLayoutManager(
            interactionsListView.context, GRID_SPAN_COUNT
        )
        interactionsListView.adapter = interactionsAdapter
    }


    /**
     * dismiss does not go through onCancel, so this path resets the editor itself before closing.
     */
    private fun closeWithEditorReset() {
        requireActivity().supportFragmentManager.getEditorFragment()?.resetState()
        dismiss()
    }

    /**
     * Covers closing by back press or an outside touch, and resets the editor before the default
     * cancel handling.
     */
    override fun onCancel(dialog: DialogInterface) {
        requireActivity().supportFragmentManager.getEditorFragment()?.resetState()
        super.onCancel(dialog)
    }

    /**
     * These lazy values read resources, so their first access must come after the fragment is
     * attached. LazyThreadSafetyMode.NONE assumes they are only touched from one thread.
     */
    @get:Px
    private val blockMargin: Int by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(R.dimen.interaction_entry_point_block_margin)
    }

    @get:Px
    private val itemMargin: Int by lazy(LazyThreadSafetyMode.NONE) { resources.getDimensionPixelSize(R.dimen.interaction_list_item_margin) }

    @get:Px
    private val viewMargin: Int by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(
            R.dimen.interaction_entry_point_padding_horizontal
        )
    }

    /**
     * The list holds only the enabled types, in the fixed order poll, interest, quiz, question. It
     * is empty when none are enabled.
     */
    private val interactionsAdapter: EditorInteractionsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        EditorInteractionsAdapter(
            calculateItemSize(itemMargin, viewMargin),
            buildList {
                if (editorViewModel.editorConfig.supportsInteractionPoll) add(InteractionOnVideoType.POLL)
                if (editorViewModel.editorConfig.supportsInteractionInterest) add(InteractionOnVideoType.INTEREST)
                if (editorViewModel.editorConfig.supportsInteractionQuiz) add(InteractionOnVideoType.QUIZ)
                if (editorViewModel.editorConfig.supportsInteractionQuestion) add(InteractionOnVideoType.QUESTION)
            },
            { interactionType ->
                editorViewModel.onInteractionSelected(interactionType)
                dismiss()
            }
        )
    }

    /**
     * Screen width minus both outer margins, shared across the columns. For example, width 1080,
     * itemMargin 8 and viewMargin 16 give 1080 - 16 - 32 = 1032, and 1032 / 2 = 516 per item.
     */
    private fun calculateItemSize(@Px itemMargin: Int, @Px viewMargin: Int): Int {
        val listWidth =
            resources.displayMetrics.widthPixels - (itemMargin * 2) - (viewMargin * 2)
        return listWidth / GRID_SPAN_COUNT
    }

    companion object {
        const val TAG = "EditorInteractionsDialog"
        private const val GRID_SPAN_COUNT = 2

        fun newInstance(): EditorInteractionsDialog {
            return EditorInteractionsDialog()
        }
    }
}
