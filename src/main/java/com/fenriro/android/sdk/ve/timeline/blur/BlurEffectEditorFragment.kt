/*
 * Runs the blur effect editor screen: it reads the video ranges and an optional preselected effect
 * UUID from its arguments, hands the surface holder and ranges to a shared view model, and
 * connects the timeline, board, playback controls and action buttons to that view model. User
 * input flows from the view callbacks into view model calls, and view model LiveData and a
 * thumbnail flow flow back into the same views. The back callback is registered in onAttach.
 * onViewCreated then sets the initial selection, prepares playback, wires the views, starts
 * observing, and records the board size once layout is known. Back and cancel both end in the
 * backPressedData observer, which either asks for confirmation or pops the back stack. onStop
 * stops the view model, and onDestroyView clears the surface holder and releases it.
 */
package com.fenriro.android.sdk.ve.timeline.blur

import android.content.Context
import android.os.Bundle
import android.os.ParcelUuid
import android.util.Size
import android.view.SurfaceView
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.ActionButtonsAdapter
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.blur.data.BlurEffectTimelineEditorAction
import com.fenriro.android.sdk.ve.timeline.domain.EffectError
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.calculateDuration
import com.fenriro.sdk.veui.domain.EditorAlertType
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.TimelineViewProvider
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.widget.BoardView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineAction
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import java.lang.ref.WeakReference
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class BlurEffectEditorFragment : SdkBaseFragment() {

    companion object {
        const val TAG = "BlurEditorFragment"
        const val EXTRA_VIDEO_RANGES = "EXTRA_VIDEO_RANGES"
        const val EXTRA_SELECTED_EFFECT_UUID = "EXTRA_SELECTED_EFFECT_UUID"

        /**
         * Packs both values under the keys that the lazy properties below read back.
         * selectedEffectUuid may be null, which means nothing is preselected.
         */
        @JvmStatic
        fun newInstance(videoRanges: VideoRangeList, selectedEffectUuid: ParcelUuid?) =
            BlurEffectEditorFragment().apply {
                arguments = bundleOf(
                    EXTRA_VIDEO_RANGES to videoRanges,
                    EXTRA_SELECTED_EFFECT_UUID to selectedEffectUuid
                )
            }
    }

    override fun getViewsToApplyInsets(): Sequence<View> =
        sequenceOf(
            requireView().findViewById<ConstraintLayout>(R.id.timelineEffectEditorParentView)
        )

    override val layoutId: Int =
        R.layout.fragment_timeline_editor

    internal val viewModel: BlurEffectEditorViewModel by sharedViewModel()

    /**
     * Read on first access. If the ranges are missing, this throws IllegalArgumentException rather
     * than letting the editor open without a timeline. NONE skips the lock that the default lazy
     * mode takes.
     */
    private val videoRanges: VideoRangeList by lazy(LazyThreadSafetyMode.NONE) {
        (requireArguments().getParcelable<VideoRangeList>(EXTRA_VIDEO_RANGES)
                ?: throw IllegalArgumentException("'parcelable' data must be set!"))
    }
    /**
     * Stays null when the fragment was created without a preselected effect.
     */
    private val selectedEffectUuid: ParcelUuid? by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable(EXTRA_SELECTED_EFFECT_UUID)
    }

    /**
     * Cancel goes through the same view model path as the system back button, so the
     * confirm-or-close decision lives in one observer. Done saves and pops immediately, without
     * checking containsChanges.
     */
    private val playbackControllerCallback = object : PlaybackControllerView.Callback {
        override fun cancel() {
            viewModel.handleOnBackPressed()
        }

        override fun switchPlayback() {
            viewModel.changePlayState()
        }

        override fun done() {
            viewModel.saveEffects()
            closeBlurEffectEditor()
        }
    }

    /**
     * Enabled from construction, so while this fragment is registered it takes system back presses
     * away from the activity's default handling.
     */
    private val onBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            viewModel.handleOnBackPressed()
        }
    }

    /**
     * Built lazily from the view model's available actions, the first time initView or an observer
     * touches it. Both add actions are gated by availableToAddEffect: a tap while it returns false
     * does nothing. Delete is not gated.
     */
    private val actionButtonsAdapter: ActionButtonsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ActionButtonsAdapter(viewModel.getAvailableActions()) { action ->
            when (action) {
                is BlurEffectTimelineEditorAction.AddCircle -> {
                    if (viewModel.availableToAddEffect()) {
                        viewModel.addBlurEffect(ObjectEffect.BlurEffect.ShapeType.Circle)
                    }
                }
                is BlurEffectTimelineEditorAction.AddSquare -> {
                    if (viewModel.availableToAddEffect()) {
                        viewModel.addBlurEffect(ObjectEffect.BlurEffect.ShapeType.Square)
                    }
                }
                is BlurEffectTimelineEditorAction.Delete -> {
                    viewModel.deleteSelectedEffect()
                }
            }
        }
    }

    private val timelineCallback = object : TimelineContainerView.ActionCallback {
        override val supportsScale: Boolean = true

        override val supportsTimePointers: Boolean = true

        override val supportsTimelineCountIncrement: Boolean = true

        // A getter rather than a stored value, so the timeline always reads the view model's
        // current minimum.
        override val minEffectDurationMs: Long
            get() = viewModel.minEffectDurationMs

        override val aspectRatio: Float
            get() = viewModel.provideThumbAspect()

        override fun onLoadThumbs(thumbParams: TimelineVideoContainerView.ThumbParams) {
            viewModel.requestThumbs(thumbParams, videoRanges.data)
        }

        // toInt keeps only the low 32 bits, so positions are passed through unchanged only up to
        // Int.MAX_VALUE milliseconds.
        override fun onPositionChanged(positionMs: Long, pauseVideo: Boolean, fromUser: Boolean) {
            viewModel.setVideoPosition(positionMs.toInt(), pauseVideo, fromUser)
        }

        override fun onEffectChanged(effect: TimedEffect) {
            // A hard cast, so any TimedEffect that is not an ObjectEffect throws
            // ClassCastException here.
            viewModel.updateEffect(effect as ObjectEffect)
        }

        override fun changeEffectSelection(effect: TimedEffect?) {
            // A safe cast: null or a non-ObjectEffect both reach the view model as null.
            viewModel.changeEffectSelection(effect as? ObjectEffect)
        }

        override fun incrementTimelineCount(topIncrement: Boolean) {
            viewModel.incrementTimelineCount(topIncrement)
        }

        override fun onActionStarted(action: TimelineAction) {
            viewModel.onTimelineActionStarted()
        }

        override fun getFormattedDuration(durationMs: Long): String {
            return viewModel.timelineDurationFormatter.format(durationMs)
        }

        // Returns null for every effect and false below, so the timeline gets no recalculated
        // effect and no immediate view update from this editor.
        override fun recalculateEffect(effect: TimedEffect): TimedEffect? {
            return null
        }

        override fun shouldUpdateEffectViewImmediately(effect: TimedEffect): Boolean {
            return false
        }
    }

    /**
     * Gesture start selects the effect. Each move streams coordinates through
     * updateEffectCoordinates, and gesture end commits them through updateCaptionsCoordinates.
     * Deletion from the board is ignored.
     */
    private val boardActionCallback = object : BoardView.OnActionCallback {
        override fun onStartAction(effect: ObjectEffect) {
            viewModel.selectEffect(effect)
        }

        override fun onEndAction(
            effect: ObjectEffect,
            coordinatesParams: ObjectEffectCoordinatesParams
        ) {
            viewModel.updateCaptionsCoordinates(effect, coordinatesParams)
        }

        override fun onDelete(effect: ObjectEffect) { /*noop*/
        }

        // A click on empty board space arrives as null and clears the selection.
        override fun onClick(effect: ObjectEffect?) {
            if (effect != null){
                viewModel.selectEffect(effect)
            } else {
                viewModel.removeEffectSelection()
            }
        }

        override fun getVideoSize(): Size {
            return viewModel.getPreferredVideoSize()
        }

        override fun onMove(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams) {
            viewModel.updateEffectCoordinates(effect, coordinatesParams)
        }

    }

    /**
     * Passing this fragment as the lifecycle owner ties the callback to the fragment's lifecycle
     * instead of leaving it on the activity's dispatcher.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        requireActivity().onBackPressedDispatcher.addCallback(
            this, onBackCallback
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called before prepare and before any observer is attached.
        viewModel.setInitialSelectedEffect(selectedEffectUuid)

        val holder =
            requireView().findViewById<SurfaceView>(R.id.timelineEffectEditorSurfaceView).holder
        // Passes a List copy of the range data together with the surface holder the player draws
        // into.
        viewModel.prepare(holder, videoRanges.data.toList())

        initView()
        observeData()

        // The board size is only known once the view has been laid out
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            // The view is already measured, so the board's current width and height can be read
            // right away.
            viewModel.objectEffectAreaSize = (
                Size(
                    requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).width,
                    requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).height
                )
            )
        } else {
            // Otherwise a listener on the root view waits for the first layout change. It removes
            // itself before reading the board size, so the size is set once, not on every later
            // relayout.
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    viewModel.objectEffectAreaSize = (
                        Size(
                            requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).width,
                            requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).height
                        )
                    )
                }
            })
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops playback work whenever the fragment leaves the started state, not only when it is
        // destroyed.
        viewModel.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The holder is cleared before release, the reverse of the order in which prepare received
        // it.
        viewModel.clearPlayerSurfaceHolder(
            requireView().findViewById<SurfaceView>(R.id.timelineEffectEditorSurfaceView).holder
        )
        viewModel.release()
    }

    private fun initView() {
        // The callback is assigned first, so the range, duration and count setters that follow run
        // with it in place. updateTotalDuration gets the duration computed across all ranges.
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
            .apply {
                actionCallback = timelineCallback
                setVideoRanges(videoRanges.data)
                updateTotalDuration(videoRanges.data.calculateDuration())
                // Uses the Koin binding named "objectEffectTimelineViewProvider".
                setTimelineViewProvider(get<TimelineViewProvider>(named("objectEffectTimelineViewProvider")))
                setTimelineCount(viewModel.timelineCount)
                setMaxVisibleTimelineCount(viewModel.maxVisibleTimelineCount)
            }
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
            .showVideoVolume(false)

        requireView().findViewById<PlaybackControllerView>(R.id.playbackView)
            .callback = playbackControllerCallback
        requireView().findViewById<RecyclerView>(R.id.timelineEffectEditorActionButtonsRecyclerView)
            .apply {
                adapter = actionButtonsAdapter
            }

        // Koin builds the image loader with this fragment's context as its parameter.
        val imageLoader = get<ImageLoader>(){
            parametersOf(requireContext())
        }


        requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).apply {
            setImageLoader(imageLoader)
        }

        requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).apply {
            onActionCallback = boardActionCallback
        }

        // The board is shown only after its loader and callback are attached.
        requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).visibility =
                View.VISIBLE
    }

    private fun observeData() {
        // nonNull() on LiveData keeps null values from reaching this observer.
        viewModel.playState.nonNull().observe(viewLifecycleOwner) { state ->
            requireView().findViewById<PlaybackControllerView>(R.id.playbackView).play(state)
        }
        // getContentIfNotHandled hands each error event over only once, so a re-subscribing
        // observer does not repeat the snackbar. Video and effects errors share one message, and
        // init errors use another.
        viewModel.playbackError.nonNull().observe(viewLifecycleOwner, Observer { playbackError ->
            playbackError?.getContentIfNotHandled()?.let { error ->
                val message = when (error) {
                    is PlaybackError.Video -> getString(R.string.err_playback)
                    is PlaybackError.Effects -> getString(R.string.err_playback)
                    is PlaybackError.Init -> getString(R.string.err_editor_player_initializer)
                }
                requireView().findViewById<CoordinatorLayout>(R.id.effectEditorParentView)
                    .showSnackbar(message)
            }
        })
        // Each position update is pushed to both the timeline and the board so they stay in step
        // with the player.
        viewModel.playerPositionMsData.nonNull().observe(viewLifecycleOwner) {
            requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                .setPlayerPosition(it.toLong())
            requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView)
                .setPosition(it.toLong())

        }
        viewModel.thumbsMetaData.nonNull().observe(viewLifecycleOwner) { meta ->
            meta?.let {
                requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                    .setThumbsMeta(it)
            }
        }

        // Uses the view's lifecycle, so it ends with the view, and suspends collection while the
        // view is below STARTED.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Every emitted thumbnail batch replaces the timeline's thumbs.
            viewModel.indexedThumbBitmapFlow.collect {
                requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                    .setThumbs(it)
            }
        }

        // The timeline receives only blur effects, while the board receives every effect as a set,
        // so duplicates collapse. For example, two blur effects plus one other effect give the
        // timeline 2 items and the board 3, and the edit buttons become visible.
        viewModel.effectListData.nonNull().observe(viewLifecycleOwner) { effects ->
            val blurEffects = effects.filterIsInstance<ObjectEffect.BlurEffect>()
            // The timeline count is refreshed before the list is submitted, because adding effects
            // can change it.
            requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                .setTimelineCount(viewModel.timelineCount)
            requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                .submitEffectList(
                    blurEffects
                )
            requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView)
                .setEffects(effects.toSet())
            actionButtonsAdapter.switchEditButtonsVisible(blurEffects.isNotEmpty())
        }
        // This observer has no nonNull filter, so a null selection reaches it: the timeline clears
        // its selection and the edit buttons are disabled.
        viewModel.selectedEffect.observe(viewLifecycleOwner) { effect ->
            requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                .apply {
                    setSelectedEffect(effect)
                }
            actionButtonsAdapter.switchEditButtonsEnabled(effect != null)
        }

        // Enables or disables the add-shape buttons. The click handlers still check
        // availableToAddEffect on their own.
        viewModel.addEffectActionAvailable.nonNull().observe(viewLifecycleOwner) {
            actionButtonsAdapter.switchSourceButtonsEnabled(it)
        }

        // Like playback errors, each effect error is shown only once.
        viewModel.effectError.observe(viewLifecycleOwner) { effectError ->
            effectError?.getContentIfNotHandled()?.let { error ->
                showEffectError(error)
            }
        }

        // The board needs the viewport to map effect coordinates onto the visible video area.
        viewModel.screenViewportData.observe(viewLifecycleOwner) { viewport ->
            requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView)
                .screenViewport = viewport
        }

        // Each back event is consumed once. Unsaved changes lead to the confirmation dialog, and
        // otherwise the editor closes at once.
        viewModel.backPressedData.observe(viewLifecycleOwner) { eventAction ->
            eventAction?.getContentIfNotHandled()?.let {
                if (viewModel.containsChanges()) {
                    showExitConfirmationDialog()
                } else {
                    closeBlurEffectEditor()
                }
            }
        }
    }

    /**
     * Pops the parent manager's back stack, which returns to whatever was shown before this
     * editor.
     */
    private fun closeBlurEffectEditor() {
        (parentFragmentManager).popBackStack()
    }

    private fun showExitConfirmationDialog() {
        // The context is wrapped in a WeakReference before it goes to the dialog provider. The
        // dialog is shown in the child fragment manager. Only the positive action discards the
        // changes and closes the editor.
        viewModel.confirmationDialogProvider.show(
            WeakReference(requireContext()), childFragmentManager, EditorAlertType.RESET_EFFECTS,
            positiveBlock = {
                viewModel.discardChanges()
                closeBlurEffectEditor()
            }
        )
    }

    private fun showEffectError(error: EffectError) {
        val text = when (error) {
            // The minimum duration is converted from milliseconds to seconds for display, so 1500
            // ms is shown as 1.5.
            EffectError.InvalidDurationError -> getString(
                R.string.error_invalid_duration_object_effect,
                viewModel.objectEditorConfig.objectEffectMinDurationMs / 1000f
            )
            // Any other error produces a snackbar with empty text.
            EffectError.NoSpaceError -> getString(R.string.error_no_space)
            else -> ""
        }
        requireView().findViewById<CoordinatorLayout>(R.id.effectEditorParentView)
            .showSnackbar(text)
    }
}
