/*
 * Shows a bottom-sheet sticker picker in a four-column grid sized to 90% of the screen height, and
 * hands the chosen sticker to a handler found when the fragment attaches. Stickers are loaded
 * through EditorStickersViewModel by search query, with paging driven by scrolling. Showing the
 * dialog calls initView, which wires up the adapter, layout manager, scroll listener, search and
 * retry. onViewCreated starts observing the LiveData and installs the listeners that track the
 * keyboard. New results replace the adapter list and hide the error views. A failure shows one
 * error view, which stays until the next clear. When the keyboard height changes, the content's
 * bottom margin is animated to match it.
 */
package com.fenriro.sdk.veui.ui.sticker

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.core.ui.widget.EditorSearchView
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.StickerLoadingException
import com.fenriro.sdk.veui.ext.getInputMethodManager
import com.fenriro.sdk.veui.ext.setHeight
import com.fenriro.sdk.veui.ext.updateBottomMarginWithAnimation
import com.fenriro.sdk.veui.ui.Offset
import com.fenriro.sdk.veui.ui.OnStickerEffectChangeHandler
import com.fenriro.sdk.veui.ui.RecyclerViewOffsetGridDecoration
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditorStickersDialog :
    BottomSheetDialogFragment() {

    companion object {
        private const val GRID_SPAN_COUNT = 4
        /**
         * Fraction of the display height that is used as both the sheet's layout height and its
         * peek height.
         */
        private const val DISPLAY_HEIGHT_PERCENT = 0.9
        /**
         * Debounce delay passed to the search view, so a query is sent only after typing pauses
         * for this long.
         */
        private const val SEARCH_QUERY_DELAY_MS = 300L
        const val TAG = "EditorStickersDialog"

        fun newInstance() = EditorStickersDialog()
    }

    /**
     * Resolved lazily by Koin with the activity's base context as a parameter, so requireActivity
     * runs only on first access, when the adapter is built.
     */
    private val imageLoader: ImageLoader by inject {
        parametersOf(requireActivity().baseContext)
    }
    private var stickerChangeHandler: OnStickerEffectChangeHandler? = null
    private val editorConfig: EditorConfig by inject()
    private val viewModel: EditorStickersViewModel by viewModel()
    private var dialogBehavior: BottomSheetBehavior<View>? = null
    /**
     * Stops a second error from being shown on top of the first; it is set when an error is
     * displayed and reset by clearErrors.
     */
    private var isErrorAlreadyShown = false

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment is checked before the host context. If neither implements the
        // interface, the handler stays null and choosing a sticker only dismisses the sheet.
        stickerChangeHandler = when {
            parentFragment is OnStickerEffectChangeHandler -> {
                parentFragment as OnStickerEffectChangeHandler
            }
            this.context is OnStickerEffectChangeHandler -> {
                this.context as OnStickerEffectChangeHandler
            }
            else -> {
                if (this.context == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(javaClass.simpleName, "Can not get OnStickerEffectChangeHandler callback")
                }
                null
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) =
        super.onCreateDialog(savedInstanceState).apply {
            // Runs when the dialog is shown, after the fragment view has been placed in the sheet
            // container; initView uses requireView, so it depends on this timing.
            setOnShowListener {
                val contentContainer = findViewById<View>(R.id.design_bottom_sheet)
                if (contentContainer != null) {
                    // For example, a 2000 px tall display gives height 1800. The same value is
                    // used for the peek height, so the sheet opens at its full height.
                    val height = (resources.displayMetrics.heightPixels * DISPLAY_HEIGHT_PERCENT).toInt()
                    contentContainer.setHeight(height)
                    BottomSheetBehavior.from(contentContainer).apply {
                        peekHeight = height
                    }.also { dialogBehavior = it }
                }
                initView()
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_editor_stickers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each layout pass asks for insets again, so onApplyInsetsListener is called when the
        // keyboard appears or hides.
        view.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        activity?.window?.decorView?.setOnApplyWindowInsetsListener(onApplyInsetsListener)
        observeData()
    }

    override fun onDestroyView() {
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        // The insets listener calls requireView, so it is removed here; otherwise it would throw
        // once the view is gone.
        activity?.window?.decorView?.setOnApplyWindowInsetsListener(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the handler after detach stops later adapter clicks from reaching the old host.
        stickerChangeHandler = null
    }

    private fun initView() {
        val rvStickers = requireView().findViewById<RecyclerView>(R.id.editorStickersRv)
        val margin = rvStickers.context.resources.getDimensionPixelSize(
            R.dimen.editor_sticker_margin
        )
        val itemSize = calculateItemSize(
            numColumns = GRID_SPAN_COUNT,
            itemMargin = margin,
            viewMargin = rvStickers.context.resources.getDimensionPixelSize(
                R.dimen.editor_sticker_screen_padding
            )
        )
        // The item size must be set before the adapter is attached, so the first bind uses the
        // computed width.
        stickersAdapter.itemSize = itemSize
        rvStickers.adapter = stickersAdapter
        val layoutManager = GridLayoutManager(rvStickers.context, GRID_SPAN_COUNT).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Items of view type 3 take the whole row
                    return if (stickersAdapter.getItemViewType(position) == 3) {
                            spanCount
                    } else {
                        1
                    }
                }
            }
        }
        rvStickers.layoutManager = layoutManager
        rvStickers.addOnScrollListener(recyclerViewScrollListener)
        rvStickers.addItemDecoration(
            RecyclerViewOffsetGridDecoration(
                Offset(
                    margin, margin, margin, margin
                )
            )
        )
        rvStickers.itemAnimator = null
        // On each debounced query, the old results and errors are cleared before loading, so
        // results from the previous query do not stay visible while the new ones load.
        requireView().findViewById<EditorSearchView>(R.id.editorStickersSearch).setTextListener(SEARCH_QUERY_DELAY_MS) { searchQuery ->
            stickersAdapter.submitList(emptyList())
            clearErrors()
            viewModel.loadStickers(searchQuery)
        }
        requireView().findViewById<EditorSearchView>(R.id.editorStickersSearch).setOnDoneActionListener {
            context?.getInputMethodManager()?.hideSoftInputFromWindow(view?.windowToken, 0)
            true
        }
        // Retry clears the error views and reloads using the text currently in the search field.
        requireView().findViewById<Button>(R.id.noConnectionRetryButton).setOnClickListener {
            clearErrors()
            viewModel.loadStickers(requireView().findViewById<EditorSearchView>(R.id.editorStickersSearch).text)
        }
    }

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        activity?.window?.decorView?.requestApplyInsets()
    }

    private fun observeData() {
        // nonNull drops null emissions, so only real lists reach the adapter and clear the errors.
        viewModel.stickersData.nonNull().observe(viewLifecycleOwner) { stickers ->
            stickersAdapter.submitList(stickers)
            clearErrors()
        }
        viewModel.exceptionData.nonNull().observe(viewLifecycleOwner) {
            // Only the first error since the last clearErrors is shown; later ones are ignored
            // until a reload or new results call clearErrors.
            if (isErrorAlreadyShown) {
                return@observe
            }
            isErrorAlreadyShown = true
            when (it) {
                is StickerLoadingException.NoDataSourceConnection -> showInternetError()
                is StickerLoadingException.DataSourceUnavailable -> showServerError()
                is StickerLoadingException.LoadMore -> showLoadMoreError()
                is StickerLoadingException.NotFound -> showEmptyListError()
            }
        }
    }

    private val recyclerViewScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // onScrolled runs on every scroll step. Each time, it passes the last visible position
            // to loadMoreStickers, and the view model decides whether to fetch more.
            val layoutManager = recyclerView.layoutManager ?: return
            val lastVisibleItemPosition = when (layoutManager) {
                is GridLayoutManager -> layoutManager.findLastVisibleItemPosition()
                else -> throw UnsupportedOperationException()
            }
            val searchQuery = requireView().findViewById<EditorSearchView>(R.id.editorStickersSearch).text
            viewModel.loadMoreStickers(searchQuery, lastVisibleItemPosition)
        }

    }

    /**
     * Sets the no-connection view to visible; showServerError shows the same view.
     */
    private fun showInternetError() = with(requireView()) {
        findViewById<View>(R.id.editorStickersNoConnection).apply {
            isVisible = true
        }
    }

    private fun showServerError() = with(requireView()) {
        findViewById<View>(R.id.editorStickersNoConnection).apply {
            isVisible = true
        }
    }

    /**
     * Shows the empty-result view. When the configured API key still equals the placeholder text,
     * it replaces the message with the no-key hint.
     */
    private fun showEmptyListError() {
        requireView().findViewById<View>(R.id.editorStickersNoStickers).apply {
            isVisible = true
        }
        if (editorConfig.stickersApiKey == "<-- Paste Giphy key here to load gif images -->") {
            requireView().findViewById<TextView>(R.id.editorStickersNoStickers).text = getString(R.string.stickers_no_key)
        }
    }

    /**
     * A failed load-more shows a snackbar instead of an overlay, so the stickers already loaded
     * stay visible.
     */
    private fun showLoadMoreError() {
        requireView().findViewById<View>(R.id.stickersParentView).showSnackbar(R.string.err_editor_network_connection_failure)
    }

    /**
     * Hides both error overlays and re-enables error display.
     */
    private fun clearErrors() {
        listOf(R.id.editorStickersNoConnection, R.id.editorStickersNoStickers).forEach {
            requireView().findViewById<View>(it).apply {
                isVisible = false
            }
        }
        isErrorAlreadyShown = false
    }

    private val onApplyInsetsListener = object : View.OnApplyWindowInsetsListener {
        // Last keyboard height that was applied. It starts at 0, so the margin is not changed
        // until the keyboard first appears.
        private var previousKeyboardHeight = 0
        override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
            // For example, a 900 px system bottom inset minus a 120 px stable inset gives 780 with
            // the keyboard open; 120 minus 120 gives 0 when it is closed.
            val keyboardHeight = insets.systemWindowInsetBottom - insets.stableInsetBottom
            if (keyboardHeight == previousKeyboardHeight) {
                return insets
            }
            previousKeyboardHeight = keyboardHeight
            requireView().findViewById<View>(R.id.editorStickersContentParentView).updateBottomMarginWithAnimation(keyboardHeight)
            return insets
        }
    }

    /**
     * The item width is the screen width minus the margin for each column and the padding on both
     * sides, divided by the column count, with integer division. For example, (1080 − 8·4 − 16·2)
     * / 4 = 254.
     */
    private fun calculateItemSize(numColumns: Int, itemMargin: Int, viewMargin: Int): Int {
        val dm = resources.displayMetrics
        return (dm.widthPixels - (itemMargin * numColumns) - viewMargin * 2) / numColumns
    }

    /**
     * Built once on first use, without a lock, from UI callbacks. A non-null selection is passed
     * to the handler, and the sheet is dismissed in either case.
     */
    private val stickersAdapter by lazy(LazyThreadSafetyMode.NONE) {
        EditorStickersAdapter(imageLoader) { params ->
            params?.let {
                stickerChangeHandler?.onStickerEffectAdded(it)
            }
            dismiss()
        }
    }
}
