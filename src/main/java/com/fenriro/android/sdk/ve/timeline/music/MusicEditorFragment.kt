/*
 * Hosts a timeline editor for adding music tracks and voice recordings over a list of video
 * ranges, with a player drawn on a SurfaceView. The fragment reads the ranges from its arguments,
 * has the view model prepare the player on the surface, and then connects the timeline, playback
 * controller, voice recording widgets and action buttons to view-model calls. The view model
 * reports back through LiveData events and a thumbnail flow. Its view state decides which panels
 * are shown: music editing, recording, reviewing a recording, or editing video volume. Back
 * presses from the system, the playback controller and the voice controller all go through the
 * view model, which posts an event that this fragment answers by either confirming or closing.
 */
package com.fenriro.android.sdk.ve.timeline.music

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.ActionButtonsAdapter
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEffectTimelineEditorAction
import com.fenriro.android.sdk.ve.timeline.domain.EffectError
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import com.fenriro.android.sdk.ve.timeline.music.domain.MusicEffectError
import com.fenriro.android.sdk.ve.timeline.music.widget.VoiceRecordingButton
import com.fenriro.android.sdk.ve.timeline.music.widget.VoiceRecordingControllerView
import com.fenriro.sdk.core.data.AnimationProvider
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackDataValidationResult
import com.fenriro.sdk.core.ext.getDescription
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.OnMusicTrackHandler
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.calculateDuration
import com.fenriro.sdk.veui.domain.EditorAlertType
import com.fenriro.sdk.veui.domain.TimelineViewProvider
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineAction
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineMode
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.qualifier.named

/**
 * Implements OnMusicTrackHandler so that externally picked tracks arrive in handleMusicTrack.
 * Implements EditVolumeBottomSheet.Callback so that the volume sheet shown on childFragmentManager
 * reports its slider value and its dismissal here.
 */
class MusicEditorFragment : SdkBaseFragment(), OnMusicTrackHandler, EditVolumeBottomSheet.Callback {

    /**
     * Every requireView().findViewById call below assumes its id exists in this layout. A missing
     * id yields null, which fails at the first property set or method call on it.
     */
    override val layoutId: Int = R.layout.fragment_timeline_editor

