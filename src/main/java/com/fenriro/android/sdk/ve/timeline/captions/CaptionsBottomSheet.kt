/*
 * Runs the captions editor as a bottom sheet dialog: a scrolling preview of captions, a language
 * chooser and caption style controls, all bound to a shared ObjectEffectEditorViewModel. User
 * actions go to the view model through click listeners, adapter callbacks and dialog callbacks.
 * The view model answers through LiveData and a flow: new lists, scroll targets, play state, and a
 * captionsBottomSheetState value that chooses which fixed set of views is visible. The sheet takes
 * its size from a peek height argument, stays collapsed and cannot be dragged, and passes touches
 * on its background through to the activity. The binding exists only from onCreateView to
 * onDestroyView, so the lazy view sets and every binding access must stay inside that window.
 */
package com.fenriro.android.sdk.ve.timeline.captions

import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.captions.adapters.CaptionsLanguageListAdapter
import com.fenriro.android.sdk.ve.timeline.captions.adapters.CaptionsPreviewAdapter
import com.fenriro.android.sdk.ve.timeline.captions.adapters.CaptionsTextColorAdapter
import com.fenriro.android.sdk.ve.timeline.captions.adapters.CaptionsTextTypefaceAdapter
import com.fenriro.android.sdk.ve.timeline.captions.data.CaptionsBottomSheetState
import com.fenriro.android.sdk.ve.timeline.captions.data.CaptionsStyle
import com.fenriro.android.sdk.ve.timeline.captions.dialogs.CaptionsDeleteAllDialog
import com.fenriro.android.sdk.ve.timeline.captions.dialogs.CaptionsDiscardDialog
import com.fenriro.android.sdk.ve.timeline.databinding.CaptionsBottomSheetBinding
import com.fenriro.android.sdk.ve.timeline.`object`.ObjectEffectEditorViewModel
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface
import com.fenriro.sdk.veui.ui.TextOnVideoAlignment
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Implements both dialog callbacks so the delete-all and discard child dialogs can report the
 * user's choice back to this sheet.
 */
