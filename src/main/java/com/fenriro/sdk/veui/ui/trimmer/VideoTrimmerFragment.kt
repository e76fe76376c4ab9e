/*
 * Runs the video trimming screen. It reads a list of video ranges, optional track data and
 * optional aspect settings from its arguments and passes them to VideoTrimmerViewModel. It then
 * renders that view model's LiveData and flows on a timeline, a single-range trimmer, a thumbnail
 * list, and aspect and transition pickers. Gestures from those widgets, adapters and buttons go
 * back into the view model, and the view model's State picks which panel is visible in
 * handleState. A trim result reaches TrimmerResultObserverImpl through resultData, and on success
 * it goes to ActionCallback.onTrimmerOpenEditor. The binding exists only between onCreateView and
 * onDestroyView, and onViewCreated runs setup, view wiring, prepare and then observers, in that
 * order.
 */
package com.fenriro.sdk.veui.ui.trimmer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Range
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.data.OnGalleryResultHandler
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.core.ext.whenStateAtLeast
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.core.ui.GalleryPermissionRequestConsumer
import com.fenriro.sdk.core.ui.GalleryPermissionRequestHandler
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.getPermissionsForStorage
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.permissionsGranted
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.setVisibleOrGoneWithAlpha
import com.fenriro.sdk.core.ui.ext.setVisibleOrInvisibleWithAlpha
import com.fenriro.sdk.core.ui.ext.showTopToast
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.transitions.TransitionData
import com.fenriro.sdk.veui.databinding.FragmentVideoTrimmerBinding
import com.fenriro.sdk.veui.domain.EditorAlertType
import com.fenriro.sdk.veui.ext.getBooleanFromAttr
import com.fenriro.sdk.veui.ui.iconAttrResId
import com.fenriro.sdk.veui.ui.TrimmerResultObserver
import com.fenriro.sdk.veui.ui.widget.TrimmerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineAction
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineMode
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import java.lang.ref.WeakReference

/**
 * Implements GalleryPermissionRequestConsumer so the host can report the storage permission result
 * back through onGalleryPermissionsGranted.
 */
class VideoTrimmerFragment : SdkBaseFragment(), GalleryPermissionRequestConsumer {

    /**
     * Implemented by the parent fragment or the host context, and resolved by helper in onAttach.
     * It extends GalleryPermissionRequestHandler so onAddVideoClicked can ask the host to request
     * storage permissions.
     */
    interface ActionCallback : GalleryPermissionRequestHandler {
        fun onTrimmerBack()
        /**
         * Called from addFromGallery, either at once for an empty list or after the view model has
         * applied the new ranges.
         */
        fun onTrimmerReady()
        /**
         * Invoked by TrimmerResultObserverImpl when the view model reports a successful trim
         * result.
         */
        fun onTrimmerOpenEditor(videoRanges: List<VideoRecordRange>, trackData: TrackData?)
    }

    override val layoutId: Int = R.layout.fragment_video_trimmer
    /**
     * Reads binding, so this is valid only while the view exists; insets go only to the surface
     * parent view.
     */
    override fun getViewsToApplyInsets(): Sequence<View> =
        sequenceOf(binding.trimmerSurfaceParentView)

