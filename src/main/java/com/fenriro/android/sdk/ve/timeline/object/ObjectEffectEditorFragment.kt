/*
 * Edits timed object effects (text, stickers and captions) over a video: the video plays on a
 * SurfaceView, effects are drawn on a board overlay and listed on a timeline, and user actions go
 * to an activity-scoped view model. The arguments built by newInstance are read lazily. onAttach
 * gives the effect data and captions flag to the view model, and onViewCreated then prepares the
 * player with the surface holder and video ranges. Callbacks from the timeline, board, playback
 * controller and action buttons forward to the view model, while LiveData observers and the
 * thumbnail flow push its state back into the views. Back press and cancel ask for confirmation
 * only when the view model reports changes; done saves and pops the back stack.
 */
package com.fenriro.android.sdk.ve.timeline.`object`

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Size
import android.view.SurfaceView
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.ActionButtonsAdapter
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.captions.CaptionsBottomSheet
import com.fenriro.android.sdk.ve.timeline.captions.dialogs.CaptionsDeleteDialog
import com.fenriro.android.sdk.ve.timeline.captions.dialogs.CreateNewCaptionsDialog
import com.fenriro.android.sdk.ve.timeline.domain.EffectError
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEffectTimelineEditorAction
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.calculateDuration
import com.fenriro.sdk.veui.domain.EditorAlertType
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.StickerEffectCreationParams
import com.fenriro.sdk.veui.domain.TimelineViewProvider
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import com.fenriro.sdk.veui.domain.effects.isCaptionEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.OnObjectEffectEditorActionHandler
import com.fenriro.sdk.veui.ui.OnStickerEffectChangeHandler
import com.fenriro.sdk.veui.ui.OnTextEffectChangeHandler
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.widget.BoardView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineAction
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import kotlin.reflect.KClass
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Implements the text and sticker change handlers and both captions dialog callbacks, so the
 * activity and child dialogs can call back here; each of these forwards to the view model.
 */