    /**
     * Obtained through Koin's sharedViewModel, so the instance is scoped to the hosting activity
     * rather than to this fragment.
     */
    internal val viewModel: MusicEditorViewModel by sharedViewModel()
    /**
     * Read lazily on the main thread only. The first access is in onViewCreated. It throws
     * IllegalArgumentException if the fragment was created without the EXTRA_VIDEO_RANGES argument
     * that newInstance sets.
     */
    private val videoRanges by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<VideoRangeList>(EXTRA_VIDEO_RANGES)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }
    /**
     * Registered as a property initializer, so the launcher exists before the fragment is created,
     * as the Activity Result API requires. The lambda gets the grant result: if the permission is
     * granted, voice recording opens; if denied, nothing happens.
     */
    internal val requestPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                viewModel.handleOpenVoiceRecording()
            }
        }

    /**
     * Cancel takes the same path as a system back press, so unsaved changes are confirmed the same
     * way in both cases.
     */
    private val playbackControllerCallback = object : PlaybackControllerView.Callback {
        override fun cancel() {
            viewModel.handleOnBackPressed()
        }

        override fun switchPlayback() {
            viewModel.changePlayState()
        }

        override fun done() {
            // Effects are saved before closeMusicEditor notifies the view model and pops this
            // fragment, so the save happens while the editor is still on the back stack.
            viewModel.saveMusicEffects()
            closeMusicEditor()
        }
    }

    /**
     * Forwards the start and stop of a recording to the view model. The resulting
     * applyingVoiceRecording event is what drives the button animation and the timeline's apply
     * range in observeData.
     */
    private val voiceRecordingButtonCallback = object : VoiceRecordingButton.Callback {
        override fun onStartVoiceRecording() {
            viewModel.startApplyingVoiceRecording()
        }

        override fun onStopVoiceRecording() {
            viewModel.stopApplyingVoiceRecording()
        }
    }

    /**
     * Used only while the view state is START_VOICE_RECORDING or STOP_VOICE_RECORDING, which are
     * the states in which this controller view is made visible.
     */
    private val voiceRecordingControllerCallback = object : VoiceRecordingControllerView.Callback {
        override fun cancel() {
            viewModel.handleOnBackPressed()
        }

        override fun reset() {
            viewModel.resetVoiceRecording()
        }

        override fun done() {
            viewModel.onVoiceRecordingDone()
        }
    }

    /**
     * Built lazily because it needs viewModel.getAvailableActions(). The first access is the
     * adapter assignment in initView, after the view model has been prepared.
     */
    private val actionButtonsAdapter: ActionButtonsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ActionButtonsAdapter(
            buttons = viewModel.getAvailableActions(),
            onActionClick = { editAction ->
                when (editAction) {
                    is MusicEffectTimelineEditorAction.AddEffect,
                    is MusicEffectTimelineEditorAction.AddTrack -> {
                        // If availableToAddEffect() returns false, the click is ignored without
                        // feedback here.
                        if (viewModel.availableToAddEffect()) {
                            pickMusicTrack(editAction)
                        }
                    }
                    is MusicEffectTimelineEditorAction.AddVoiceRecording -> {
                        // RECORD_AUDIO is checked on every click. If it is already granted,
                        // recording opens at once. Otherwise the system prompt is launched and the
                        // callback registered above continues the flow.
                        val areReadPermissionsGranted = ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED

                        if (areReadPermissionsGranted) {
                            viewModel.handleOpenVoiceRecording()
                        } else {
                            requestPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                    is MusicEffectTimelineEditorAction.Edit -> {
                        // Both bottom sheets are shown on childFragmentManager under a fixed tag.
                        EditTrackBottomSheet.newInstance().show(childFragmentManager, "EditTrackBottomSheet")
                    }
                    is MusicEffectTimelineEditorAction.Effects -> {
                        EditEqualizerEffectsBottomSheet.newInstance().show(childFragmentManager, "EditEqualizerEffectsBottomSheet")
                    }
                    is MusicEffectTimelineEditorAction.Delete -> {
                        viewModel.deleteSelectedEffect()
                    }
                    is MusicEffectTimelineEditorAction.Volume -> {
                        // Only changes the view state. The viewState observer then calls
                        // prepareUiToEditVideoVolume, which opens the sheet, and dismissing the
                        // sheet sets EDIT_MUSIC again in onEditVolumeBottomSheetDismissed.
                        viewModel.setViewState(MusicEditorViewModel.MusicEditorViewState.EDIT_VIDEO_VOLUME)
                    }
                }
            })
    }

    /**
     * Enabled from creation, and tied to this fragment's lifecycle in onAttach. While the fragment
     * is started, it takes every system back press instead of the default pop.
     */
    private val onBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            viewModel.handleOnBackPressed()
        }
    }

    /**
     * Only the root ConstraintLayout receives window insets.
     */
    override fun getViewsToApplyInsets(): Sequence<View> =
        sequenceOf(requireView().findViewById<ConstraintLayout>(R.id.timelineEffectEditorParentView))

    /**
     * Callback for processing a music track which was provided by
     * external music content provider
     */
    override fun handleMusicTrack(trackData: TrackData?) {
        // A null track is ignored. A non-null track is validated by its local URI against the
        // configured minimum audio duration, and only ACCEPTABLE tracks are added. For any other
        // result, a snackbar is shown if the result has a description; if the description is null,
        // nothing is shown.
        trackData?.let {
            when (val validationResult = viewModel.trackDataValidator.validateByUri(trackData.localUri, viewModel.musicEditorConfig.minAudioDurationMs)) {
                TrackDataValidationResult.ACCEPTABLE -> {
                    handleProvidedTrack(trackData)
                }
                else -> {
                    // Show validation error
                    validationResult.getDescription(requireContext())?.let { description ->
                        requireView().findViewById<CoordinatorLayout>(R.id.effectEditorParentView).showSnackbar(description)
                    }
                }
            }

        }
    }

    /**
     * The sheet reports percent and the view model takes a fraction, for example 75 becomes 0.75f.
     */
    override fun onVolumeChanged(value: Int) {
        viewModel.setVideoVolume(value / 100f)
    }

    override fun onEditVolumeBottomSheetDismissed() {
        viewModel.setViewState(MusicEditorViewModel.MusicEditorViewState.EDIT_MUSIC)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Passing this as the lifecycle owner means the callback is removed automatically when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A WeakReference is passed so that the activity-scoped view model does not keep this
        // fragment reachable.
        viewModel.onCreate(WeakReference(this))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The player gets its surface holder and the ranges before initView and observeData run,
        // so the callbacks and observers set up there act on a prepared player.
        viewModel.prepare(
            surfaceHolder = requireView().findViewById<SurfaceView>(R.id.timelineEffectEditorSurfaceView).holder,
            videoRanges = videoRanges.data.toList()
        )
        initView()
        observeData()
    }

    override fun onPause() {
        super.onPause()
        // Stops the recording button's timer animation whenever the fragment leaves the
        // foreground.
        requireView().findViewById<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn).cancelTimerAnimation()
    }

    override fun onStop() {
        super.onStop()
        // Playback stops when the fragment is no longer visible. Nothing here restarts it in
        // onStart.
        viewModel.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The surface holder is detached from the player before the view model is released. The
        // view is still attached during onDestroyView, so requireView() succeeds here.
        viewModel.clearPlayerSurfaceHolder(surfaceHolder = requireView().findViewById<SurfaceView>(R.id.timelineEffectEditorSurfaceView).holder)
        viewModel.release()
    }

    private fun initView() {
        // Although wrapped in lazy, the value is read immediately on the next line, so the Koin
        // lookup by qualifier happens during initView.
        val timerAnimationProvider =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getKoinScope().get<AnimationProvider>(named("voiceRecordTimerAnimationProvider")) }
        requireView().findViewById<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn).setTimerAnimationProvider(timerAnimationProvider.value)

        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).apply {
            setVideoRanges(videoRanges.data)
            actionCallback = (object : TimelineContainerView.ActionCallback {
                // The timeline's minimum effect length is the same minimum used to validate picked
                // tracks in handleMusicTrack.
                override val minEffectDurationMs: Long
                    get() = viewModel.musicEditorConfig.minAudioDurationMs
                override val aspectRatio: Float
                    get() = viewModel.provideThumbAspect()

                override fun onLoadThumbs(thumbParams: TimelineVideoContainerView.ThumbParams) {
                    viewModel.requestThumbs(thumbParams, videoRanges.data)
                }

                override fun onPositionChanged(positionMs: Long, pauseVideo: Boolean, fromUser: Boolean) {
                    // The position is narrowed from Long to Int milliseconds for the view model.
                    viewModel.setVideoPosition(positionMs.toInt(), pauseVideo, fromUser)
                }

                override fun onEffectChanged(effect: TimedEffect) {
                    // Hard casts assume the timeline only holds EditorMusicEffect instances. Any
                    // other TimedEffect throws ClassCastException.
                    viewModel.updateEffect(effect as EditorMusicEffect)
                }

                override fun recalculateEffect(effect: TimedEffect): TimedEffect? =
                    viewModel.recalculateEffect(effect as EditorMusicEffect)

                override fun changeEffectSelection(effect: TimedEffect?) {
                    // A safe cast is used here, so a null selection, or a non-music effect,
                    // reaches the view model as null.
                    viewModel.changeEffectSelection(effect as? EditorMusicEffect)
                }

                override fun onVideoRangeClicked(range: VideoRecordRange?) {}

                override fun onActionStarted(action: TimelineAction) {
                    viewModel.onTimelineActionStarted()
                }

                // Every effect change is pushed to its view immediately. Time pointers, adding
                // timeline rows and scaling are all turned off, which is why
                // incrementTimelineCount does nothing.
                override fun shouldUpdateEffectViewImmediately(effect: TimedEffect): Boolean = true

                override val supportsTimePointers: Boolean
                    get() = false
                override val supportsTimelineCountIncrement: Boolean
                    get() = false
                override val supportsScale: Boolean
                    get() = false

                override fun incrementTimelineCount(topIncrement: Boolean) {}

                override fun getFormattedDuration(durationMs: Long): String =
                    viewModel.timelineDurationFormatter.format(durationMs)
            })

            val timelineViewProvider =
                lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getKoinScope().get<TimelineViewProvider>(named("musicEffectTimelineViewProvider")) }
            setTimelineViewProvider(timelineViewProvider.value)
            // The number of timeline rows comes from the editor config.
            setTimelineCount(viewModel.musicEditorConfig.musicTimelineCount)
            showVideoVolume(true)
            // The timeline's total length is computed from the same ranges the player was prepared
            // with.
            updateTotalDuration(videoRanges.data.calculateDuration())
        }
        requireView().findViewById<PlaybackControllerView>(R.id.playbackView)
            .callback = playbackControllerCallback
        requireView().findViewById<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn)
            .callback = voiceRecordingButtonCallback
        requireView().findViewById<VoiceRecordingControllerView>(R.id.voiceRecordingControllerView)
            .callback = voiceRecordingControllerCallback

        requireView().findViewById<RecyclerView>(R.id.timelineEffectEditorActionButtonsRecyclerView)
            .adapter = actionButtonsAdapter

        // Called before observeData registers its observers. LiveData gives a new observer the
        // latest value, so the volume label still gets this initial value.
        viewModel.setupInitialVideoVolume()
    }

    private fun observeData() {
        // Every observer is bound to viewLifecycleOwner, so it detaches in onDestroyView and is
        // added again if the view is recreated.
        viewModel.playState
            .nonNull()
            .observe(viewLifecycleOwner) {
                requireView().findViewById<PlaybackControllerView>(R.id.playbackView).play(it)
            }

        viewModel.playbackError
            .nonNull()
            .observe(viewLifecycleOwner, Observer {
                // Errors arrive wrapped in a single-use event. The message is shown only the first
                // time the content is taken, even if the observer is attached again.
                it?.getContentIfNotHandled()?.let {
                    // Init errors get their own message; Video and Effects errors share the
                    // generic playback message.
                    val errorMessageStringRes = when (it) {
                        is PlaybackError.Init -> R.string.err_editor_player_initializer
                        is PlaybackError.Video,
                        is PlaybackError.Effects -> R.string.err_playback
                    }

                    requireView().findViewById<CoordinatorLayout>(R.id.effectEditorParentView)
                        .showSnackbar(getString(errorMessageStringRes))
                }
            })

        viewModel.viewState
            .nonNull()
            .observe(viewLifecycleOwner) {
                // Each view state maps to exactly one prepareUi method, which sets the visibility
                // of panels and the touch mode of the timeline.
                when (it) {
                    MusicEditorViewModel.MusicEditorViewState.EDIT_MUSIC -> prepareUiToEditMusic()
                    MusicEditorViewModel.MusicEditorViewState.START_VOICE_RECORDING -> prepareUiToRecordVoice()
                    MusicEditorViewModel.MusicEditorViewState.STOP_VOICE_RECORDING -> prepareUiToEditRecordVoice()
                    MusicEditorViewModel.MusicEditorViewState.EDIT_VIDEO_VOLUME -> prepareUiToEditVideoVolume()
                }
            }

        viewModel.playerPositionMsData
            .nonNull()
            .observe(viewLifecycleOwner) {
                requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                    .setPlayerPosition(it.toLong())
            }

        viewModel.thumbsMetaData
            .nonNull()
            .observe(viewLifecycleOwner) {
                it?.let {
                    requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                        .setThumbsMeta(it)
                }
            }

        // launchWhenStarted suspends the collection while the view lifecycle is below STARTED and
        // resumes it when started again.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.indexedThumbBitmapFlow.collect {
                requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                    .setThumbs(it)
            }
        }

        // This is where every back-press path ends. If the view model reports changes, a
        // confirmation dialog is shown; otherwise the editor closes at once.
        viewModel.backPressedCallback
            .observe(viewLifecycleOwner) {
                it?.getContentIfNotHandled()?.let {
                    if (viewModel.containsChanges()) {
                        showExitConfirmationDialog()
                    } else {
                        closeMusicEditor()
                    }
                }
            }

        // isApplying switches both the button animation and whether the timeline starts or stops
        // drawing the recording at atPosition.
        viewModel.applyingVoiceRecording
            .observe(viewLifecycleOwner) {
                it?.getContentIfNotHandled()?.let {
                    requireView().findViewById<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn)
                        .play(it.isApplying)
                    if (it.isApplying) {
                        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                            .startApplyingEffect(it.atPosition)
                    } else {
                        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                            .stopApplyingEffect(it.atPosition)
                    }
                }
            }

        // The edit buttons are shown only while at least one effect exists. An empty list hides
        // them.
        viewModel.effectListData
            .nonNull()
            .observe(viewLifecycleOwner) {
                requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                    .submitEffectList(it)
                actionButtonsAdapter.switchEditButtonsVisible(it.isNotEmpty())
            }

        viewModel.selectedEffect
            .observe(viewLifecycleOwner) {
                requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                    .setSelectedEffect(it)
                // Which edit buttons are enabled depends on the selected effect, which can be null
                // when nothing is selected.
                actionButtonsAdapter.setEnabledEditButtons(viewModel.getAvailableActionsForEffect(it))
            }

        viewModel.addEffectActionAvailable
            .nonNull()
            .observe(viewLifecycleOwner) {
                // Enables or disables the buttons that add tracks and recordings.
                actionButtonsAdapter.switchSourceButtonsEnabled(it)
            }

        viewModel.effectError
            .observe(viewLifecycleOwner) {
                it?.getContentIfNotHandled()?.let { effectError ->
                    showMusicEffectError(effectError)
                }
            }

        viewModel.videoVolume
            .nonNull()
            .observe(viewLifecycleOwner) {
                // The fraction is truncated to a whole percent, for example 0.755 shows 75.
                val volumeString = getString(R.string.edit_track_volume_percent, (it * 100).toInt())
                requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
                    .setVideoVolumeString(volumeString)
            }
    }

    /**
     * Requests a music track for the given action
     */
    internal fun pickMusicTrack(action: TimelineEffectEditorAction) {
        // Playback is paused before the track source is asked for content.
        viewModel.setPlayState(false)

        // A RequestUi result opens an external screen, and the view model returns the picked track
        // through the lambda. A Content result is handled at once. A null result is only logged.
        when (val result = viewModel.requestTrack(requireContext(), action)) {
            is ContentFeatureProvider.Result.RequestUi -> {
                viewModel.handleTrack(WeakReference(this), result.intent) { track ->
                    handleMusicTrack(track)
                }
            }
            is ContentFeatureProvider.Result.Content -> {
                handleMusicTrack(result.content)
            }
            null -> {
                Log.w(TAG, "Unhandled state - null")
            }
        }
    }

    /**
     * Duration limits are stored in milliseconds and shown in seconds, for example 2000 becomes
     * 2.0. Errors not listed here produce a snackbar with an empty string.
     */
    private fun showMusicEffectError(error: EffectError) {
        val stringRes = when (error) {
            MusicEffectError.InvalidVoiceRecordingDurationError ->
                getString(R.string.error_invalid_duration_voice_recording, viewModel.musicEditorConfig.minVoiceRecordingMs / 1000f)
            EffectError.InvalidDurationError ->
                getString(R.string.error_invalid_duration_music_track, viewModel.musicEditorConfig.minAudioDurationMs / 1000f)
            MusicEffectError.VoiceEffectError -> getString(R.string.internal_error)
            EffectError.NoSpaceError -> getString(R.string.error_no_space)
            MusicEffectError.SourceFileError -> getString(R.string.error_voice_recording_delete_file)
            MusicEffectError.TrackLimitReachedError -> getString(R.string.error_track_limit, viewModel.musicEditorConfig.maxTracks)
            MusicEffectError.VoiceRecordingError -> getString(R.string.error_voice_recording_start)
            else -> ""
        }

        requireView().findViewById<CoordinatorLayout>(R.id.effectEditorParentView)
            .showSnackbar(stringRes)
    }

    private fun handleProvidedTrack(track: TrackData) {
        viewModel.addToTrackList(track)
    }

    /**
     * Restores the default editing layout: the playback controller with its edit icons, the action
     * panel, and a touchable timeline in MULTI mode. The voice controls are hidden and the
     * recording button's state is cleared.
     */
    private fun prepareUiToEditMusic() {
        requireView().findViewById<PlaybackControllerView>(R.id.playbackView).isVisible = true

        requireView().findViewById<PlaybackControllerView>(R.id.playbackView).showPlayIcon(true)
        requireView().findViewById<PlaybackControllerView>(R.id.playbackView).showEditIcons(true)
        requireView().findViewById<PlaybackControllerView>(R.id.playbackView).animate()
            .alpha(1f)

        // Voice recording section
        requireView().findViewById<VoiceRecordingControllerView>(R.id.voiceRecordingControllerView).isVisible = false

        // Editor actions panel
        requireView().findViewById<FrameLayout>(R.id.timelineEffectEditorActionButtonsContainer).isVisible = true
        requireView().findViewById<RecyclerView>(R.id.timelineEffectEditorActionButtonsRecyclerView).animate()
            .alpha(1f)

        // Sets the adapter's isClickable flag to true when the editing layout is restored.
        actionButtonsAdapter.isClickable = true

        requireView().findViewById<VoiceRecordingButton>(R.id.timelineEffectEditorVoiceRecordingBtn).cleanState()

        requireView().findViewById<FrameLayout>(R.id.timelineEffectEditorVoiceRecordingContainer).isVisible = false

        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).isEnabledTouch = true
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).animate()
            .alpha(1f)
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).mode = TimelineMode.MULTI
    }

    /**
     * During recording, the action panel is hidden and the voice controller is shown without done
     * or reset. Touch on the timeline is disabled and it switches to SINGLE mode. The timeline's
     * last applied effect is removed.
     */
    private fun prepareUiToRecordVoice() {
        requireView().findViewById<PlaybackControllerView>(R.id.playbackView).showPlayIcon(false)
        requireView().findViewById<PlaybackControllerView>(R.id.playbackView).showEditIcons(false)

        requireView().findViewById<FrameLayout>(R.id.timelineEffectEditorActionButtonsContainer).isVisible = false

        requireView().findViewById<VoiceRecordingControllerView>(R.id.voiceRecordingControllerView).isVisible = true
        requireView().findViewById<VoiceRecordingControllerView>(R.id.voiceRecordingControllerView).showDoneIcon(false)
        requireView().findViewById<VoiceRecordingControllerView>(R.id.voiceRecordingControllerView).showResetIcon(false)

        requireView().findViewById<FrameLayout>(R.id.timelineEffectEditorVoiceRecordingContainer).isVisible = true

        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).isEnabledTouch = false
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
            .removeLastAppliedEffect()
        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).mode = TimelineMode.SINGLE
    }

    /**
     * After recording stops, done and reset become available and the play icon comes back. The
     * recording container becomes invisible but keeps its layout space. The timeline stays
     * untouchable until the state returns to EDIT_MUSIC.
     */
    private fun prepareUiToEditRecordVoice() {
        requireView().findViewById<VoiceRecordingControllerView>(R.id.voiceRecordingControllerView).isVisible = true
        requireView().findViewById<VoiceRecordingControllerView>(R.id.voiceRecordingControllerView).showDoneIcon(true)
        requireView().findViewById<VoiceRecordingControllerView>(R.id.voiceRecordingControllerView).showResetIcon(true)

        requireView().findViewById<PlaybackControllerView>(R.id.playbackView).showPlayIcon(true)

        requireView().findViewById<FrameLayout>(R.id.timelineEffectEditorVoiceRecordingContainer).isInvisible = true

        requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView).isEnabledTouch = false
    }

    /**
     * Uses the current volume, or the initial volume if none is set yet, and rounds it to a
     * percent. For example, 0.755 opens the sheet at 76.
     */
    private fun prepareUiToEditVideoVolume() {
        val volume = viewModel.videoVolume.value ?: viewModel.initialVideoVolume
        EditVolumeBottomSheet.newInstance((volume * 100).roundToInt()).show(childFragmentManager, "EditVolumeBottomSheet")
    }

    private fun closeMusicEditor() {
        // The view model is told about the close before this fragment is popped from the parent's
        // back stack.
        viewModel.onCloseMusicEditor()
        parentFragmentManager.popBackStack()
    }

    /**
     * Only the positive action discards changes and closes the editor. The dialog is given the
     * context through a WeakReference.
     */
    private fun showExitConfirmationDialog() {
        viewModel.confirmationDialogProvider.show(
            context = WeakReference(requireContext()),
            fragmentManager = childFragmentManager,
            alertType = EditorAlertType.RESET_EFFECTS,
            positiveBlock = {
                viewModel.discardChanges()
                closeMusicEditor()
            }
        )
    }

    companion object {
        const val TAG = "MusicEditorFragment"
        const val EXTRA_VIDEO_RANGES = "EXTRA_VIDEO_RANGES"

        /**
         * The only place that sets EXTRA_VIDEO_RANGES, which the lazy videoRanges property
         * requires.
         */
        @JvmStatic
        fun newInstance(videoRanges: VideoRangeList): MusicEditorFragment = MusicEditorFragment().apply {
            arguments = bundleOf(EXTRA_VIDEO_RANGES to videoRanges)
        }
    }
}