    /**
     * The arguments bundle is filled by newInstance; this is null when no track data was passed,
     * and the same value is handed to prepare in onViewCreated and in resetState.
     */
    private val trackData: TrackData? by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable(EXTRA_TRACK_DATA)
    }

    /**
     * Optional aspect settings from the arguments, passed once to trimmerViewModel.setup; null
     * when the caller omitted them.
     */
    private val aspectRatio: AspectSettings? by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable(EXTRA_ASPECT_SETTINGS)
    }

    private var _binding: FragmentVideoTrimmerBinding? = null
    /**
     * requireNotNull throws IllegalArgumentException if this is used before onCreateView or after
     * onDestroyView nulls _binding.
     */
    private val binding get() = requireNotNull(_binding)
    private val trimmerViewModel: VideoTrimmerViewModel by viewModel()
    /**
     * Public and nullable: it is set in onAttach and cleared in onDetach, so every call site uses
     * a safe call and becomes a no-op while detached.
     */
    var actionCallback: ActionCallback? = null
    private var galleryResultHandler: OnGalleryResultHandler? = null

    /**
     * The setter reads binding, so it may be assigned only after inflation, as initViews does. It
     * keeps the button visible only if it was already visible and is also supported; for example,
     * false hides a visible button.
     */
    private var supportsPlayButton = false
        set(value) {
            field = value
            setPlayButtonVisibility(binding.trimPlayButton.isVisible)
        }

    /**
     * Selecting an aspect pauses playback first, then forwards the selection to the view model.
     */
    private val aspectsAdapter = AspectSettingsAdapter {selectedAspect ->
        trimmerViewModel.pauseVideo()
        trimmerViewModel.selectAspectSettings(selectedAspect)
    }

    private val transitionsAdapter = TransitionsAdapter {item ->
        trimmerViewModel.selectTransition(item)
    }

    private val timelineActionsAdapter = TrimmerActionButtonsAdapter {item ->
        trimmerViewModel.onActionSelected(item)
    }

    /**
     * Enabled from the start and registered in onAttach with the fragment as lifecycle owner. When
     * handleBackPressed returns false, the callback disables itself before re-dispatching the back
     * press, so the dispatcher passes it on instead of calling this callback again.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!handleBackPressed()) {
                isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Listener for the single-range trimmer view: it forwards range drags and thumbnail-size
     * requests to the view model.
     */
    private val singleTrimmerActionCallback = object : TrimmerView.ActionCallback {
        override fun onRangeChanged(
            range: Range<Long>,
            cursorPosition: Long,
            isChangingInProgress: Boolean
        ) {
            // The floating time label is moved before the view model update, using the same range;
            // isChangingInProgress tells the view model whether the drag is still under way.
            changeTrimmerPositionTextCoordinates(range)
            trimmerViewModel.updateTrimVideoRange(range, cursorPosition, true, isChangingInProgress)
        }

        override fun onLoadThumbs(thumbParams: TrimmerView.ThumbParams) {
            trimmerViewModel.setTrimmerThumbParams(thumbParams)
        }
    }

    /**
     * Bridges the timeline widget to the view model; the widget also reads configuration values
     * from it, such as the minimum range length, thumbnail aspect and duration formatting.
     */
    private val timelineCallback = object : TimelineContainerView.ActionCallback {

        // Read on each access, so the timeline always uses the current editor config value for the
        // shortest allowed range.
        override val minRangeDurationMs: Long
            get() = trimmerViewModel.editorConfig.trimmerMinSourceVideoDurationMs

        override fun onLoadThumbs(thumbParams: TimelineVideoContainerView.ThumbParams) {
            trimmerViewModel.setTimelineThumbParams(thumbParams)
        }

        override fun onVideoRangeChanged(range: VideoRecordRange) {
            trimmerViewModel.updateRange(range)
        }

        override fun onVideoRangeClicked(range: VideoRecordRange?) {
            trimmerViewModel.onVideoRangeClicked(range)
        }

        override fun onVideoRangeLongClicked(range: VideoRecordRange) {
            trimmerViewModel.showThumbs(range)
        }

        override fun onActionStarted(action: TimelineAction) {
            trimmerViewModel.onTimelineActionStarted()
        }

        override fun onTimelineDurationChanged(durationMs: Long) {
            trimmerViewModel.setTimelineDuration(durationMs)
        }

        override val aspectRatio: Float
            get() = trimmerViewModel.provideThumbAspect()

        // Scaling of the timeline is always reported as supported.
        override val supportsScale: Boolean = true

        override fun getFormattedDuration(durationMs: Long): String {
            return trimmerViewModel.timelineDurationFormatter.format(durationMs)
        }

        // Adding a video is allowed only when availableToAddNewSourcesData is exactly true; a null
        // value counts as not available.
        override fun onAddVideoClicked() {
            if (trimmerViewModel.availableToAddNewSourcesData.value == true) {
                // Playback is paused before the gallery or the permission request opens. Without
                // granted storage permissions the host is asked, and it later calls
                // onGalleryPermissionsGranted.
                trimmerViewModel.pauseVideo()
                val activity = requireActivity()
                if (activity.permissionsGranted(getPermissionsForStorage())) {
                    openGallery()
                } else {
                    actionCallback?.onGalleryPermissionsRequest()
                }
            } else {
                // When the source limit is reached, a snackbar shows the configured maximum; if
                // the context is gone, the message is an empty string.
                val msg = context?.getString(
                    R.string.err_trimmer_max_videos,
                    trimmerViewModel.editorConfig.maxMediaSources
                ) ?: ""
                binding.trimmerParentView.showSnackbar(msg)
            }
        }

        override fun onTransitionClicked(data: TransitionData) {
            // Unavailable transitions only show a toast; the transition picker opens only for
            // available ones.
            if (data.isAvailable) {
                trimmerViewModel.showTransitions(data)
            } else {
                context?.showTopToast(
                    getString(
                        R.string.err_transition_disabled,
                        CoreTimeUtils.milli2sec(500L)
                    )
                )
            }
        }

        // Timeline position changes reach the view model only while the preview is open.
        override fun onPositionChanged(positionMs: Long, pauseVideo: Boolean, fromUser: Boolean) {
            if (trimmerViewModel.isPreviewOpen()) {
                trimmerViewModel.setTimelinePosition(positionMs, pauseVideo)
            }
        }
    }

    /**
     * Lazy because it needs requireContext and the view model's trim rule, so it is first built
     * during observeData, after attach. The same instance is used for observe and removeObserver,
     * so removal always matches.
     */
    private val trimmerResultObserver by lazy(LazyThreadSafetyMode.NONE) {
        TrimmerResultObserverImpl(
            fragment = this,
            context = requireContext(),
            minDurationMs = trimmerViewModel.trimRule.minVideoDurationMs,
            maxDurationMs = trimmerViewModel.trimRule.maxVideoDurationMs
        )
    }

    /**
     * The image loader is injected by Koin with this fragment as its parameter.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(this) }

    /**
     * Lazy because it reads the view model's duration formatter; tapping a thumbnail selects that
     * video in the view model.
     */
    private val videoThumbAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ThumbsAdapter(
            imageLoader = imageLoader,
            durationFormatter = trimmerViewModel.timelineDurationFormatter,
            onThumbClicked = { position -> trimmerViewModel.thumbSelectVideo(position) }
        )
    }

    /**
     * Drag-and-drop callback for the thumbnail list. A move swaps the two videos in the view
     * model, and a selection change always calls thumbSelectVideo with the position, whatever
     * isSelected is.
     */
    private val videoThumbTouchCallback = object : DraggableVideoThumbCallback.ActionCallback {
        override fun onItemMoved(fromPosition: Int, toPosition: Int) {
            trimmerViewModel.swapVideo(fromPosition, toPosition)
        }

        // With a single thumbnail, size 1 gives false, so dragging stays off until at least two
        // videos are present.
        override fun isDraggingAllowed(): Boolean = videoThumbAdapter.currentList.size > 1

        override fun changeSelection(position: Int, isSelected: Boolean) {
            trimmerViewModel.thumbSelectVideo(position)
        }
    }

    /**
     * Callbacks are resolved here so they exist before any view is created, and the back callback
     * is tied to this fragment's lifecycle.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        actionCallback = helper<ActionCallback>()
        galleryResultHandler = helper<OnGalleryResultHandler>()
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    // Looks up the callback in the parent fragment first, then in the host context
    private inline fun <reified T> helper(): T? {
        val parent = parentFragment
        val hostContext = context
        // The parent fragment wins when both it and the host context implement T.
        return when {
            parent is T -> parent
            hostContext is T -> hostContext
            else -> {
                // Logs through Log.wtf and returns null instead of throwing, so the fragment keeps
                // running without that callback.
                if (hostContext == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else {
                    Log.wtf(javaClass.simpleName, "Can not get ${T::class.java.simpleName} callback")
                }
                null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model gets only a WeakReference, so it does not hold a strong reference to the
        // fragment.
        trimmerViewModel.onCreate(WeakReference(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentVideoTrimmerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onViewCreated")
        // The video list is required: a missing argument makes requireNotNull throw
        // IllegalArgumentException with this message.
        val videoRangeList = requireNotNull(
            requireArguments().getParcelable<VideoRangeList>(
                EXTRA_VIDEO_LIST
            )
        ) { "'parcelable' data must be set!" }

        // The session-restored flag defaults to false when absent; setup runs before initViews and
        // prepare so both see the configured view model.
        trimmerViewModel.setup(
            videoRangeList.data,
            requireArguments().getBoolean(EXTRA_SESSION_WAS_RESTORED, false),
            aspectRatio,
        )

        // Views and adapters are wired before prepare and observeData, so the first values
        // LiveData delivers on observe land on configured widgets.
        initViews()

        // Playback is prepared on the trimmer SurfaceView's holder together with the optional
        // track data.
        trimmerViewModel.prepare(binding.trimSurfaceView.holder, trackData)

        observeData()
    }

    override fun onResume() {
        super.onResume()
        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onResume")
    }

    override fun onStart() {
        super.onStart()
        trimmerViewModel.onStart()
    }

    override fun onStop() {
        super.onStop()
        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onStop")
        // Stopping pauses playback and stops the trimmer thread with false, the same flag the back
        // path passes as byUser = true.
        trimmerViewModel.pauseVideo()
        trimmerViewModel.stopTrimmerThread(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("VEFragmentsFlow", "VideoTrimmerFragment - onDestroyView")
        // The holder is cleared and resources released before _binding is nulled, because binding
        // throws once it is null.
        trimmerViewModel.clearSurfaceHolder(binding.trimSurfaceView.holder)
        trimmerViewModel.releaseResources()

        // cleanup all adapters
        binding.trimmerAspectsRecyclerView.adapter = null
        binding.trimmerTransitionsRecyclerView.adapter = null
        binding.trimmerTimelineActionButtonsRecyclerView.adapter = null
        binding.trimmerThumbsRecyclerView.adapter = null

        // From here on, any access to binding throws until the next onCreateView.
        _binding = null
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping both callbacks turns later safe calls into no-ops instead of reaching a
        // detached host.
        actionCallback = null
        galleryResultHandler = null
    }

    /**
     * Called by the host after a permission request; a denial does nothing.
     */
    override fun onGalleryPermissionsGranted(granted: Boolean) {
        if (granted) {
            openGallery()
        }
    }

    /**
     * Re-prepares playback on the same holder and track data, with the surface view hidden while
     * prepare runs.
     */
    override fun resetState() {
        binding.trimSurfaceView.visibility = View.GONE
        trimmerViewModel.prepare(binding.trimSurfaceView.holder, trackData)
        binding.trimSurfaceView.visibility = View.VISIBLE
    }

    /**
     * An empty list marks the trimmer ready at once; otherwise readiness is reported from the view
     * model's completion block after the ranges are applied.
     */
    fun addFromGallery(ranges: List<VideoRecordRange>) {
        if (ranges.isEmpty()) {
            actionCallback?.onTrimmerReady()
        } else {
            trimmerViewModel.applyResources(ranges) {
                actionCallback?.onTrimmerReady()
            }
        }
    }

    /**
     * Returns true when the press was consumed, by a cancel action or a dialog. The view model's
     * cancel action is tried first. Then, in single video mode with exactly two activity back
     * stack entries, a single-video reset dialog is shown; with unsaved changes, a reset-all
     * dialog. Otherwise the session is torn down and false lets the back callback re-dispatch.
     */
    fun handleBackPressed(): Boolean {
        var showDialog = true
        if (!trimmerViewModel.performCancelAction()) {
            when {
                trimmerViewModel.isSingleVideoMode
                        && (activity?.supportFragmentManager?.backStackEntryCount ?: 0) == 2 -> {
                    showResetDialog(EditorAlertType.RESET_SINGLE_VIDEO)
                }
                trimmerViewModel.hasChanges() -> {
                    showResetDialog(EditorAlertType.RESET_ALL)
                }
                else -> {
                    // The result observer is removed before declining and stopping, so resultData
                    // updates during teardown no longer reach TrimmerResultObserverImpl.
                    trimmerViewModel.resultData.removeObserver(trimmerResultObserver)
                    trimmerViewModel.resultData.value?.decline()
                    trimmerViewModel.stopTrimmerThread(
                        byUser = true
                    )
                    trimmerViewModel.clearCurrentSession()
                    showDialog = false
                }
            }
        }
        return showDialog
    }

    /**
     * The result observer is detached while the dialog is open. Cancel or back re-attaches it
     * through observeTrimResult, while confirm tears down the session and re-dispatches back with
     * the callback disabled so it is not handled here again.
     */
    private fun showResetDialog(type: EditorAlertType) {
        trimmerViewModel.resultData.removeObserver(trimmerResultObserver)
        trimmerViewModel.confirmationDialogProvider.show(
            context = WeakReference(requireContext()),
            fragmentManager = childFragmentManager,
            alertType = type,
            positiveBlock = {
                trimmerViewModel.resultData.value?.decline()
                trimmerViewModel.stopTrimmerThread(byUser = true)
                trimmerViewModel.clearCurrentSession()
                backPressedCallback.isEnabled = false
                activity?.onBackPressed()
            },
            negativeBlock = ::observeTrimResult,
            doOnBack = ::observeTrimResult,
        )
    }

    fun clearLastCreatedSlideshows() {
        trimmerViewModel.clearLastCreatedSlideshows()
    }

    /**
     * Connects widgets to callbacks and adapters; called once per view from onViewCreated.
     */
    private fun initViews() {
        binding.apply {
            trimmerTimelineView.apply {
                actionCallback = timelineCallback
                // The timeline runs in SINGLE mode with thumb params set directly and volume
                // hidden; transitions and the gallery button follow the editor config.
                mode = TimelineMode.SINGLE
                shouldSetThumbsParamsDirectly = true
                showVideoVolume(false)
                supportsTransitions(trimmerViewModel.editorConfig.supportsTransitions)
                setSupportsGallery(trimmerViewModel.editorConfig.supportsGalleryOnTrimmer)
            }
            // The one-fire-per-interval listeners drop repeated taps that arrive within the
            // listener's interval.
            trimPlayButton.setOneFirePerIntervalClickListener {
                trimmerViewModel.togglePlay()
            }
            singleTrimmerView.actionCallback = singleTrimmerActionCallback
            // Read from a theme attribute on the parent view's context; the setter then re-applies
            // the button's current visibility.
            supportsPlayButton = binding.trimmerParentView.context.getBooleanFromAttr(R.attr.trimmer_play_control_visible)
            trimAspectBtn.setOneFirePerIntervalClickListener {
                trimmerViewModel.showAspects()
            }
            trimmerActionCancelButton.setOneFirePerIntervalClickListener {
                actionCallback?.onTrimmerBack()
            }
            trimmerActionDoneButton.setOneFirePerIntervalClickListener {
                trimmerViewModel.performDoneAction()
            }
            // recyclers
            trimmerAspectsRecyclerView.adapter = aspectsAdapter
            // Removing item animators keeps submitList updates on the picker lists from animating.
            trimmerAspectsRecyclerView.itemAnimator = null
            trimmerTransitionsRecyclerView.adapter = transitionsAdapter
            trimmerTransitionsRecyclerView.itemAnimator = null
            trimmerTimelineActionButtonsRecyclerView.adapter = timelineActionsAdapter
            trimmerTimelineActionButtonsRecyclerView.itemAnimator = null
            // thumbs
            trimmerThumbsRecyclerView.layoutManager = LinearLayoutManager(
                context, RecyclerView.HORIZONTAL, false
            )
            trimmerThumbsRecyclerView.adapter = videoThumbAdapter
            (trimmerThumbsRecyclerView.itemAnimator)?.apply {
                // A zero change duration makes selection updates on the thumbnails redraw without
                // a crossfade.
                changeDuration = 0
            }
            // Attaches drag support to the thumbnail list through videoThumbTouchCallback.
            ItemTouchHelper(DraggableVideoThumbCallback(videoThumbTouchCallback)).apply {
                attachToRecyclerView(trimmerThumbsRecyclerView)
            }
        }
    }

    /**
     * Every observer uses viewLifecycleOwner, so all are removed when the view is destroyed and
     * added again on the next onViewCreated.
     */
    private fun observeData() {
        with(trimmerViewModel) {

            trimmerActions.observe(viewLifecycleOwner) { actions ->
                timelineActionsAdapter.submitList(actions)
            }

            timelineVideoData.nonNull().observe(viewLifecycleOwner) { data ->
                binding.trimmerTimelineView.setVideoRanges(data.ranges, data.transitions)
            }

            timelineSelectedRangeData.observe(viewLifecycleOwner) { selected ->
                binding.trimmerTimelineView.setSelectedRange(selected)
            }

            // Positions go to the single trimmer while trimming is open, and to the timeline
            // otherwise.
            playerPositionData.nonNull().observe(viewLifecycleOwner) { position ->
                if (isTrimOpen()) {
                    binding.singleTrimmerView.setPlayerPosition(position)
                } else {
                    binding.trimmerTimelineView.setPlayerPosition(position)
                }
            }

            availableToAddNewSourcesData.nonNull().observe(viewLifecycleOwner) { available ->
                binding.trimmerTimelineView.availableToAddNewSources(available)
            }

            // Only content not yet handled is shown. An Init error gets the player-initializer
            // message, and any other playback error gets the generic one.
            playbackError.nonNull().observe(viewLifecycleOwner, Observer { error ->
                error?.getContentIfNotHandled()?.let {
                    val errorMsg = if (it is PlaybackError.Init) {
                        getString(R.string.err_editor_player_initializer)
                    } else {
                        getString(R.string.err_playback)
                    }
                    binding.trimmerParentView.showSnackbar(errorMsg)
                }
            })

            actionsError.nonNull().observe(viewLifecycleOwner, Observer { error ->
                error?.getContentIfNotHandled()?.let { actionError ->
                    val strId = when (actionError) {
                        VideoTrimmerViewModel.ActionError.DELETE -> R.string.trimmer_error_delete
                        VideoTrimmerViewModel.ActionError.SPLIT -> R.string.trimmer_error_split
                    }

                    binding.trimmerParentView.showSnackbar(strId)
                }
            })

            trimmerParamsData.nonNull().observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let { params ->
                    binding.singleTrimmerView.setParams(params)
                }
            })

            // launchWhenStarted suspends collection while the view lifecycle is below STARTED, so
            // thumbnails arrive only on a started view.
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                trimmerViewModel.singleTrimmerThumbBitmapData.collect {
                    binding.singleTrimmerView.setThumbs(it)
                }
            }

            timelineThumbParams.nonNull().observe(viewLifecycleOwner, Observer { event ->
                event?.getContentIfNotHandled()?.let { meta ->
                    binding.trimmerTimelineView.setThumbsMeta(meta)
                }
            })

            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                trimmerViewModel.timelineThumbBitmapData.collect {
                    binding.trimmerTimelineView.setThumbs(it)
                }
            }

            rotation.nonNull().observe(viewLifecycleOwner) { rotation ->
                binding.singleTrimmerView.setThumbsRotation(rotation)
            }

            stateData.nonNull().observe(viewLifecycleOwner) { state ->
                handleState(state)
            }

            durationResultData.nonNull().observe(viewLifecycleOwner) { result ->
                binding.trimmerTimelineView.updateTotalDuration(result.durationList.sum())
                binding.singleTrimmerTotalTimeView.text = timelineCallback.getFormattedDuration(
                    result.changedVideoDurationMs
                )
            }

            playState.nonNull().observe(viewLifecycleOwner) { state ->
                val resId = state.iconAttrResId
                if (resId != null) {
                    binding.trimPlayButton.setImageResource(requireContext().getResIdFromAttr(resId))
                }
            }

            // Also called again after a reset dialog is cancelled or dismissed with back, to
            // re-attach the result observer.
            observeTrimResult()

            aspectSettingsData.nonNull().observe(viewLifecycleOwner) { aspects ->
                aspectsAdapter.submitList(aspects) {
                    whenStateAtLeast(Lifecycle.State.CREATED) {
                        if (aspects.isNotEmpty()) {
                            val currentAspect = aspects.firstOrNull { it.checked } ?: aspects.last()
                            binding.trimmerAspectsRecyclerView.smoothScrollToPosition(aspects.indexOf(currentAspect))
                        }
                    }
                }
            }

            checkableTransitions.nonNull().observe(viewLifecycleOwner) { transitions ->
                transitionsAdapter.submitList(transitions) {
                    whenStateAtLeast(Lifecycle.State.CREATED) {
                        if (transitions.isNotEmpty()) {
                            val currentTransition =
                                transitions.firstOrNull { it.checked } ?: transitions.last()
                            binding.trimmerTransitionsRecyclerView.smoothScrollToPosition(
                                transitions.indexOf(currentTransition)
                            )
                        }
                    }
                }
            }

            checkableVideoThumbs.nonNull().observe(viewLifecycleOwner) { videoThumbs ->
                videoThumbAdapter.submitList(videoThumbs)
            }
        }
    }

    /**
     * Adding the same observer with the same owner again is ignored by LiveData.
     * viewLifecycleOwner throws when there is no view, so this must run while the view exists.
     */
    fun observeTrimResult() {
        trimmerViewModel.resultData.observe(viewLifecycleOwner, trimmerResultObserver)
    }

    /**
     * Each state sets the visibility of the panels it uses; buttons use gone, other views keep
     * their layout space. Preview shows the timeline and action buttons, and shows the play button
     * only if supported. Trimmer and Aspects leave the play button as it is, while Thumbs and
     * Transitions hide it.
     */
    private fun handleState(state: VideoTrimmerViewModel.State) {
        binding.run {
            when (state) {
                is VideoTrimmerViewModel.State.Preview -> {
                    trimAspectBtn.setVisibleOrGoneWithAlpha(state.aspectVisibility)
                    trimmerTimelineActionButtonsRecyclerView.setVisibleOrInvisibleWithAlpha(true)
                    trimmerTimelineView.setVisibleOrInvisibleWithAlpha(true)
                    singleTrimmerView.setVisibleOrInvisibleWithAlpha(false)
                    singleTrimmerTotalTimeView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerAspectsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerTransitionsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerThumbsHintText.setVisibleOrInvisibleWithAlpha(false)
                    trimmerThumbsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimPlayButton.setVisibleOrGoneWithAlpha(supportsPlayButton)
                }
                is VideoTrimmerViewModel.State.Trimmer -> {
                    // The trimmer is put into its trimming state before it is faded in.
                    singleTrimmerView.setTrimmerState(true)
                    singleTrimmerView.setVisibleOrInvisibleWithAlpha(true)
                    singleTrimmerTotalTimeView.setVisibleOrInvisibleWithAlpha(true)
                    trimAspectBtn.setVisibleOrGoneWithAlpha(false)
                    trimmerTimelineActionButtonsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerTimelineView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerAspectsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerTransitionsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerThumbsHintText.setVisibleOrInvisibleWithAlpha(false)
                    trimmerThumbsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                }
                is VideoTrimmerViewModel.State.Aspects -> {
                    trimmerAspectsRecyclerView.setVisibleOrInvisibleWithAlpha(true)
                    trimAspectBtn.setVisibleOrGoneWithAlpha(false)
                    trimmerTimelineActionButtonsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerTimelineView.setVisibleOrInvisibleWithAlpha(false)
                    singleTrimmerView.setVisibleOrInvisibleWithAlpha(false)
                    singleTrimmerTotalTimeView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerThumbsHintText.setVisibleOrInvisibleWithAlpha(false)
                    trimmerThumbsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerTransitionsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                }
                is VideoTrimmerViewModel.State.Thumbs -> {
                    trimmerThumbsRecyclerView.setVisibleOrInvisibleWithAlpha(true)
                    trimmerThumbsHintText.setVisibleOrInvisibleWithAlpha(true)
                    trimAspectBtn.setVisibleOrGoneWithAlpha(false)
                    trimPlayButton.setVisibleOrGoneWithAlpha(false)
                    trimmerTimelineActionButtonsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerTimelineView.setVisibleOrInvisibleWithAlpha(false)
                    singleTrimmerView.setVisibleOrInvisibleWithAlpha(false)
                    singleTrimmerTotalTimeView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerAspectsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerTransitionsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                }
                is VideoTrimmerViewModel.State.Transitions -> {
                    trimmerTransitionsRecyclerView.setVisibleOrInvisibleWithAlpha(true)
                    trimPlayButton.setVisibleOrGoneWithAlpha(false)
                    trimAspectBtn.setVisibleOrGoneWithAlpha(false)
                    trimmerTimelineActionButtonsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerTimelineView.setVisibleOrInvisibleWithAlpha(false)
                    singleTrimmerView.setVisibleOrInvisibleWithAlpha(false)
                    singleTrimmerTotalTimeView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerAspectsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                    trimmerThumbsHintText.setVisibleOrInvisibleWithAlpha(false)
                    trimmerThumbsRecyclerView.setVisibleOrInvisibleWithAlpha(false)
                }
            }
        }
    }

    /**
     * There are two paths: a RequestUi result has its intent handled by the view model, with the
     * picked URIs returned to a callback; a Content result carries the URIs directly. Both send
     * them to the gallery handler in ADD_TO_TRIMMER mode, with null becoming an empty list.
     */
    private fun openGallery() {
        when (val result = trimmerViewModel.requestMediaContent(requireContext())) {
            is ContentFeatureProvider.Result.RequestUi -> {
                trimmerViewModel.handleMediaData(WeakReference(this), result.intent) { uris ->
                    galleryResultHandler?.handleGalleryResult(
                        OpenGalleryMode.ADD_TO_TRIMMER,
                        uris ?: emptyList()
                    )
                }
            }
            is ContentFeatureProvider.Result.Content -> {
                // The cast is unchecked: element types of the content list are not verified here.
                @Suppress("UNCHECKED_CAST")
                val uris = result.content as List<Uri>?
                galleryResultHandler?.handleGalleryResult(
                    OpenGalleryMode.ADD_TO_TRIMMER,
                    uris ?: emptyList()
                )
            }
            else -> Log.d("VEFragmentsFlow", "FeatureProvider result is NULL")
        }
    }

    private fun setPlayButtonVisibility(isVisible: Boolean) {
        // The button is shown only when visibility is requested and the theme supports it.
        binding.trimPlayButton.isVisible = isVisible && supportsPlayButton
    }

    /**
     * Places the time label above the handle being dragged and shows that handle's time.
     */
    private fun changeTrimmerPositionTextCoordinates(contentRange: Range<Long>) {
        // mode 1 moves the left handle, mode 2 the right one
        val durationMs: Long = when (binding.singleTrimmerView.mode) {
            1 -> {
                contentRange.lower
            }
            2 -> {
                contentRange.upper
            }
            else -> {
                null
            }
        } ?: run {
            binding.singleTrimmerCurrentTimeView.isVisible = false
            return
        }

        // Without an active range, nothing is computed and the label keeps its previous state.
        val activeVideoRecordRange = trimmerViewModel.activeVideoRecordRange ?: return
        val marginStart = (binding.singleTrimmerView.layoutParams as? ViewGroup.MarginLayoutParams)
            ?.let { MarginLayoutParamsCompat.getMarginStart(it) } ?: 0
        // The handle time as a fraction of the active range's duration is scaled to the image
        // width, then offset by the trimmer's start margin and image start. For example, 2000 of
        // 8000 ms with width 800, margin 16 and start 24 gives 240.
        val deltaX =
            durationMs.toFloat() / activeVideoRecordRange.durationMs * binding.singleTrimmerView.imageAreaWidth +
                    marginStart + binding.singleTrimmerView.imageAreaStart

        with(binding.singleTrimmerCurrentTimeView) {
            // Subtracting half the label width centres it on the computed x.
            x = deltaX - width / 2
            // The label's bottom edge rests on the trimmer's top, offset by the label's own bottom
            // margin.
            y =
                binding.singleTrimmerView.y - ((layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
            text = trimmerViewModel.timelineDurationFormatter.format(durationMs)
        }
        binding.singleTrimmerCurrentTimeView.isVisible = true
    }

    /**
     * Holds the fragment strongly and reads its binding. It is observed only through
     * viewLifecycleOwner, so its callbacks run while the view exists.
     */
    private class TrimmerResultObserverImpl(
        private val fragment: VideoTrimmerFragment,
        context: Context,
        minDurationMs: Long,
        maxDurationMs: Long
    ) : TrimmerResultObserver(
        context,
        minDurationMs,
        maxDurationMs
    ) {

        override fun doOnSuccess(success: VideoTrimmerViewModel.TrimmerResult.Success) {
            // Forwards the final ranges and track data to the host; nothing happens while no
            // callback is attached.
            fragment.actionCallback?.onTrimmerOpenEditor(success.videoRecordRanges, success.trackData)
        }

        override fun doOnProgress() {
            with(fragment.binding) {
                // Shows the wait overlay with the loading text while the result is being produced.
                trimmerWaitDialog.visibility = View.VISIBLE
                trimmerWaitDialog.setText(R.string.alert_loading)
            }
        }

        override fun doOnFailure(failure: Failure) {
            // Hides the wait overlay; a snackbar appears only when the failure carries a message.
            fragment.binding.trimmerWaitDialog.visibility = View.GONE
            failure.message?.let {
                fragment.binding.trimmerParentView.showSnackbar(it)
            }
        }
    }

    companion object {
        const val TAG = "VideoTrimmerFragment"

        const val EXTRA_VIDEO_LIST = "EXTRA_VIDEO_LIST"
        const val EXTRA_TRACK_DATA = "EXTRA_TRACK_DATA"
        const val EXTRA_SESSION_WAS_RESTORED = "EXTRA_SESSION_WAS_RESTORED"
        const val EXTRA_ASPECT_SETTINGS = "EXTRA_ASPECT_SETTINGS"

        /**
         * Stores all inputs in the arguments bundle read by the lazy properties and onViewCreated;
         * the aspect settings are optional and default to null.
         */
        fun newInstance(videos: VideoRangeList,
                        trackData: TrackData?,
                        sessionWasRestored: Boolean,
                        aspectSettings: AspectSettings? = null): VideoTrimmerFragment {
            return VideoTrimmerFragment().apply {
                arguments = bundleOf(
                    EXTRA_VIDEO_LIST to videos,
                    EXTRA_TRACK_DATA to trackData,
                    EXTRA_SESSION_WAS_RESTORED to sessionWasRestored,
                    EXTRA_ASPECT_SETTINGS to aspectSettings,
                )
            }
        }
    }

}