class ObjectEffectEditorFragment : SdkBaseFragment(),
    OnTextEffectChangeHandler,
    OnStickerEffectChangeHandler,
    CaptionsDeleteDialog.Callback,
    CreateNewCaptionsDialog.Callback {

    companion object {
        const val TAG = "ObjectEffectEditorFragment"

        /**
         * Argument keys shared by newInstance and the lazy readers below; EXTRA_EFFECT_UUID is
         * read back in onAttach with getParcelable, so the stored uuid must be Parcelable or null.
         */
        const val EXTRA_VIDEO_RANGES = "EXTRA_VIDEO_RANGES"
        const val EXTRA_EFFECT_UUID = "EXTRA_EFFECT_UUID"
        const val EXTRA_EFFECT_TYPE = "EXTRA_EFFECT_TYPE"

        const val EXTRA_IS_CAPTIONS = "EXTRA_IS_CAPTIONS"

        /**
         * A null effect stores a null uuid under EXTRA_EFFECT_UUID; effectType is stored as its
         * Java Class, which is Serializable, and read back by the effectType property with
         * getSerializable.
         */
        @JvmStatic
        fun newInstance(
            videoRanges: VideoRangeList,
            effect: ObjectEffect?,
            effectType: KClass<out ObjectEffect>,
            isCaptions: Boolean
        ) =
            ObjectEffectEditorFragment().apply {
                arguments = bundleOf(
                    EXTRA_VIDEO_RANGES to videoRanges,
                    EXTRA_EFFECT_UUID to effect?.uuid,
                    EXTRA_EFFECT_TYPE to effectType.java,
                    EXTRA_IS_CAPTIONS to isCaptions
                )
            }
    }

    override val layoutId: Int = R.layout.fragment_timeline_editor

    /**
     * sharedViewModel scopes the view model to the hosting activity rather than to this fragment,
     * so any fragment of the same activity that asks for it gets this same instance.
     */
    internal val viewModel by sharedViewModel<ObjectEffectEditorViewModel>()

    /**
     * Evaluated on first use and never again; it throws if the fragment was built without the
     * ranges argument, for example when it was not created through newInstance.
     */
    private val videoRanges by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<VideoRangeList>(EXTRA_VIDEO_RANGES)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * Reads back the Class that newInstance stored; it is first evaluated in onAttach, so
     * arguments must already be set by then.
     */
    private val effectType: Class<out ObjectEffect> by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getSerializable(EXTRA_EFFECT_TYPE) as Class<out ObjectEffect>
    }

    /**
     * Falls back to false when the key is absent.
     */
    private val isCaptions: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getBoolean(EXTRA_IS_CAPTIONS, false)
    }

    /**
     * Enabled from construction and registered in onAttach with this fragment as lifecycle owner,
     * so it only intercepts back presses while the fragment is started and is removed when the
     * fragment is destroyed.
     */
    private val onBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (viewModel.containsChanges()) {
                showExitConfirmationDialog()
            } else {
                closeObjectEditor()
            }
        }
    }

    /**
     * Cancel reuses the back-press handler, so both paths show the same confirmation when there
     * are unsaved changes.
     */
    private val playbackControllerCallback = object : PlaybackControllerView.Callback {
        override fun cancel() {
            onBackCallback.handleOnBackPressed()
        }

        override fun switchPlayback() = viewModel.changePlayState()

        // Saves before popping, with no confirmation; the saved state must be in the view model
        // before this fragment leaves the back stack.
        override fun done() {
            viewModel.saveEffects()
            closeObjectEditor()
        }
    }

    /**
     * Built on first access in initView; the buttons offered depend on effectType, and the click
     * handler dispatches on the action's class.
     */
    private val actionButtonsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ActionButtonsAdapter(viewModel.getAvailableActions(effectType)) { action ->
            when {
                action is ObjectEffectTimelineEditorAction.AddText -> {
                    // When the view model says no effect can be added, the click is ignored and
                    // playback keeps its state.
                    if (!viewModel.availableToAddEffect()) {
                        return@ActionButtonsAdapter
                    }

                    // Pausing first keeps the position fixed while the text editor is open; the
                    // board is hidden until onTextEditorDone calls resetState to show it again.
                    viewModel.setPlayState(playing = false)

                    showBoard(visible = false)

                    // If the activity does not implement OnObjectEffectEditorActionHandler, the
                    // safe cast yields null and the click does nothing further.
                    val handler = requireActivity() as? OnObjectEffectEditorActionHandler
                    handler?.handleAddObjectEffect(ObjectEffect.TextEffect::class, null)
                }

                // Unlike AddText, the sticker path leaves the board visible.
                action is ObjectEffectTimelineEditorAction.AddSticker -> {
                    if (!viewModel.availableToAddEffect()) {
                        return@ActionButtonsAdapter
                    }
                    viewModel.setPlayState(playing = false)

                    val handler = requireActivity() as? OnObjectEffectEditorActionHandler
                    handler?.handleAddObjectEffect(ObjectEffect.StickerEffect::class, null)
                }

                action is ObjectEffectTimelineEditorAction.Edit -> {
                    // Edit only works on a selected text effect; any other selection, or none,
                    // returns. Caption text effects open the captions sheet instead of the text
                    // editor.
                    val effect = viewModel.selectedEffect.value as? ObjectEffect.TextEffect ?: return@ActionButtonsAdapter
                    val effectType = ObjectEffect.TextEffect::class
                    viewModel.setPlayState(false)
                    if (effect.isCaptionEffect()) {
                        showCaptionsPreviewBottomSheet()
                    } else {
                        showBoard(visible = false)
                        val handler = requireActivity() as? OnObjectEffectEditorActionHandler
                        handler?.handleAddObjectEffect(effectType, effect)
                    }
                }

                // Caption effects are deleted through CaptionsDeleteDialog, which calls back into
                // deleteAllCaptions or deleteSelectedCaption; other effects are deleted right
                // away.
                action is ObjectEffectTimelineEditorAction.Delete -> {
                    val effect = viewModel.selectedEffect.value as? ObjectEffect ?: return@ActionButtonsAdapter

                    if (effect.isCaptionEffect()) {
                        CaptionsDeleteDialog().show(childFragmentManager, "CaptionsDeleteDialog")
                    } else {
                        viewModel.deleteSelectedEffect()
                    }
                }

                // When captions already exist, captions playback is paused and the user must
                // confirm through CreateNewCaptionsDialog, whose onCaptionsRecreate does the
                // restart; otherwise the restart happens at once.
                action is ObjectEffectTimelineEditorAction.NewCaptions -> {
                    if (viewModel.containsCaptionsEffects()) {
                        viewModel.playCaptions(play = false)
                        CreateNewCaptionsDialog().show(childFragmentManager, "CreateNewCaptionsDialog")
                    } else {
                        viewModel.restartCaptions()
                        showCaptionsPreviewBottomSheet()
                    }
                }
            }
        }
    }

    /**
     * Connects TimelineContainerView to the view model; the duration limit and thumbnail aspect
     * are read from the view model on every access rather than cached.
     */
    private val timelineCallback = object : TimelineContainerView.ActionCallback {
        override val supportsScale: Boolean = true
        override val supportsTimePointers: Boolean = true
        override val supportsTimelineCountIncrement: Boolean = true
        override val minEffectDurationMs: Long
            get() = viewModel.minEffectDurationMs

        override val aspectRatio: Float
            get() = viewModel.provideThumbAspect()

        override fun onLoadThumbs(thumbParams: TimelineVideoContainerView.ThumbParams) {
            // Thumbnails are always requested for the full list of video ranges, not only the
            // visible part.
            viewModel.requestThumbs(thumbParams, videoRanges.data)
        }

        override fun onPositionChanged(positionMs: Long, pauseVideo: Boolean, fromUser: Boolean) {
            // The timeline reports Long milliseconds, and the view model takes them as an Int.
            viewModel.setVideoPosition(positionMs.toInt(), pauseVideo, fromUser)
        }

        override fun onEffectChanged(effect: TimedEffect) {
            // Uses a hard cast, so it relies on the timeline holding only the ObjectEffect items
            // submitted in observeData; changeEffectSelection instead uses a safe cast, so a null
            // or non-object effect clears the selection.
            viewModel.updateEffect(effect as ObjectEffect)
        }

        override fun recalculateEffect(effect: TimedEffect): TimedEffect? = null

        override fun changeEffectSelection(effect: TimedEffect?) {
            viewModel.changeEffectSelection(effect as? ObjectEffect)
        }

        override fun incrementTimelineCount(topIncrement: Boolean) {
            viewModel.incrementTimelineCount(topIncrement)
        }

        override fun shouldUpdateEffectViewImmediately(effect: TimedEffect): Boolean = false

        override fun onActionStarted(action: TimelineAction) {
            viewModel.onTimelineActionStarted()
        }

        override fun getFormattedDuration(durationMs: Long): String =
            viewModel.timelineDurationFormatter.format(durationMs)
    }

    /**
     * Only onStartAction and onEndAction reach the view model; onMove and onDelete are empty, so
     * coordinates are stored once, when a gesture ends.
     */
    private val boardActionCallback = object : BoardView.OnActionCallback {
        override fun getVideoSize() = viewModel.getPreferredVideoSize()

        override fun onStartAction(effect: ObjectEffect) {
            viewModel.selectEffect(effect)
        }

        override fun onEndAction(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams) {
            viewModel.updateEffectCoordinates(effect, coordinatesParams)
        }

        override fun onMove(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams) {
        }

        // A null effect means the click hit no effect, which clears the selection.
        override fun onClick(effect: ObjectEffect?) {
            if (effect != null) {
                viewModel.selectEffect(effect)
            } else {
                viewModel.removeEffectSelection()
            }
        }

        override fun onDelete(effect: ObjectEffect) {
        }
    }

    /**
     * Window insets are applied only to the timeline editor's root ConstraintLayout.
     */
    override fun getViewsToApplyInsets(): Sequence<View> = sequenceOf(
        requireView().findViewById<ConstraintLayout>(R.id.timelineEffectEditorParentView)
    )

    /**
     * Also called from onTextEditorDone to undo the board hiding done before opening the text
     * editor.
     */
    override fun resetState() {
        showBoard(visible = true)
    }

    override fun onTextEditorEffectChanged(effect: ObjectEffect.TextEffect) {
        viewModel.updateTextEffect(effect)
    }

    /**
     * A new text effect arrives already rendered as a bitmap, together with its appearance
     * parameters and starting scale.
     */
    override fun onTextEditorEffectAdded(
        bitmap: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        defaultScale: Float
    ) {
        viewModel.putTextEffect(bitmap, appearanceParams, defaultScale)
    }

    override fun onTextEditorEffectRemoved(effect: ObjectEffect.TextEffect) {
        viewModel.deleteEffect(effect)
    }

    override fun onTextEditorDone() {
        resetState()
    }

    override fun onStickerEffectAdded(params: StickerEffectCreationParams) {
        viewModel.putStickerEffect(params)
    }

    /**
     * The effect data and captions flag are set here, before onViewCreated calls prepare and the
     * observers start. The uuid is null when newInstance got no effect, and reading effectType
     * here also forces its lazy value.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        viewModel.initEffectData = (
            ObjectEffectEditorViewModel.ObjectEffectData(
                requireArguments().getParcelable(EXTRA_EFFECT_UUID),
                effectType
            )
        )
        viewModel.isCaptions = isCaptions

        requireActivity().onBackPressedDispatcher.addCallback(this, onBackCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same surface holder is passed to clearPlayerSurfaceHolder in onDestroyView.
        val holder = requireView().findViewById<SurfaceView>(R.id.timelineEffectEditorSurfaceView).holder
        viewModel.prepare(holder, videoRanges.data.toList())

        initView()
        observeData()

        // The board size is only known after layout. If the view is already laid out with no
        // layout pending, it is read at once; otherwise the first layout change reads it. For
        // example, a 1080 by 1500 board gives Size(1080, 1500).
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            val boardView = requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView)
            viewModel.setObjectEffectAreaSize(Size(boardView.width, boardView.height))

        } else {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing the listener first means the size is reported once, not on every
                    // later layout.
                    view.removeOnLayoutChangeListener(this)

                    val boardView = requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView)
                    viewModel.setObjectEffectAreaSize(Size(boardView.width, boardView.height))
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including when the fragment comes back into view from another
        // screen.
        viewModel.handleCanceledCaptionsState()
    }

    override fun onStop() {
        super.onStop()
        // The view model is stopped each time the fragment stops; nothing here restarts it in
        // onStart.
        viewModel.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The view is still set while onDestroyView runs, so requireView finds the surface; the
        // holder is cleared before release is called.
        val holder = requireView().findViewById<SurfaceView>(R.id.timelineEffectEditorSurfaceView).holder
        viewModel.clearPlayerSurfaceHolder(holder)
        viewModel.release()
    }

    /**
     * Callbacks are set on the timeline, playback controller and board before observeData starts
     * sending data to them.
     */
    private fun initView() {
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).actionCallback = timelineCallback

        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setVideoRanges(videoRanges.data)
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).updateTotalDuration(videoRanges.data.calculateDuration())
        // Resolved from Koin by its qualifier on first use, in the next statement.
        val timelineViewProvider: TimelineViewProvider by inject(named("objectEffectTimelineViewProvider"))
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setTimelineViewProvider(
            timelineViewProvider
        )
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setTimelineCount(viewModel.timelineCount)
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setMaxVisibleTimelineCount(viewModel.getMaxVisibleTimelineCount())
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).showVideoVolume(false)

        requireView().findViewById<PlaybackControllerView>(R.id.playbackView).callback = playbackControllerCallback

        requireView().findViewById<RecyclerView>(R.id.timelineEffectEditorActionButtonsRecyclerView).adapter = actionButtonsAdapter

        // The loader is resolved with the fragment's context as its parameter and handed to the
        // board.
        val imageLoader: ImageLoader by inject { parametersOf(requireContext()) }
        requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).setImageLoader(imageLoader)
        requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).onActionCallback = boardActionCallback

        requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).visibility = View.VISIBLE

        // The captions bottom sheet peek height depends on the timeline layout,
        // so it is updated whenever the timeline height changes.
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom - oldBottom != 0) {
                (requireActivity().supportFragmentManager.findFragmentByTag("CaptionsBottomSheet") as? CaptionsBottomSheet)
                    ?.updatePeekHeight(calculatePeekHeightOfCaptionBottomSheet())
            }
        }
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so it stops with the view; nonNull keeps null
     * values away from those that use it.
     */
    private fun observeData() {
        viewModel.playState.nonNull().observe(viewLifecycleOwner) {
            requireView().findViewById<PlaybackControllerView>(R.id.playbackView).play(it)
        }

        // The snackbar is shown only when getContentIfNotHandled returns an error; Video and
        // Effects errors share one message.
        viewModel.playbackError.nonNull().observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let { error ->

                val errorMessage = when (error) {
                    is PlaybackError.Init -> getString(R.string.err_editor_player_initializer)
                    is PlaybackError.Video -> getString(R.string.err_playback)
                    is PlaybackError.Effects -> getString(R.string.err_playback)
                }

                requireView().findViewById<CoordinatorLayout>(R.id.effectEditorParentView).showSnackbar(errorMessage, Snackbar.LENGTH_LONG)
            }
        }

        // The same position moves both the timeline pointer and the board, so the effects shown on
        // the board follow playback.
        viewModel.playerPositionMsData.nonNull().observe(viewLifecycleOwner) {
            requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setPlayerPosition(it.toLong())
            requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).setPosition(it.toLong())
        }

        viewModel.thumbsMetaData.nonNull().observe(viewLifecycleOwner) {
            if (it != null) {
                requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setThumbsMeta(it)
            }
        }

        // This is scoped to the view lifecycle. Collection is
        // suspended while the view is below STARTED, and it uses requireView for each update.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.indexedThumbBitmapFlow.collect { data ->
                requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setThumbs(data)
            }
        }

        // The timeline lists only effects of this editor's type. The count is set before the list
        // is submitted, and the edit buttons are visible only while that list is not empty.
        viewModel.getEffectListDataForType(effectType).nonNull().observe(viewLifecycleOwner) {
            requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setTimelineCount(viewModel.timelineCount)
            requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).submitEffectList(it)

            actionButtonsAdapter.switchEditButtonsVisible(it.isNotEmpty())
        }

        // The board receives effectListData, not the type-filtered list, converted to a set so
        // duplicates collapse.
        viewModel.effectListData.nonNull().observe(viewLifecycleOwner) {
            requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).setEffects(it.toSet())
        }

        // Observed without nonNull, so a cleared selection reaches the timeline and maps to an
        // empty action list that disables the edit buttons.
        viewModel.selectedEffect.observe(viewLifecycleOwner) {
            requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).setSelectedEffect(it)
            actionButtonsAdapter.setEnabledEditButtons(getAvailableActionsForEffect(it))
        }

        viewModel.addEffectActionAvailable.nonNull().observe(viewLifecycleOwner) { enabled ->
            actionButtonsAdapter.switchSourceButtonsEnabled(isEnabled = enabled)
        }

        viewModel.effectError.observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let(::showEffectError)
        }

        viewModel.screenViewportData.observe(viewLifecycleOwner) {
            requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).screenViewport = it
        }

        // The action's content only acts as a trigger; its value is never read. Text effects with
        // captions support do nothing here and wait for the action buttons.
        viewModel.initialObjectEditorFlowAction.observe(viewLifecycleOwner) { event ->
            event?.let {
                val action = event.getContentIfNotHandled()
                action?.let {
                    // Captions mode starts transcription right away; other effects, except text
                    // effects with captions support, open the effect creation flow
                    if (isCaptions) {
                        viewModel.transcribeCaptions()
                        showCaptionsPreviewBottomSheet()
                    } else if (!isTextEffectAndCaptionsFeatureSupported()) {
                        val handler = requireActivity() as? OnObjectEffectEditorActionHandler
                        handler?.handleAddObjectEffect(effectType.kotlin, null)
                    }
                }
            }
        }
    }

    /**
     * True only for text effects when the view model reports captions support.
     */
    private fun isTextEffectAndCaptionsFeatureSupported(): Boolean =
        effectType.kotlin == ObjectEffect.TextEffect::class && viewModel.getSupportsCaptionFeature()

    /**
     * Shown on the activity's fragment manager with the tag that the layout listener in initView
     * looks up to update the peek height.
     */
    internal fun showCaptionsPreviewBottomSheet() {
        CaptionsBottomSheet.newInstance(calculatePeekHeightOfCaptionBottomSheet()).show(
            requireActivity().supportFragmentManager,
            "CaptionsBottomSheet"
        )
    }

    /**
     * The peek height is the display height minus the playback controller's top in window
     * coordinates, plus the controller height. With a 2400 px display, the controller top at 1800
     * and a height of 120, the result is 2400 - 1800 + 120 = 720.
     */
    private fun calculatePeekHeightOfCaptionBottomSheet(): Int {
        val playbackControllerViewCoord = IntArray(2)
        requireView().findViewById<PlaybackControllerView>(R.id.playbackView).getLocationInWindow(playbackControllerViewCoord)
        val yCoordinateOfPlaybackControllerViewFromTopScreen = playbackControllerViewCoord[1]
        return Resources.getSystem().displayMetrics.heightPixels - yCoordinateOfPlaybackControllerViewFromTopScreen + requireView().findViewById<PlaybackControllerView>(R.id.playbackView).height
    }

    /**
     * Text effects allow Edit and Delete, stickers only Delete, and no selection allows nothing.
     */
    private fun getAvailableActionsForEffect(effect: ObjectEffect?): List<ObjectEffectTimelineEditorAction> =
        when (effect) {
            is ObjectEffect.TextEffect -> listOf(
                ObjectEffectTimelineEditorAction.Edit(),
                ObjectEffectTimelineEditorAction.Delete()
            )
            is ObjectEffect.StickerEffect -> listOf(
                ObjectEffectTimelineEditorAction.Delete()
            )
            else -> emptyList()
        }

    /**
     * The minimum duration is turned from milliseconds into seconds for the message, so 1500 ms is
     * shown as 1.5.
     */
    private fun showEffectError(effectError: EffectError) {
        val errorMessage = when (effectError) {
            is EffectError.InvalidDurationError ->
                getString(
                    R.string.error_invalid_duration_object_effect,
                    viewModel.getObjectEditorConfig().objectEffectMinDurationMs / 1_000f
                )
            is EffectError.NoSpaceError -> getString(R.string.error_no_space)
            else -> ""
        }
        requireView().findViewById<CoordinatorLayout>(R.id.effectEditorParentView).showSnackbar(errorMessage, Snackbar.LENGTH_LONG)
    }

    /**
     * INVISIBLE rather than GONE keeps the board's layout size, so the size given to the view
     * model stays valid.
     */
    internal fun showBoard(visible: Boolean) {
        requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Pops the parent fragment manager's back stack, which removes this editor when it was the top
     * entry.
     */
    private fun closeObjectEditor() {
        parentFragmentManager.popBackStack()
    }

    /**
     * Only the positive action discards changes and closes; a weak reference to the context is
     * passed to the dialog provider.
     */
    private fun showExitConfirmationDialog() {
        viewModel.confirmationDialogProvider.show(
            WeakReference(requireContext()), childFragmentManager, EditorAlertType.RESET_EFFECTS,
            positiveBlock = {
                viewModel.discardChanges()
                closeObjectEditor()
            }
        )
    }

    // Begin Captions dialogs callbacks
    override fun deleteAllCaptions() {
        // Called by CaptionsDeleteDialog after the Delete action on a caption effect.
        viewModel.deleteAllCaptions()
    }

    override fun deleteSelectedCaption() {
        viewModel.deleteSelectedCaption()
    }

    /**
     * Called by CreateNewCaptionsDialog; it matches the NewCaptions path taken when no captions
     * exist yet.
     */
    override fun onCaptionsRecreate() {
        viewModel.restartCaptions()
        showCaptionsPreviewBottomSheet()
    }
    // End Captions dialogs callbacks
}