class CaptionsBottomSheet : BottomSheetDialogFragment(),
    CaptionsDeleteAllDialog.Callback,
    CaptionsDiscardDialog.Callback {

    companion object {
        /**
         * Bundle key that newInstance writes and the lazy peekHeight reads.
         */
        private const val PEEK_HEIGHT = "PEEK_HEIGHT"

        /**
         * Divided by densityDpi to give milliseconds per pixel. At 450 dpi that is about 0.33 ms
         * per pixel, so a 1000 px smooth scroll takes roughly 333 ms.
         */
        private const val SMOOTH_SCROLL_LISTENER_SPEED = 150f

        /**
         * close() pops the back stack only when it holds at least this many entries.
         */
        private const val MINIMUM_BACKSTACK_SIZE = 2

        const val TAG = "CaptionsBottomSheet"

        @JvmStatic
        fun newInstance(peekHeight: Int): CaptionsBottomSheet = CaptionsBottomSheet().apply {
            arguments = bundleOf(PEEK_HEIGHT to peekHeight)
        }
    }

    /**
     * Koin's sharedViewModel scopes this to the activity, so other fragments there, such as
     * CaptionsEditingBottomSheet if it uses the same scope, see the same state.
     */
    private val viewModel: ObjectEffectEditorViewModel by sharedViewModel()

    private var _binding: CaptionsBottomSheetBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    private val captionsLanguageListAdapter = CaptionsLanguageListAdapter { item ->
        viewModel.changeLanguageSelection(item.captionsLanguage)
    }

    /**
     * Lazy because the height needs resources and arguments, which are only available once the
     * fragment is attached.
     */
    private val captionsPreviewAdapter by lazy(LazyThreadSafetyMode.NONE) {
        CaptionsPreviewAdapter(calculatePreviewRVHeight())
    }

    /**
     * Alignment and fill changes apply at once to the current caption. The color and typeface
     * clicks swap which picker is shown, so only one picker is visible at a time.
     */
    private val textActionsCallback = object : CaptionsStyleActionView.Callback {
        override fun onAlignmentChanged() {
            updateCurrentCaptionEffect()
        }

        override fun onFillTypeChanged(isFillBackground: Boolean) {
            updateCurrentCaptionEffect()
        }

        override fun onColorClicked() {
            changeTypefaceSelection(isSelected = false)
            changeColorSelection(isSelected = true)
        }

        override fun onTypefaceClicked() {
            changeColorSelection(isSelected = false)
            changeTypefaceSelection(isSelected = true)
        }
    }

    private val peekHeight by lazy(LazyThreadSafetyMode.NONE) {
        // Falls back to 0 when the argument is absent, for example when the fragment was not built
        // through newInstance.
        requireArguments().getInt(PEEK_HEIGHT, 0)
    }

    private val typefaceAdapter by lazy(LazyThreadSafetyMode.NONE) {
        CaptionsTextTypefaceAdapter {
            applySelectedTypeface(it)
        }
    }

    private val colorProvider: TextOnVideoColorProvider by inject()

    /**
     * The item margin comes from a dimension resource. A tap marks the color and then pushes the
     * whole style to the current caption. The first color from the provider starts out selected,
     * which currentCaptionStyle relies on; an empty color list makes first() throw.
     */
    private val colorAdapter: CaptionsTextColorAdapter by lazy(LazyThreadSafetyMode.NONE) {
        CaptionsTextColorAdapter(
            resources.getDimension(R.dimen.captions_colors_margin).toInt()
        ) {
            selectColor(it)
            updateCurrentCaptionEffect()
        }.apply {
            submitList(colorProvider.getTextColorResourcesList())
            select(colorProvider.getTextColorResourcesList().first())
        }
    }

    /**
     * The full set of views that setViewState may toggle. Any view left out of a state's set
     * becomes INVISIBLE, not GONE, so the layout keeps its positions.
     */
    private val allCaptionsViews by lazy {
        setOf(
            binding.captionsLanguagesList,
            binding.languageTV,
            binding.view,
            binding.closeButton,
            binding.doneButton,
            binding.captionsPreviewList,
            binding.divider,
            binding.clearButton,
            binding.styleButton,
            binding.editButton,
            binding.playButton,
            binding.noSpeechRecognizedTV,
            binding.textActionsView,
            binding.captionsTextTypefaceRecyclerView,
            binding.captionsTextColorRecyclerView,
            binding.captionProgressTV,
            binding.creatingCaptions,
            binding.captionProgress,
            binding.captionsTextColorRecyclerView,
            binding.captionsTextTypefaceRecyclerView
        )
    }

    /**
     * Shown while captions are being generated: header, close button and progress indicators.
     */
    private val captionsProgressStateViews by lazy {
        setOf(
            binding.view,
            binding.languageTV,
            binding.closeButton,
            binding.captionProgressTV,
            binding.creatingCaptions,
            binding.captionProgress,
            binding.divider
        )
    }

    /**
     * Normal editing screen with the preview list and the play, edit, style, clear and done
     * controls.
     */
    private val captionsDefaultStateViews by lazy {
        setOf(
            binding.view,
            binding.closeButton,
            binding.doneButton,
            binding.playButton,
            binding.languageTV,
            binding.editButton,
            binding.styleButton,
            binding.clearButton,
            binding.divider,
            binding.captionsPreviewList
        )
    }

    private val captionsNoSpeechRecognizedStateViews by lazy {
        setOf(
            binding.view,
            binding.closeButton,
            binding.languageTV,
            binding.divider,
            binding.noSpeechRecognizedTV
        )
    }

    /**
     * Language picking shows only the list and the done button, so even close is hidden.
     */
    private val captionsChangeLanguageStateViews by lazy {
        setOf(
            binding.captionsLanguagesList,
            binding.doneButton
        )
    }

    private val captionsChangeStyleStateViews by lazy {
        setOf(
            binding.view,
            binding.closeButton,
            binding.doneButton,
            binding.textActionsView
        )
    }

    /**
     * Rebuilt from the live controls on every read, so it always reflects what is on screen; it
     * throws if no color is checked.
     */
    private val currentCaptionStyle: CaptionsStyle
        get() = CaptionsStyle(
            binding.textActionsView.currentTextAlignment,
            typefaceAdapter.checkedTypefaceIndex,
            binding.textActionsView.isTextFillBackground,
            colorAdapter.checkedColor!!
        )

    private fun changeTypefaceSelection(isSelected: Boolean) {
        // isInvisible keeps the list's space, so showing the other picker does not shift the
        // layout.
        binding.captionsTextTypefaceRecyclerView.isInvisible = !isSelected
        binding.textActionsView.binding.editorTextTypefaceBtn.isActivated = isSelected
    }

    private fun changeColorSelection(isSelected: Boolean) {
        binding.captionsTextColorRecyclerView.isInvisible = !isSelected
        binding.textActionsView.binding.editorTextColorBtn.isActivated = isSelected
    }

    private fun selectColor(selectedColor: Int) = colorAdapter.select(selectedColor)

    private fun applySelectedTypeface(it: TextOnVideoTypeface) {
        typefaceAdapter.select(it)
        updateCurrentCaptionEffect()
    }

    /**
     * Sends the full style, not just the changed field, so the view model always receives a
     * complete CaptionsStyle.
     */
    private fun updateCurrentCaptionEffect() {
        viewModel.updateCurrentCaptionEffect(currentCaptionStyle)
    }

    /**
     * Dragging pauses playback. When a user drag ends at IDLE, the list seeks to the first
     * completely visible caption and playback resumes.
     */
    private val recyclerScroller = object : RecyclerView.OnScrollListener() {
        // -1 means no scroll state has been seen yet.
        private var previousScrollState = -1

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    viewModel.playCaptions(play = false)
                }
                RecyclerView.SCROLL_STATE_IDLE -> {
                    if (previousScrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        viewModel.seekToSelectedPreviewCaptionsListItem(
                            layoutManager.findFirstCompletelyVisibleItemPosition()
                        )
                        viewModel.playCaptions(true)
                    }
                }
            }
            // SETTLING is not recorded. A fling (DRAGGING, SETTLING, IDLE) still counts as ending
            // a drag, while a programmatic smooth scroll leaves the previous state as IDLE and
            // triggers no seek.
            if (newState != RecyclerView.SCROLL_STATE_SETTLING) {
                previousScrollState = newState
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // Can be RecyclerView.NO_POSITION (-1) when no item is fully visible; that value is
            // passed on unchanged. This runs for programmatic scrolls too.
            val position = layoutManager.findFirstCompletelyVisibleItemPosition()
            viewModel.selectCaptionByVisiblePosition(captionPosition = position)
        }
    }

    /**
     * Sets the sheet's behavior peek to the full screen height and resizes the inner views to
     * newPeekHeight. It touches the binding, so it may only be called while the view exists.
     */
    fun updatePeekHeight(newPeekHeight: Int) {
        dialog?.findViewById<View>(R.id.design_bottom_sheet)
            ?.let { BottomSheetBehavior.from(it) }
            ?.apply {
                setPeekHeight(this@CaptionsBottomSheet.heightOfScreen)
            }

        setPeekHeightForViews(binding, newPeekHeight)
    }

    /**
     * A single instance is reused and retargeted by smoothSnapToPosition for each scroll.
     */
    private val linearSmoothScroller by lazy(LazyThreadSafetyMode.NONE) {
        object : LinearSmoothScroller(context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                return SMOOTH_SCROLL_LISTENER_SPEED / displayMetrics.densityDpi
            }

            override fun calculateDyToMakeVisible(view: View?, snapPreference: Int): Int {
                // With SNAP_TO_START, the base distance aligns the item's top with the list's top.
                // The adjustment shrinks that distance by paddingVertical in either direction:
                // with padding 40, -300 becomes -260 and 300 becomes 260.
                val dy = super.calculateDyToMakeVisible(view, snapPreference)
                return if (dy <= 0) {
                    dy + paddingVertical
                } else {
                    dy - paddingVertical
                }
            }

            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
    }

    private fun smoothSnapToPosition(recyclerView: RecyclerView, position: Int) {
        // Setting the target on the shared scroller and then starting it is the required order,
        // since startSmoothScroll reads the target.
        linearSmoothScroller.targetPosition = position
        recyclerView.layoutManager?.startSmoothScroll(linearSmoothScroller)
    }

    /**
     * The preview list fills the peek area below the header and divider. Example: peek 800, margin
     * 16, header 56 gives 728, computed in float and truncated at the end.
     */
    private fun calculatePreviewRVHeight(): Int = (peekHeight
            - resources.getDimension(R.dimen.captions_bottom_sheet_divider_margin_top)
            - resources.getDimension(R.dimen.captions_bottom_sheet_header_height)).toInt()

    private fun setPeekHeightForViews(
        binding: CaptionsBottomSheetBinding,
        newPeekHeight: Int
    ) {
        // The background always spans the full screen height, while the visible container takes
        // only the peek height.
        binding.background.updateLayoutParams {
            height = heightOfScreen
        }
        binding.container.updateLayoutParams {
            height = newPeekHeight
        }
        // Example: peek 800 and a progress size of 100 give (800 - 50) / 2 = 375. Note that the
        // size is halved in integer arithmetic before the subtraction.
        binding.captionProgress.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin =
                (newPeekHeight -
                        resources.getDimension(R.dimen.captions_progress_size).toInt() / 2) / 2
        }
    }

    private fun setViewState(
        visibleViewsSet: Set<View>
    ) {
        // Hides everything outside the target set first, then shows the set, so views that appear
        // in both end up VISIBLE.
        allCaptionsViews
            .toMutableSet()
            .apply { removeAll(visibleViewsSet) }
            .forEach {
                it.visibility = View.INVISIBLE
            }
        visibleViewsSet.forEach {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Twice the vertical padding dimension; the smooth scroller uses it to trim its scroll
     * distance.
     */
    val paddingVertical by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.captions_preview_padding_vertical).toInt() * 2
    }

    private val heightOfScreen: Int
        get() {
            // Read from system resources, not from this fragment's context, so it is the display's
            // pixel height.
            return Resources.getSystem().displayMetrics.heightPixels
        }

    private val systemStatusBarHeight: Int
        get() {
            val rect = Rect()
            // The Rect starts at zero, so the result is 0 when there is no activity or window.
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
            return rect.top
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the dialog fragment adds the root view itself.
        _binding = CaptionsBottomSheetBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Removes the dim so the screen behind the sheet stays fully visible.
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        observeData()
        initViews()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // Back presses take the same state-dependent path as the close button instead of
        // dismissing the dialog directly.
        val bottomSheetDialog = object : BottomSheetDialog(requireContext(), theme) {
            override fun onBackPressed() {
                closeCaptionsBottomSheet()
            }
        }

        // Once shown, the sheet is pinned collapsed at full screen height with dragging and
        // outside-touch cancel turned off, so only buttons and back can leave it.
        bottomSheetDialog.setOnShowListener { _ ->
            bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)?.let {
                BottomSheetBehavior.from(it).run {
                    peekHeight = heightOfScreen
                    state = BottomSheetBehavior.STATE_COLLAPSED
                    isDraggable = false
                    bottomSheetDialog.setCanceledOnTouchOutside(false)
                }
            }
        }
        return bottomSheetDialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "Destroy view")
        // Stops caption playback before the binding is released.
        viewModel.stopCaptions()
        _binding = null
    }

    private fun initViews() {
        // Initial sizing from the argument; updatePeekHeight can change it later.
        setPeekHeightForViews(binding, peekHeight)
        binding.apply {
            captionsLanguagesList.adapter = captionsLanguageListAdapter
            captionsPreviewList.adapter = captionsPreviewAdapter

            playButton.setOnClickListener {
                viewModel.changePlayState()
            }

            languageTV.setOnClickListener {
                viewModel.changeCaptionsBottomSheetState(CaptionsBottomSheetState.ChangeLanguage)
            }

            // Entering style mode pauses playback, records the on-screen style as the baseline for
            // a later revert, and opens the typeface picker by default.
            styleButton.setOnClickListener {
                viewModel.changeCaptionsBottomSheetState(CaptionsBottomSheetState.ChangeStyle)
                viewModel.playCaptions(play = false)
                viewModel.setInitialCaptionStyle(currentCaptionStyle)
                changeColorSelection(isSelected = false)
                changeTypefaceSelection(isSelected = true)
            }

            // The done button's meaning depends on state. In ChangeLanguage it confirms the
            // language. In ChangeStyle it applies the style to all captions and returns to
            // Default. Otherwise it keeps the current effects and dismisses.
            doneButton.setOnClickListener {
                when (viewModel.captionsBottomSheetState.value) {
                    is CaptionsBottomSheetState.ChangeLanguage -> {
                        viewModel.selectLanguage()
                    }
                    is CaptionsBottomSheetState.ChangeStyle -> {
                        viewModel.updateAllCaptionsStyle(currentCaptionStyle)
                        viewModel.changeCaptionsBottomSheetState(CaptionsBottomSheetState.Default)
                    }
                    else -> {
                        viewModel.keepCurrentCaptionEffects()
                        this@CaptionsBottomSheet.dialog?.dismiss()
                    }
                }
            }

            closeButton.setOnClickListener {
                closeCaptionsBottomSheet()
            }

            editButton.setOnClickListener {
                viewModel.playCaptions(play = false)
                // Shown on the activity's fragment manager, so it is not a child of this sheet.
                CaptionsEditingBottomSheet
                    .newInstance()
                    .show(
                        requireActivity().supportFragmentManager,
                        "CaptionsEditingBottomSheet"
                    )
            }

            clearButton.setOnClickListener {
                CaptionsDeleteAllDialog().show(childFragmentManager, "CaptionsDeleteDialog")
            }

            textActionsView.actionCallback = textActionsCallback

            captionsTextTypefaceRecyclerView.adapter = typefaceAdapter
            captionsTextColorRecyclerView.adapter = colorAdapter

            // Read once at setup, so later changes in status bar height are not reflected in the
            // forwarded touches.
            val statusBarHeight = systemStatusBarHeight

            background.setMotionEventListener { event ->
                // Shift by the status bar height before forwarding the event to the activity
                val x = event.x
                val y = event.y + statusBarHeight
                event.setLocation(x, y)
                requireActivity().dispatchTouchEvent(event)
            }
            container.setOnTouchListener { _, _ ->
                true // Consume touches on the container
            }
        }
    }

    /**
     * In ChangeStyle it reverts, returns to Default and resets the controls. In Default it asks
     * for confirmation first. In Progress, NoSpeechRecognized or ChangeLanguage it closes at once.
     */
    fun closeCaptionsBottomSheet() = when (viewModel.captionsBottomSheetState.value) {
        is CaptionsBottomSheetState.ChangeStyle -> {
            viewModel.revertCaptionStyleChanges(currentCaptionStyle)
            viewModel.changeCaptionsBottomSheetState(CaptionsBottomSheetState.Default)
            clearCurrentCaptionStyle()
        }
        is CaptionsBottomSheetState.Default -> {
            CaptionsDiscardDialog().show(
                childFragmentManager,
                "CaptionsDeleteAllDialog"
            )
        }
        else -> {
            close()
        }
    }

    /**
     * When isCaptions is true, the sheet dismisses and pops only if the back stack has at least
     * two entries. With one entry, nothing happens and the sheet stays open.
     */
    internal fun close() {
        val isFromSettings = viewModel.isCaptions
        if (isFromSettings) {
            val manager = parentFragmentManager
            if (manager.backStackEntryCount >= MINIMUM_BACKSTACK_SIZE) {
                dialog?.dismiss()
                manager.popBackStack()
            }
        } else {
            dialog?.dismiss()
        }
    }

    /**
     * Returns every style control to its default so the next style session starts from a clean
     * state.
     */
    private fun clearCurrentCaptionStyle() {
        binding.textActionsView.currentTextAlignment = TextOnVideoAlignment.DEFAULT
        typefaceAdapter.resetSelection()
        binding.textActionsView.isTextFillBackground = false
        colorAdapter.resetSelection()
    }

    private fun observeData() {
        // Every LiveData observer is tied to viewLifecycleOwner, so it stops with the view and
        // never touches a released binding.
        viewModel.selectedCaptionsLanguage.observe(viewLifecycleOwner) {
            binding.languageTV.setText(it.resId)
        }
        viewModel.listOfLanguages.observe(viewLifecycleOwner) {
            captionsLanguageListAdapter.submitList(it)
        }
        viewModel.listOfCaptionsPreview.observe(viewLifecycleOwner) {
            captionsPreviewAdapter.submitList(it)
        }
        viewModel.currentCaptionsSegment.observe(viewLifecycleOwner) { scrollState ->
            Log.d("CaptionsProcessor", "Scroll to segment = $scrollState")
            // The scroll state from the view model decides between an animated snap and an instant
            // jump.
            if (scrollState.isSmoothScroll) {
                smoothSnapToPosition(binding.captionsPreviewList, scrollState.position)
            } else {
                binding.captionsPreviewList.scrollToPosition(scrollState.position)
            }
        }
        viewModel.playState.observe(viewLifecycleOwner) {
            binding.playButton.isSelected = it
        }
        viewModel.captionsBottomSheetState.observe(viewLifecycleOwner) {
            Log.d("CaptionsProcessor", "Received captions action state = $it")
            // Each state maps to one fixed view set; Progress also updates the bar and the
            // percentage text.
            when (it) {
                is CaptionsBottomSheetState.Progress -> {
                    setViewState(captionsProgressStateViews)
                    binding.captionProgress.progress = it.progress
                    binding.captionProgressTV.text = resources.getString(
                        R.string.captions_progress_percent,
                        it.progress
                    )

                }
                CaptionsBottomSheetState.NoSpeechRecognized -> {
                    setViewState(captionsNoSpeechRecognizedStateViews)
                }
                CaptionsBottomSheetState.Default -> {
                    setViewState(captionsDefaultStateViews)
                }
                CaptionsBottomSheetState.ChangeLanguage -> {
                    setViewState(captionsChangeLanguageStateViews)
                }
                CaptionsBottomSheetState.ChangeStyle -> {
                    setViewState(captionsChangeStyleStateViews)
                }
            }
        }
        viewModel.textFontsData.observe(viewLifecycleOwner) {
            // The commit callback runs after the list is applied and selects the first typeface.
            // Every new list therefore also pushes a style update; an empty list leaves the
            // selection as it was.
            typefaceAdapter.submitList(it) {
                if (it.isNotEmpty()) {
                    applySelectedTypeface(it.first())
                }
            }
        }
        // Tied to the fragment's lifecycle, not the view's, and collection pauses while below
        // STARTED. A closing event goes through close() and its back-stack handling; any other
        // event only dismisses.
        lifecycleScope.launchWhenStarted {
            viewModel.discardCaptionsEvent.collect {
                if (it.closeCaptionsScreen) {
                    close()
                } else {
                    this@CaptionsBottomSheet.dialog?.dismiss()
                }
            }
        }
        viewModel.captionsPreviewScrollerAvailableData.observe(viewLifecycleOwner) {
            if (it) {
                binding.captionsPreviewList.addOnScrollListener(recyclerScroller)
            } else {
                // Removes every scroll listener on the list, not just recyclerScroller.
                binding.captionsPreviewList.clearOnScrollListeners()
            }
        }
    }

    /**
     * Deletes all captions, saves effects and then closes, in that order.
     */
    override fun onCaptionsDelete() {
        viewModel.deleteAllCaptions()
        viewModel.saveEffects()
        close()
    }

    override fun onCaptionsDiscard() {
        // Only notifies the view model; any closing follows from its discardCaptionsEvent, which
        // observeData collects.
        viewModel.discardCaptionChanges()
    }
}
