/*
 * Keeps an ordered list of video ranges and the transitions between them, plays them through a
 * video player and an optional looping audio track, and lets the user edit that list. setState
 * switches between a preview mode and four sub-editors: single-range trim, aspect, thumbnail
 * reordering and transitions. Position reports from the player are queued to a main-looper
 * handler, which updates the active window, syncs the audio and asks two background collector
 * threads for thumbnails around the playhead. Every edit rebuilds VideoData, recomputes the
 * transitions and saves the session on the IO dispatcher. setup must run before prepare attaches
 * the player, and releaseResources stops the threads and frees both players.
 */
package com.fenriro.sdk.veui.ui.trimmer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelUuid
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.SurfaceHolder

import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.HardwareClass
import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.core.data.AudioPlayer
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.FileMetadataRetriever
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.domain.ProvideMediaContentContract
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.core.media.MediaFileNameHelper
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.core.ui.ext.deleteIf
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.VETaskException
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.data.aspect.AspectsProvider
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.calculateDuration
import com.fenriro.sdk.ve.domain.isTrackApplicable
import com.fenriro.sdk.ve.domain.toDurationList
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.processing.TrimmerTask
import com.fenriro.sdk.ve.thumbs.ThumbCollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.ThumbRequestParams
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageHandler
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.InvalidTrimmerDurationException
import com.fenriro.sdk.veui.data.NoSpaceLeftException
import com.fenriro.sdk.veui.data.StoppedTrimmerTaskException
import com.fenriro.sdk.veui.data.transitions.EmptyTransitionDrawable
import com.fenriro.sdk.veui.data.transitions.EmptyTransitionEffectProvider
import com.fenriro.sdk.veui.data.transitions.TransitionData
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.ThumbAspect
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.TrimRule
import com.fenriro.sdk.veui.domain.TrimmerAction
import com.fenriro.sdk.veui.domain.TrimmerParams
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import com.fenriro.sdk.veui.ui.PlayState
import com.fenriro.sdk.veui.ui.widget.TrimmerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToLong

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Responsibility
 *  - Handles Trimmer views and state
 *  - Handles preview actions
 *  - Handles aspect preview
 *  - Handles thumbnails preview
 *  - Handles video editing actions
 */
internal class VideoTrimmerViewModel(
    private val context: Context,
    val editorConfig: EditorConfig,
    val confirmationDialogProvider: ConfirmationDialogProvider,
    val timelineDurationFormatter: DurationFormatter,
    private val videoDecoderFactory: VideoDecoderFactory,
    private val editorSessionHelper: EditorSessionHelper,
    private val draftManager: DraftManager,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val mediaContentProvider: ContentFeatureProvider<List<Uri>, Fragment>,
    private val audioPlayer: AudioPlayer,
    private val aspectsProvider: AspectsProvider,
    private val hardwareClassProvider: HardwareClassProvider,
    private val vibrationManager: VibrationManager,
    private val sessionProvider: VideoTrimmerSessionProvider,
    private val videoPlayerProvider: VideoPlayerProvider,
    private val audioDurationExtractor: DurationExtractor,
    private val videoDurationExtractor: DurationExtractor,
    private val singleVideoMode: Boolean,
    private val thumbAspectProvider: ThumbAspectProvider,
    private val thumbCollectorsCache: ThumbCollectorsCache,
    private val trimmerActionsProvider: TrimmerActionsProvider,
    private val editorEffects: EditorEffects
) : EditorBaseViewModel() {

    /**
     * Each subclass is one UI mode. setState does the entry work for each mode and publishes the
     * new state only after that work is done, so while it runs the helpers still see the old
     * state.
     */
    sealed class State {
        /**
         * offsetMs is used only when leaving the trimmer, to seek back to the same offset inside
         * the selected range. aspectVisibility is always recomputed by setState from the number of
         * aspects, so the value a caller passes is replaced.
         */
        data class Preview(val offsetMs: Long = 0L, val aspectVisibility: Boolean = false) : State()
        /**
         * recordToTrim is used only to look up the timeline range with the same mediaId. Trimming
         * works on copies of that range, not on this instance.
         */
        data class Trimmer(val recordToTrim: VideoRecordRange) : State()
        object Aspects : State()
        /**
         * selectedRange sets where the player seeks when the reorder screen opens. The checked
         * thumbnail comes from currentWindow.
         */
        data class Thumbs(val selectedRange: VideoRecordRange) : State()
        /**
         * selectedTransition becomes activeTransitionData, and its left and right range ids define
         * the short two-range preview.
         */
        data class Transitions(val selectedTransition: TransitionData) : State()
    }

    /**
     * Holds the time constants and thresholds for position waiting, transition preview, duration
     * validation and thumbnail paging.
     */
    companion object {
        const val TAG = "VideoTrimmerViewModel"

        /**
         * Longest time applyResources waits for the player position to change before it calls its
         * callback anyway.
         */
        private const val POSITION_UPDATE_TIMEOUT = 500L

        /**
         * The transitions preview plays up to TRANSITION_OFFSET plus a quarter of it, 1000 + 250 =
         * 1250 ms, on each side of the boundary.
         */
        private const val TRANSITION_OFFSET = 1000L

        // Offset for trim range.
        private const val TRIM_RANGE_TOLERANCE_MS = 33

        // Additional threshold for left and right borders to extract thumbs in complex thumb extraction logic
        private const val THUMBS_PAGE_DURATION_MS = 1_000L * 60

        // Additional threshold multiplier for left and right borders in complex thumb extraction logic
        private const val THUMBS_PAGE_DURATION_MULTIPLIER = 1.5f
    }

    /**
     * Published through actionsError when an action is refused. DELETE is sent when only one range
     * is left. SPLIT is sent when the cut would leave a part shorter than the minimum source
     * duration.
     */
    enum class ActionError {
        DELETE,
        SPLIT
    }

    /**
     * posToSeek goes to the player's setVideoRanges as an Int and defaults to -1.
     * restorePreviousRangesOrder also uses -1 when no range is selected.
     */
    data class VideoData(
        val ranges: List<VideoRecordRange>,
        val transitions: List<TransitionData>,
        val posToSeek: Long = -1L,
    )

    /**
     * durationList always holds the per-range durations. changedVideoDurationMs is playToMs -
     * playFromMs of the range being trimmed in trimmer mode, and -1 in every other state.
     */
    data class DurationResult(
        val durationList: List<Long>,
        val changedVideoDurationMs: Long,
    )

    /**
     * prepareAndTrim publishes Progress synchronously. Success and Failure arrive later through
     * postValue, either from trimVideo or from TrimmerThread.
     */
    sealed class TrimmerResult {

        /**
         * videoRecordRanges are the ranges to hand over, with re-encoded sources swapped in when
         * TrimmerThread ran. trackData is the audio track that configureAudioPlayer stored, if
         * any.
         */
        data class Success(
            val videoRecordRanges: List<VideoRecordRange>,
            val trackData: TrackData?
        ) : TrimmerResult()

        /**
         * Carries no payload. It only tells observers that saving has started.
         */
        object Progress : TrimmerResult()

        /**
         * Failure: [NoSpaceLeftException]
         *  - there is not enough space to save video
         *
         * Failure: [InvalidTrimmerDurationException]
         * - overall video duration does not satisfy the trim rules
         */
        data class Failure(val reason: Exception? = null) : TrimmerResult()
    }

    /**
     * Copy of the timeline range taken when the trimmer opens. It receives the edited bounds on
     * Done, is used to restore bounds on Cancel, and is reset to null when the player switches
     * back to the full timeline.
     */
    var activeVideoRecordRange: VideoRecordRange? = null
        private set
    /**
     * Working copy that the trimmer view edits. Its playFromMs turns player positions into source
     * positions, and it is reset to null together with activeVideoRecordRange.
     */
    private var tempVideoRecordRange: VideoRecordRange? = null

    /**
     * Set only in configureAudioPlayer. Null means no audio track, and then audio is never
     * started.
     */
    private var audioTrackData: TrackData? = null

    /**
     * Index of the range under the playhead. The position handler sets it through durationHelper,
     * and thumbnail selection and swapping also set it. addVideoRecordRanges inserts new ranges
     * right after this index.
     */
    internal var currentWindow = 0

    /**
     * Kept in step with the ranges the player is playing, so that a global position can be turned
     * into a window index.
     */
    private val durationHelper = DurationHelper()
    /**
     * setTimelineDuration overwrites it. Half of it is used as the visible half-width of the
     * timeline when checking whether the selected range is still on screen.
     */
    private var timelineDurationMs = editorConfig.trimmerTimelineOneScreenDurationMs

    /**
     * Player position saved on every setState call. Cancelling the transitions editor seeks back
     * to it.
     */
    private var lastStatePosition = 0L

    /**
     * Runs on the main looper with the player position in msg.arg1. In trimmer mode the player
     * holds only the single trimmed range starting at 0, so playFromMs is added to get the source
     * position: for example, playFromMs 2000 and player 500 give 2500.
     */
    private val videoPositionHandler = Handler(Looper.getMainLooper()) { msg ->

        val currentPlayerPositionMs = msg.arg1.toLong()
        val correctPositionMs = if (isTrimOpen()) {
            (tempVideoRecordRange?.playFromMs?.toInt() ?: 0) + currentPlayerPositionMs
        } else {
            currentPlayerPositionMs
        }

        // The selected range can only be scrolled out of view in preview, so the deselect and
        // split check runs only there.
        if (isPreviewOpen()) {
            checkSelectedRangeRelativePosition(currentPlayerPositionMs)
        }

        // Receives the raw player position, not the corrected one.
        setupWindowFromCurrentPosition(currentPlayerPositionMs)
        // Must run before playerPositionData is updated, because resolveAudioPlayback compares the
        // new position with the last published one to detect a backward jump.
        resolveAudioPlayback(correctPositionMs)
        playerPositionData.value = correctPositionMs

        // Thumbnails are requested around the corrected position, which is source time in the
        // trimmer and timeline time elsewhere.
        if (isTrimOpen()) {
            loadTrimmerThumbnails(correctPositionMs)
        } else {
            loadTimelineThumbnails(correctPositionMs)
        }
        // Returning true marks the message as handled.
        true
    }

    /**
     * Receives the thumbnail metadata that the timeline collector thread reports, wrapped in Event
     * so it is consumed once.
     */
    private val _timelineThumbParams = MutableLiveData<Event<ThumbCollectorThread.ResultVideoThumbsMeta>>()
    val timelineThumbParams: LiveData<Event<ThumbCollectorThread.ResultVideoThumbsMeta>> = _timelineThumbParams

    /**
     * Published when the single-trimmer collector reports metadata. It carries everything the
     * trimmer view needs to lay out its thumbnails and handles.
     */
    private val _trimmerParamsData = MutableLiveData<Event<TrimmerParams>>()
    val trimmerParamsData: LiveData<Event<TrimmerParams>> = _trimmerParamsData

    /**
     * Single source of truth for the timeline ranges and transitions. Every write goes through the
     * mediator below, which also pushes the ranges to the player, so writing here is how the
     * playback list changes.
     */
    internal val _timelineVideoData = MutableLiveData(VideoData(emptyList(), emptyList(), 0L))

    private val _transitionsVideoData = MutableLiveData<VideoData>()
    private val _thumbsVideoData = MutableLiveData<VideoData>()

    /**
     * Only timeline data becomes the mediator's value. Transition and thumbnail data update the
     * player alone, so observers keep seeing the full timeline while a sub-editor previews a
     * subset or a reordered list.
     */
    val timelineVideoData = MediatorLiveData<VideoData>().apply {
        addSource(_timelineVideoData) { timelineData ->
            value = timelineData
            durationHelper.setVideoRanges(timelineData.ranges)
            // Nothing reaches the player until it is prepared. prepare later sends the
            // then-current ranges again.
            videoPlayer?.let { player ->
                if (player.isPrepared) {
                    // posToSeek is narrowed to Int for the player. The default -1 is passed
                    // through unchanged.
                    player.setVideoRanges(timelineData.ranges, timelineData.posToSeek.toInt())
                    durationHelper.setVideoRanges(timelineData.ranges)
                    // Trigger update source & transitions marker
                    if (editorConfig.supportsTransitions) {
                        // Transition effects depend on the range boundaries, so they are rebuilt
                        // every time the ranges change.
                        player.setEffects(timelineData.ranges.createTransitionEffects(timelineData.transitions))
                    }
                }
            }
        }
        // Plays only the two shortened ranges around the transition being edited.
        addSource(_transitionsVideoData) { transitionsData ->
            playVideoWithTransitions(transitionsData)
        }
        // Plays the reordered list with an empty transition list, so no effects are drawn during
        // reordering.
        addSource(_thumbsVideoData) { thumbsData ->
            playVideoWithTransitions(thumbsData)
        }
    }

    /**
     * Null means no range is selected. Clicking the selected range again clears it, and scrolling
     * it out of view also clears it.
     */
    private val _timelineSelectedRangeData = MutableLiveData<VideoRecordRange?>(null)
    val timelineSelectedRangeData: LiveData<VideoRecordRange?>
        get() = _timelineSelectedRangeData

    /**
     * Last position published by the position handler. It is source time inside the trimmer and
     * timeline time otherwise. Because it is public and mutable, re-assigning its own value is
     * used to force a redraw.
     */
    val playerPositionData = MutableLiveData<Long>()

    /**
     * Starts in Preview. Only setState writes it.
     */
    private val _stateData = MutableLiveData<State>(State.Preview())
    val stateData: LiveData<State> = _stateData

    private val _durationResultData = MutableLiveData<DurationResult>()
    val durationResultData: LiveData<DurationResult> = _durationResultData

    /**
     * Starts PAUSED. Only pauseVideo and notifyPlayState change it.
     */
    private val _playState = MutableLiveData(PlayState.PAUSED)
    val playState: LiveData<PlayState> = _playState

    /**
     * Set directly with PlaybackError.Init when the player is not prepared. Player errors are
     * posted from the callback.
     */
    private val _playbackError = MutableLiveData<Event<PlaybackError>>()
    val playbackError: LiveData<Event<PlaybackError>> = _playbackError

    private val _actionsError = MutableLiveData<Event<ActionError>>()
    val actionsError: LiveData<Event<ActionError>> = _actionsError

    /**
     * Single channel for Progress, Success and Failure. Values come from both the main thread and
     * TrimmerThread.
     */
    private val _resultData = MutableLiveData<Event<TrimmerResult>>()
    val resultData: LiveData<Event<TrimmerResult>> = _resultData

    /**
     * Set to the trimmed range's rotation when the trimmer opens.
     */
    private val _rotation = MutableLiveData<Rotation>()
    val rotation: LiveData<Rotation> = _rotation

    /**
     * The initial list comes from the session's selected aspect. aspectSettingsInternalObserver
     * watches this data forever and resizes the player whenever the checked aspect changes.
     */
    private val _aspectSettingsData = MutableLiveData(getInitialAspectSettings())
    val aspectSettingsData: LiveData<List<CheckableData<AspectSettings>>> = _aspectSettingsData

    /**
     * Rebuilt whenever the thumbnail data changes, and the item at currentWindow is checked.
     * swapVideo therefore sets currentWindow before it emits, so the check mark follows the moved
     * item.
     */
    val checkableVideoThumbs = MediatorLiveData<List<CheckableData<VideoRecordRange>>>().apply {
        addSource(_thumbsVideoData) { thumbsData ->
            value = thumbsData.ranges.mapIndexed { index, videoRecordRange ->
                CheckableData(videoRecordRange, index == currentWindow)
            }
        }
    }

    /**
     * True while the playhead lies inside the selected range. It starts as true, so it always has
     * a value for trimmerActions.
     */
    private val isSplitAvailable = MutableLiveData(true)

    /**
     * CheckableData.checked is used here as "enabled". The list is recomputed when the selection
     * really changes and when split availability changes. init seeds it with all actions enabled.
     */
    val trimmerActions = MediatorLiveData<List<CheckableData<TrimmerAction>>>().apply {
        addSource(_timelineSelectedRangeData.distinctUntilChanged()) { range ->
            value = toggleActionButtons(value ?: getActionList(true), isSplitAvailable.value!!)
        }
        addSource(isSplitAvailable) { isEnabled ->
            value = toggleActionButtons(value ?: getActionList(true), isEnabled)
        }
    }

    /**
     * The empty transition is always the first entry and is the one checked at start.
     */
    private val _checkableTransitions = MutableLiveData(getInitialCheckableTransitions())
    val checkableTransitions: LiveData<List<CheckableData<TransitionEffectProvider<EffectDrawable>>>> = _checkableTransitions

    /**
     * replay = 1 with DROP_OLDEST means tryEmit never fails, and a late collector still gets the
     * newest map of bitmaps keyed by range mediaId.
     */
    private val timelineThumbsData = MutableSharedFlow<Map<ParcelUuid, List<Bitmap?>>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val timelineThumbBitmapData: SharedFlow<Map<ParcelUuid, List<Bitmap?>>>
        get() = timelineThumbsData.asSharedFlow()

    /**
     * Same buffering as the timeline flow. It holds the bitmap list of the single range being
     * trimmed.
     */
    private val singleTrimmerThumbsData = MutableSharedFlow<List<Bitmap?>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val singleTrimmerThumbBitmapData: SharedFlow<List<Bitmap?>>
        get() = singleTrimmerThumbsData.asSharedFlow()

    val isSingleVideoMode: Boolean
        get() = singleVideoMode

    /**
     * Built from the config's maximum and minimum total durations and its minimum source duration.
     * It bounds validation on Done, the trimmer handle limits and the requested thumbnail range.
     */
    val trimRule = TrimRule(
        editorConfig.maxTotalVideoDurationMs,
        editorConfig.minTotalVideoDurationMs,
        editorConfig.trimmerMinSourceVideoDurationMs
    )
    /**
     * True while fewer ranges than maxMediaSources are on the timeline.
     */
    val availableToAddNewSourcesData: LiveData<Boolean> = timelineVideoData.map { data ->
        data.ranges.size < editorConfig.maxMediaSources
    }

    /**
     * Read once, on first use, and later changes are not seen.
     */
    private val isDraftsMode by lazy(LazyThreadSafetyMode.NONE) {
        // While this flag is true, clearCurrentSession leaves the session and the thumbnail cache
        // in place.
        sessionProvider.currentSession.isDraftsMode.value
    }

    /**
     * Deep copies taken at the first setup, used by hasChanges. For a restored session it is
     * empty, so any non-empty restored list counts as changed.
     */
    private var initialVideoList = emptyList<VideoRecordRange>()
    /**
     * The current timeline zoom. getThumbsCollectRanges divides the page span by it.
     */
    private var timelineThumbsScale = 1.0
    /**
     * Null until the timeline view reports its thumbnail size. Every timeline thumbnail request
     * returns early until then.
     */
    private var timelineThumbsConfig: ThumbRequestParams.ThumbsConfig? = null
    private var timelineThumbsCollectorHandler: ThumbCollectorHandler? = null
    /**
     * Null until the trimmer view reports its thumbnail size. Trimmer thumbnail requests return
     * early until then.
     */
    private var trimmerThumbsConfig: ThumbRequestParams.ThumbsConfig? = null
    private var trimmerThumbsCollectorHandler: ThumbCollectorHandler? = null
    /**
     * A new save cancels the previous one, so quick edits do not queue writes.
     */
    private var serializeVideosJob: Job? = null
    private var videoPlayer: VideoPlayer? = null
    private var activeTransitionData: TransitionData? = null
    /**
     * Non-null only while a re-encoding run started by trimVideo has not been stopped.
     */
    private var trimmerThread: TrimmerThread? = null
    /**
     * Offset of the playhead inside the range when the trimmer opened. Cancelling the trimmer
     * returns there.
     */
    private var activeVideoRangeOffsetPos = 0L
    /**
     * Stays -1 until configureAudioPlayer succeeds. It is the divisor that wraps the audio
     * position in calculateAudioTrackStartPositionMs.
     */
    private var audioTrackDataDurationMs = -1L
    /**
     * Makes setup run only once for the life of this view model.
     */
    private var isReady = false

    /**
     * Removes the observer that init added with observeForever. The observer in applyResources
     * removes itself.
     */
    override fun onCleared() {
        super.onCleared()
        _aspectSettingsData.removeObserver(aspectSettingsInternalObserver)
    }

    fun onCreate(hostFragment: WeakReference<Fragment>) {
        mediaContentProvider.init(hostFragment)
    }

    /**
     * Only the transitions editor starts playing again on return. Every other mode stays paused.
     */
    fun onStart() {
        // Resume transition preview playback
        if (isTransitionsOpen) {
            playVideo()
        }
    }

    /**
     * Entry point for the initial ranges. The order matters: the timeline data must exist before
     * transitions are restored, the range list is saved, and the aspect is applied to those
     * ranges.
     */
    fun setup(
        videoRanges: List<VideoRecordRange>,
        sessionWasRestored: Boolean,
        aspect: AspectSettings?
    ) {
        if (isReady) {
            return
        }
        // Copies are kept so that later in-place edits to the ranges do not change the baseline
        // used by hasChanges.
        initialVideoList = if (sessionWasRestored) emptyList() else videoRanges.map { it.copy() }
        // Transitions are rebuilt from the class names stored in the session, matched by the index
        // of each range pair.
        _timelineVideoData.value = VideoData(videoRanges, videoRanges.restoreTransitions())
        _timelineSelectedRangeData.value = videoRanges.firstOrNull()
        // A new session is saved at once. A restored one is already stored.
        if (!sessionWasRestored) {
            serializeVideoRanges()
        }
        // A restored session keeps its own aspect. A new one uses the caller's aspect or the
        // provider's default.
        val aspectSettings = if (sessionWasRestored) {
            selectedAspect
        } else {
            aspect ?: aspectsProvider.provide().default
        }
        // Selecting the aspect checks it in the list. updateSelectedAspect then writes it to the
        // session, because the aspects editor is not open.
        selectAspectSettings(aspectSettings)
        updateSelectedAspect()
        notifyDurationSum()
        isReady = true
    }

    /**
     * The player is requested at renderSize, which depends on the selected aspect. The last
     * published position is reused, so re-attaching a surface keeps the playhead in place.
     */
    fun prepare(surfaceHolder: SurfaceHolder, trackData: TrackData?) {
        videoPlayer = videoPlayerProvider.getInstance(renderSize)
        videoPlayer?.let { player ->
            if (player.isPrepared) {
                player.setSurfaceHolder(surfaceHolder)
                player.setCallback(videoPlayerCallback)
                player.setVideoRanges(videoRecordRanges, playerPositionData.value?.toInt() ?: 0)
                player.setEffects(videoRecordRanges.createTransitionEffects(transitions))
                player.setMusicEffects(emptyList())
                player.setVolume(1f)
                configureAudioPlayer(trackData)
                // Preview pauses the video and the audio and saves the position.
                setState(State.Preview())
            } else {
                // An unprepared player gets no surface, callback or ranges. Only the Init error is
                // published.
                _playbackError.value = Event(PlaybackError.Init)
            }
        }
    }

    /**
     * Gallery request for as many items as still fit: for example, with maxMediaSources 10 and 4
     * ranges, maxCount is 6. Video and image types are offered as the config allows, with video
     * formats.
     */
    fun requestMediaContent(context: Context): ContentFeatureProvider.Result<List<Uri>> {
        val sourcesLeftCapacity = editorConfig.maxMediaSources - (timelineVideoData.value?.ranges?.size ?: 0)
        val galleryMediaTypes = mutableListOf<MediaType>().apply {
            if (editorConfig.gallerySupportsVideo) {
                add(MediaType.Video)
            }
            if (editorConfig.gallerySupportsImage) {
                add(MediaType.Image)
            }
        }
        // get gallery configuration args
        val args = ProvideMediaContentContract.createBundle(
            mode = OpenGalleryMode.ADD_TO_TRIMMER,
            types = galleryMediaTypes,
            maxCount = sourcesLeftCapacity,
            supportedFormats = SupportedMediaResourceType.VIDEO.supportedFormats,
        )
        return mediaContentProvider.requestContent(context, args)
    }

    fun handleMediaData(hostFragment: WeakReference<Fragment>, intent: Intent, block: (List<Uri>) -> Unit) {
        // A null result is passed on as an empty list.
        mediaContentProvider.handleResult(hostFragment, intent) { block(it.orEmpty()) }
    }

    /**
     * Add given [newRanges] after the current position in the timeline list.
     *
     * Do [onResourcesReady] callback when player prepared for playback new resources!
     */
    fun applyResources(newRanges: List<VideoRecordRange>, onResourcesReady: () -> Unit) {
        // New ranges go right after the current window, and the timeline collector then gets the
        // new source list.
        addVideoRecordRanges(newRanges)
        updateTimelineThumbCollectorVideoParams()
        // Wait until the player position changes, but no longer than the timeout.
        // Callback will be called from Main thread
        val initialPosition = playerPositionData.value
        // The flag is shared by the observer and the timeout. Both run on the main thread, so only
        // the first of the two calls onResourcesReady and removes the observer.
        var isHandled = false
        val positionObserver = object : Observer<Long?> {
            override fun onChanged(value: Long?) {
                if (!isHandled && value != initialPosition) {
                    isHandled = true
                    playerPositionData.removeObserver(this)
                    onResourcesReady()
                }
            }
        }
        // observeForever delivers the current value at once. It equals initialPosition, so it is
        // ignored.
        playerPositionData.observeForever(positionObserver)
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isHandled) {
                isHandled = true
                playerPositionData.removeObserver(positionObserver)
                onResourcesReady()
            }
        }, POSITION_UPDATE_TIMEOUT)
    }

    fun hasChanges(): Boolean {
        // Compares with the baseline copies using list equality.
        return videoRecordRanges != initialVideoList
    }

    /**
     * range and pos are source times. The cursor is relative to the range start: for example,
     * range 2000..6000 with pos 3500 gives cursor 1500. While a drag is in progress only the seek
     * is done, not a reload of the player's ranges.
     */
    fun updateTrimVideoRange(range: Range<Long>, pos: Long, stopPlayback: Boolean, isChangingInProgress: Boolean = false) {
        tempVideoRecordRange = tempVideoRecordRange?.copy(playFromMs = range.lower, playToMs = range.upper)

        val cursorPosMs = pos.toInt() - (tempVideoRecordRange?.playFromMs?.toInt() ?: 0)

        // Avoid duplicated update invocation
        if (!isChangingInProgress) {
            tempVideoRecordRange?.let { videoRecordRange ->
                videoPlayer?.run {
                    setVideoRanges(listOf(videoRecordRange), cursorPosMs)
                }
            }
        }
        // The seek runs on every call, so the frame follows the handle during a drag.
        videoPlayer?.seekTo(cursorPosMs)
        if (stopPlayback) {
            pauseVideo()
        }
        // Thumbnails follow the handle position, and the duration label follows the new bounds.
        loadTrimmerThumbnails(pos)
        notifyDurationSum()
    }

    fun showAspects() {
        setState(State.Aspects)
    }

    fun showThumbs(range: VideoRecordRange) {
        setState(State.Thumbs(range))
    }

    fun showTransitions(selectedTransition: TransitionData) {
        setState(State.Transitions(selectedTransition))
    }

    fun isPreviewOpen(): Boolean {
        return stateData.value is State.Preview
    }

    fun isTrimOpen(): Boolean {
        return stateData.value is State.Trimmer
    }

    /**
     * Returns whether the selection moved to another item. It seeks to the start of the checked
     * item in both cases.
     */
    fun thumbSelectVideo(index: Int): Boolean {
        currentWindow = index
        val checkableItems = checkableVideoThumbs.value ?: emptyList()
        val curSelectedPos = checkableItems.indexOfFirst { it.checked }
        val isNewlySelected = index != curSelectedPos
        if (isNewlySelected) {
            // Only the checked flags change. The order stays the same until Done.
            checkableVideoThumbs.value = checkableItems.mapIndexed { itemIndex, item ->
                item.copy(checked = itemIndex == index)
            }
        }
        seekToStartOfCheckedThumb()
        return isNewlySelected
    }

    /**
     * Reorders only the thumbnail-editor list, without transitions. The timeline keeps its order
     * until applyRangesOrder runs. currentWindow is set first so the check mark follows the moved
     * item.
     */
    fun swapVideo(oldIndex: Int, newIndex: Int) {
        val thumbsList = _thumbsVideoData.value?.ranges?.toMutableList() ?: mutableListOf()
        currentWindow = newIndex
        Collections.swap(thumbsList, newIndex, oldIndex)
        _thumbsVideoData.value = VideoData(thumbsList, emptyList())
        seekToStartOfCheckedThumb()
    }

    /**
     * Ranges are compared by mediaId, so clicking the selected range clears the selection. The
     * visibility check then updates split availability, and playback pauses.
     */
    fun onVideoRangeClicked(range: VideoRecordRange?) {
        _timelineSelectedRangeData.value = if (range?.mediaId == _timelineSelectedRangeData.value?.mediaId) {
            null
        } else {
            range
        }
        checkSelectedRangeRelativePosition(playerPositionData.value ?: 0L)
        pauseVideo()
    }

    /**
     * Replaces the timeline entry with the same mediaId. The session is saved and durations are
     * published even when no entry matches.
     */
    fun updateRange(range: VideoRecordRange) {
        val index = videoRecordRanges.indexOfFirst { it.mediaId == range.mediaId }
        if (index > -1) {
            updateVideoRecordRange(index, range)
        }
        serializeVideoRanges()
        notifyDurationSum()
    }

    fun setTimelineDuration(durationMs: Long) {
        this.timelineDurationMs = durationMs
    }

    fun onTimelineActionStarted() {
        pauseVideo()
        makeOneShotVibration(editorConfig.trimmerActionVibrationDurationMs)
    }

    /**
     * The trimmer collector is capped at maxTotalVideoDurationMs per screen. The new config is
     * sent to the collector only while the trimmer is open.
     */
    fun setTrimmerThumbParams(params: TrimmerView.ThumbParams) {
        trimmerThumbsConfig = ThumbRequestParams.ThumbsConfig(
            params.imageWidth,
            params.imageHeight,
            params.imagesCountPerScreen,
            editorConfig.maxTotalVideoDurationMs
        )
        if (isTrimOpen()) {
            updateTrimmerThumbCollectorVideoParams()
        }
    }

    /**
     * The per-screen image count grows with zoom: for example, 8 images at scale 1.5 gives 12. The
     * collector is updated only when the config changes or no collector exists yet.
     */
    fun setTimelineThumbParams(params: TimelineVideoContainerView.ThumbParams) {
        val configParams = ThumbRequestParams.ThumbsConfig(
            params.imageWidth,
            params.imageHeight,
            (params.numImagesPerScreen * params.scale).toInt(),
            editorConfig.trimmerTimelineOneScreenDurationMs,
            false
        )
        if (configParams != timelineThumbsConfig || timelineThumbsCollectorHandler == null) {
            timelineThumbsScale = params.scale
            timelineThumbsConfig = configParams
            updateTimelineThumbCollectorVideoParams()
        }
    }

    /**
     * Needs a selected range, found in the timeline by mediaId. Rotate reuses updateRange with a
     * rotated copy. Trim opens the trimmer and starts playback.
     */
    fun onActionSelected(action: TrimmerAction) {
        val videoRecordRange = timelineSelectedRangeData.value

        if (videoRecordRange == null) {
            return
        }
        val index = videoRecordRanges.indexOfFirst { it.mediaId == videoRecordRange.mediaId }
        if (videoRecordRanges.size <= index) {
            return
        }

        // Every action pauses playback first, so the position it reads does not move during the
        // edit.
        pauseVideo()

        when (action) {
            TrimmerAction.DELETE -> deleteVideo(index)
            TrimmerAction.ROTATE -> updateRange(videoRecordRange.copy(rotation = videoRecordRange.rotation.rotate()))
            TrimmerAction.TRIM -> {
                setState(State.Trimmer(videoRecordRange))
                playVideo()
            }
            TrimmerAction.SPLIT -> splitVideo(index)
        }
    }

    fun togglePlay() {
        if (_playState.value == PlayState.PAUSED) {
            playVideo()
        } else {
            pauseVideo()
        }
    }

    /**
     * Pauses both players together, so the audio never runs over a paused video.
     */
    fun pauseVideo() {
        videoPlayer?.pause()
        audioPlayer.pause()
        _playState.value = PlayState.PAUSED
    }

    /**
     * positionMs is narrowed to Int for the player.
     */
    fun setTimelinePosition(positionMs: Long, pauseVideo: Boolean) {
        videoPlayer?.seekTo(positionMs.toInt())
        if (pauseVideo) {
            pauseVideo()
        }
    }

    /**
     * byUser publishes a StoppedTrimmerTaskException failure right away. The interrupted thread
     * still finishes run and posts its own result, but it is no longer tracked here.
     */
    fun stopTrimmerThread(byUser: Boolean) {
        // Notify that the task was stopped by user
        if (byUser) {
            _resultData.value = Event(
                TrimmerResult.Failure(StoppedTrimmerTaskException())
            )
        }
        trimmerThread?.interrupt()
        trimmerThread = null
    }

    /**
     * Aspects are matched by class, not by instance. Original is always re-emitted, so
     * getCheckedAspectsSettings can feed it the current ranges. If no class matches, nothing is
     * checked unless only one aspect exists.
     */
    fun selectAspectSettings(aspect: AspectSettings) {
        val list = _aspectSettingsData.value ?: emptyList()
        val currentlySelectedPos = list.indexOfFirst { it.checked }
        val newSelectedPos = list.indexOfFirst { it.data::class == aspect::class }
        // always update selected aspects for initially restored original aspect settings
        if (currentlySelectedPos != newSelectedPos || aspect is EditorAspectSettings.Original) {
            _aspectSettingsData.value = getCheckedAspectsSettings(newSelectedPos)
        }
    }

    /**
     * Acts only while both the transitions preview data and an active transition exist. The
     * preview then restarts from 0 with the new effect.
     */
    fun selectTransition(selected: TransitionEffectProvider<EffectDrawable>) {
        _checkableTransitions.value = getCheckableTransitions(selected)
        _transitionsVideoData.value?.let { transitionsData ->
            val videoRanges = transitionsData.ranges
            activeTransitionData?.let { transitionData ->
                val updatedTransitionData = transitionData.copy(effectProvider = selected)
                activeTransitionData = updatedTransitionData
                _transitionsVideoData.value = VideoData(
                    ranges = videoRanges,
                    transitions = listOf(updatedTransitionData),
                    posToSeek = 0L
                )
                videoPlayer?.play(true)
            }
        }
    }

    /**
     * Fixed uses its own ratio. ByVideo falls back to the default aspect's ratio.
     */
    fun provideThumbAspect(): Float {
        val aspect = when (val provide = thumbAspectProvider.provide()) {
            is ThumbAspect.Fixed -> provide.aspectRatio.aspect
            is ThumbAspect.ByVideo -> aspectsProvider.provide().default.aspectRatio.aspect
        }
        return aspect.toFloat()
    }

    /**
     * This method used to perform "Done" action whenever it clicked.
     *
     * State from sub-editors back to full-powered preview.
     * Or full trim video for restricted devices
     */
    fun performDoneAction() {
        // The sub-editors commit their change and return to Preview. The trimmer commits through
        // applySingleTrimmerRangeChanges, which sets Preview itself. In Preview, Done validates
        // and saves the whole project.
        when (stateData.value) {
            is State.Aspects -> {
                applySelectedAspect()
                setState(State.Preview())
            }
            is State.Thumbs -> {
                applyRangesOrder()
                setState(State.Preview())
            }
            is State.Transitions -> {
                applySelectedTransition()
                setState(State.Preview())
            }
            is State.Trimmer -> applySingleTrimmerRangeChanges()
            else -> prepareAndTrim()
        }
    }

    /**
     * This method used to perform "Cancel" action whenever it clicked.
     *
     */
    fun performCancelAction(): Boolean {
        // Every sub-editor restores its previous data. Preview returns false so the caller can
        // handle back navigation.
        when (stateData.value) {
            is State.Aspects -> {
                restorePreviousAspect()
                setState(State.Preview())
            }
            is State.Thumbs -> {
                restorePreviousRangesOrder()
                setState(State.Preview())
            }
            is State.Transitions -> {
                restorePreviousTransitions()
                setState(State.Preview())
            }
            is State.Trimmer -> {
                discardSingleTrimmerChanges()
                // Returns to the offset inside the range that was saved when the trimmer opened.
                setState(State.Preview(offsetMs = activeVideoRangeOffsetPos))
            }
            else -> {
                return false // Can't process this state. Just ignore it!
            }
        }
        return true
    }

    /**
     * Clear last created editor session before return from Video Trimmer
     */
    fun clearCurrentSession() {
        // In drafts mode the session and the cached thumbnail collectors are kept.
        if (!isDraftsMode) {
            editorSessionHelper.apply {
                clearSlideshow()
                clearTrimmerSession()
                aspectSettings = null
            }
            thumbCollectorsCache.clearCache()
        }
    }

    /**
     * Clear files for videos we passed into the Video Trimmer after opening it
     */
    fun clearLastCreatedSlideshows() {
        // Deletes the files in slideshow storage whose path matches a range's source path.
        val sourceUriPaths = videoRecordRanges.map { it.sourceUri.path }
        editorSessionHelper.slideshowStorage
            .listFiles()
            ?.deleteIf { slideshowFile -> slideshowFile.path in sourceUriPaths }
    }

    fun clearSurfaceHolder(holder: SurfaceHolder) {
        videoPlayer?.clearSurfaceHolder(holder)
    }

    /**
     * Stops both collector threads and the re-encoding thread, without a user-stop event, then
     * frees the audio player and returns the video player to its provider.
     */
    fun releaseResources() {
        stopSingleTrimmerVideoThumbsThread()
        stopTimelineVideoThumbsThread()
        stopTrimmerThread(false)

        audioPlayer.release()
        videoPlayer?.also { player ->
            videoPlayerProvider.releaseInstance(player)
            videoPlayer = null
        }
    }

    /**
     * Configure audio player if audio track data exist.
     * Prepares the track, seeks to the current position and enables repeat.
     */
    private fun configureAudioPlayer(trackData: TrackData?) {
        // The duration comes from the track's right border when it has one, and otherwise from the
        // file. If extraction fails, the method returns before preparing the track, but
        // audioTrackData is already set.
        if (trackData != null) {
            audioTrackData = trackData
            try {
                audioTrackDataDurationMs = if (trackData.hasRightBorder()) {
                    trackData.durationMs()
                } else {
                    audioDurationExtractor.extractDurationMilliSec(trackData.localUri.toFile().path)
                }
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "DurationExtractor exception: ${e.message}")
                return
            } catch (e: IOException) {
                Log.w(TAG, "DurationExtractor exception: ${e.message}")
                return
            }

            audioPlayer.prepareTrack(trackData.localUri)
            audioPlayer.seekTo(playerPositionData.value ?: 0)
            audioPlayer.repeat(true)
            // To start play track see [resolveAudioPlayback]
        }
    }

    /**
     * Works out whether the audio should run at this tick, and restarts it at the matching offset
     * when needed.
     */
    private fun resolveAudioPlayback(correctPlayerPositionMs: Long) {
        // Compared with the previous published position, which the handler has not overwritten
        // yet.
        val isBackwardEvent = correctPlayerPositionMs < (playerPositionData.value ?: 0L)

        // A paused player, or a range type that does not take the track, stops the audio and ends
        // here.
        if (_playState.value == PlayState.PAUSED || !shouldPlayAudioTrack()) {
            if (audioPlayer.isPlaying) {
                audioPlayer.pause()
            }
            return
        }

        val startPositionMs = calculateAudioTrackStartPositionMs(correctPlayerPositionMs)
        val endPositionMs = audioTrackData?.toMs ?: 0

        // Audio restarts when the position jumps back (a trimmer loop or a single-range loop) or
        // when it is not playing. Otherwise it keeps running without a seek on each tick.
        if ((isTrimOpen() && isBackwardEvent)
            || (videoRecordRanges.size == 1 && isBackwardEvent)
            || !audioPlayer.isPlaying
        ) {
            // A track with a right border loops between the computed start and toMs. Otherwise the
            // whole track repeats from the computed start.
            if (audioTrackData?.hasRightBorder() == true) {
                audioPlayer.playRangeInLoop(startPositionMs, endPositionMs)
            } else {
                audioPlayer.play(true, startPositionMs)
            }
        }
    }

    /**
     * Same player update as the timeline source, but it does not set the mediator's value.
     */
    private fun playVideoWithTransitions(videoData: VideoData) {
        durationHelper.setVideoRanges(videoData.ranges)
        videoPlayer?.let { player ->
            if (player.isPrepared) {
                player.setVideoRanges(videoData.ranges, videoData.posToSeek.toInt())
                durationHelper.setVideoRanges(videoData.ranges)
                if (editorConfig.supportsTransitions) {
                    player.setEffects(videoData.ranges.createTransitionEffects(videoData.transitions))
                }
            }
        }
    }

    /**
     * The visible window is the position plus or minus half the timeline duration. For example,
     * with a 10000 ms timeline the window at position 20000 is 15000..25000, so a range at
     * 8000..14000 is deselected. A range that is still visible only updates split availability.
     */
    private fun checkSelectedRangeRelativePosition(currentPositionMs: Long) {
        _timelineSelectedRangeData.value?.let { selectedRange ->
            val startSelectedRangeMs = provideTimeBeforeRange(videoRecordRanges, selectedRange.mediaId)
            val selectedRangeDurationMs = selectedRange.providePlaybackDurationMs()
            val endSelectedRangeMs = startSelectedRangeMs + selectedRangeDurationMs
            val timelineScreenWidthMs = timelineDurationMs / 2

            if (startSelectedRangeMs <= timelineScreenWidthMs + currentPositionMs &&
                endSelectedRangeMs >= currentPositionMs - timelineScreenWidthMs
            ) {
                isSplitAvailable.value =
                    startSelectedRangeMs <= currentPositionMs && currentPositionMs <= endSelectedRangeMs
            } else {
                _timelineSelectedRangeData.value = null
            }
        }
    }

    private fun getActionList(isEnabled: Boolean): List<CheckableData<TrimmerAction>> {
        return trimmerActionsProvider
            .provide()
            .map { CheckableData(it, isEnabled) }
    }

    /**
     * DELETE is enabled only when more than one range exists, SPLIT follows isEnabled, and every
     * other action is always enabled.
     */
    private fun toggleActionButtons(
        actions: List<CheckableData<TrimmerAction>>,
        isEnabled: Boolean
    ) = actions.map {
        when (it.data) {
            TrimmerAction.DELETE -> {
                val canBeDeleted = (_timelineVideoData.value?.ranges?.size ?: 0) > 1
                it.copy(checked = canBeDeleted)
            }
            TrimmerAction.SPLIT -> it.copy(checked = isEnabled)
            else -> it.copy(checked = true)
        }
    }

    /**
     * Read from the session on each access, so it always reflects the last applied aspect.
     */
    private val selectedAspect: AspectSettings
        get() {
            return sessionProvider.currentSession.aspect.value
        }

    // for aspect checkbox visibility
    private fun shouldShowAspects() = (_aspectSettingsData.value?.size ?: 0) > 1

    private val isAspectsOpen: Boolean
        get() = stateData.value is State.Aspects

    private val isTransitionsOpen: Boolean
        get() = stateData.value is State.Transitions

    /**
     * Needs a checked aspect. first throws NoSuchElementException when none is checked.
     */
    private fun applySelectedAspect() {
        _aspectSettingsData.value.orEmpty().first { it.checked }.data.let { aspect ->
            sessionProvider.setAspectSettings(aspect)
        }
    }

    private fun restorePreviousAspect() {
        selectAspectSettings(selectedAspect)
    }

    /**
     * Copies the edited provider onto the timeline transition with the same left range id, then
     * seeks 500 ms before that boundary. For example, with ranges of 3000 and 4000 ms and the
     * transition after the first one, the seek goes to 2500.
     */
    private fun applySelectedTransition() {
        val currentTransitionData = activeTransitionData ?: return
        val videoRanges = videoRecordRanges
        val transitions = transitions.map {
            if (it.leftRangeId == currentTransitionData.leftRangeId) {
                it.copy(effectProvider = currentTransitionData.effectProvider)
            } else {
                it
            }
        }
        val rangeIndex = 1 + videoRanges.indexOfFirst { it.mediaId == currentTransitionData.leftRangeId }
        val timelineTransitionData = VideoData(
            ranges = videoRanges,
            transitions = transitions,
            posToSeek = videoRanges.take(rangeIndex).sumOf { it.providePlaybackDurationMs() } - 500L,
        )
        _timelineVideoData.value = timelineTransitionData
        serializeVideoRanges()
    }

    /**
     * Selects the checked thumbnail's range and seeks to it, then makes the reordered list the
     * timeline. calculateTransitions keeps each effect with its left range.
     */
    private fun applyRangesOrder() {
        val checkableItems = checkableVideoThumbs.value ?: emptyList()
        _timelineSelectedRangeData.value = checkableItems.find { it.checked }?.data
        if (_timelineSelectedRangeData.value != null) {
            seekToStartOfCheckedThumb()
        }
        val thumbsData = _thumbsVideoData.value ?: return
        val timelineRangeList = thumbsData.ranges
        // Store the reordered video ranges
        _timelineVideoData.value = VideoData(timelineRangeList, timelineRangeList.calculateTransitions())
        serializeVideoRanges()
        updateSelectedAspect()
        updateTimelineThumbCollectorVideoParams()
    }

    /**
     * Re-emits the unchanged timeline so the player drops the reordered preview, seeking to the
     * selected range's start, or passing -1 when nothing is selected.
     */
    private fun restorePreviousRangesOrder() {
        val checkableItems = checkableVideoThumbs.value ?: emptyList()
        _timelineSelectedRangeData.value = checkableItems.find { it.checked }?.data
        val timelineRangeList = _timelineVideoData.value?.ranges ?: emptyList()
        val transitions = _timelineVideoData.value?.transitions ?: emptyList()
        // -1 means no need to update
        val posToSeek = _timelineSelectedRangeData.value?.let {
            it.getStartRangeSeekPositionMs()
        } ?: -1
        _timelineVideoData.value = VideoData(timelineRangeList, transitions, posToSeek)
    }

    /**
     * Throws if the trimmer copies are missing. The edited bounds and rotation go into the active
     * copy, which replaces the timeline entry by mediaId. Preview then restores the full timeline,
     * because the trimmer state is still set at that moment.
     */
    private fun applySingleTrimmerRangeChanges() {
        val newTrimmerRange = tempVideoRecordRange ?: throw IllegalStateException("New trim range must exist!")
        val videoRecordRange = activeVideoRecordRange ?: throw IllegalStateException("VideoRecordRage to save must exist!")

        videoRecordRange.apply {
            playFromMs = newTrimmerRange.playFromMs
            playToMs = newTrimmerRange.playToMs
            rotation = newTrimmerRange.rotation
        }

        val index = videoRecordRanges.indexOfFirst { it.mediaId == videoRecordRange.mediaId }
        if (index > -1) {
            updateVideoRecordRange(index, videoRecordRange)
        }
        serializeVideoRanges()
        setState(State.Preview())
    }

    /**
     * Re-emits the timeline data, which was never changed by the preview, and seeks to the
     * position saved when the editor opened.
     */
    private fun restorePreviousTransitions() {
        val transitionData = _timelineVideoData.value ?: return
        _timelineVideoData.value = transitionData.copy(
            posToSeek = lastStatePosition,
        )
    }

    /**
     * Duration is checked first, then free space.
     */
    private fun prepareAndTrim() {
        val isDurationValid = validateTrimmerDuration(videoRecordRanges.calculateDuration())
        _resultData.value = if (isDurationValid) {
            if (hasEnoughSpace()) {
                // trimVideo runs before Progress is assigned, but its Success is sent with
                // postValue, which is delivered after this assignment, so observers see Progress
                // first.
                Event(TrimmerResult.Progress).also {
                    trimVideo()
                }
            } else {
                Event(TrimmerResult.Failure(NoSpaceLeftException()))
            }
        } else {
            Event(TrimmerResult.Failure(InvalidTrimmerDurationException()))
        }
    }

    /**
     * Resets the working range to the saved bounds and seeks to its start. Playback is stopped
     * only when it was already not playing.
     */
    private fun discardSingleTrimmerChanges() {
        val videoRecordRange = activeVideoRecordRange ?: throw IllegalStateException("Video record range must exist!")
        val newTrimRange = Range(videoRecordRange.playFromMs, videoRecordRange.playToMs)

        updateTrimVideoRange(newTrimRange, videoRecordRange.playFromMs, !isPlaying, false)
    }

    /**
     * When the window index wraps back to 0, as in a loop, the audio is seeked to the matching
     * offset.
     */
    private fun setupWindowFromCurrentPosition(currentPosition: Long) {
        val currentWindow = currentWindow
        val timeBundle: TimeBundle = durationHelper.getTimeBundleFromTotalPosition(currentPosition.toInt())
        this.currentWindow = timeBundle.window

        if (currentWindow != this.currentWindow && this.currentWindow == 0) {
            val correctPlayerPositionMs = calculateAudioTrackStartPositionMs(currentPosition)
            audioPlayer.seekTo(correctPlayerPositionMs)
        }
    }

    internal val videoRecordRanges: List<VideoRecordRange>
        get() = _timelineVideoData.value?.ranges.orEmpty()

    private val transitions: List<TransitionData>
        get() = _timelineVideoData.value?.transitions.orEmpty()

    private val isPlaying get() = _playState.value == PlayState.PLAYING

    /**
     * Inserts after currentWindow and seeks 1 ms past the start of the first new range. For
     * example, with ranges of 3000 and 4000 ms and window 0, the new range starts at 3000, so the
     * seek goes to 3001. An empty list seeks with -1 and clears the selection.
     */
    private fun addVideoRecordRanges(newVideoRecordRanges: List<VideoRecordRange>) {
        val currentVideoRecordRanges = videoRecordRanges.toMutableList()
        currentVideoRecordRanges.addAll(currentWindow + 1, newVideoRecordRanges)

        val timelineVideoRecordRanges = currentVideoRecordRanges.toList()
        val addedPosToSeek = newVideoRecordRanges.firstOrNull()?.let {
            provideTimeBeforeRange(timelineVideoRecordRanges, it.mediaId) + 1L
        } ?: -1L

        _timelineVideoData.value = VideoData(
            ranges = timelineVideoRecordRanges,
            transitions = timelineVideoRecordRanges.calculateTransitions(),
            posToSeek = addedPosToSeek,
        )

        _timelineSelectedRangeData.value = newVideoRecordRanges.firstOrNull()
        notifyDurationSum()
        serializeVideoRanges()
        updateSelectedAspect()
    }

    /**
     * One transition for each adjacent pair. The stored name at the pair's index is matched
     * against each provider's drawable simpleName, and an unknown name gives the empty provider. A
     * transition is available only when both ranges play for more than 500 ms.
     */
    private fun List<VideoRecordRange>.restoreTransitions(): List<TransitionData> {
        if (!editorConfig.supportsTransitions) {
            return emptyList()
        }
        val providers = sessionProvider.currentSession.transitions.value
        return windowed(size = 2)
            .mapIndexed { index, (leftRange, rightRange) ->
                val drawableClassName = providers.getOrNull(index) ?: ""
                TransitionData(
                    leftRangeId = leftRange.mediaId,
                    rightRangeId = rightRange.mediaId,
                    isAvailable = leftRange.providePlaybackDurationMs() > 500 && rightRange.providePlaybackDurationMs() > 500,
                    effectProvider = editorEffects.transitions.firstOrNull {
                        it.provide()::class.java.simpleName == drawableClassName
                    } ?: EmptyTransitionEffectProvider()
                )
            }
    }

    /**
     * Each pair keeps the provider of the existing transition with the same left range id, and new
     * pairs get the empty provider. After a split the right part keeps the original id, so the
     * effect that followed the range now follows the right part.
     */
    private fun List<VideoRecordRange>.calculateTransitions(): List<TransitionData> {
        if (!editorConfig.supportsTransitions) {
            return emptyList()
        }
        val transitions = transitions
        return windowed(size = 2)
            .map { (leftRange, rightRange) ->
                val transitionData = transitions.firstOrNull { it.leftRangeId == leftRange.mediaId }
                TransitionData(
                    leftRangeId = leftRange.mediaId,
                    rightRangeId = rightRange.mediaId,
                    isAvailable = leftRange.providePlaybackDurationMs() > 500 && rightRange.providePlaybackDurationMs() > 500,
                    effectProvider = transitionData?.effectProvider ?: EmptyTransitionEffectProvider()
                )
            }
    }

    /**
     * The last range cannot be deleted. Afterwards the range that moves into the same index is
     * selected, or the new last one: for example, deleting index 2 of 3 selects index 1.
     */
    private fun deleteVideo(position: Int) {
        val videoRecordRanges = videoRecordRanges.toMutableList()

        if (videoRecordRanges.size <= 1) {
            _actionsError.value = Event(ActionError.DELETE)
            return
        }

        val currentPosition = playerPositionData.value ?: 0L
        videoRecordRanges.removeAt(position)

        _timelineVideoData.value = VideoData(
            ranges = videoRecordRanges,
            transitions = videoRecordRanges.calculateTransitions(),
            posToSeek = currentPosition.coerceAtLeast(0L),
        )

        _timelineSelectedRangeData.value = videoRecordRanges[position.coerceAtMost(videoRecordRanges.lastIndex)]

        updateTimelineThumbCollectorVideoParams()
        notifyDurationSum()
        serializeVideoRanges()
        updateSelectedAspect()
    }

    /**
     * The cut must leave at least the minimum source duration on both sides. For example, for a
     * range playing 1000..9000 with 5000 ms before it and the playhead at 8000, the offset is
     * 3000, giving 1000..4000 and 4001..9000. The left part gets a new mediaId and the right part
     * is selected.
     */
    private fun splitVideo(position: Int) {
        val videoRecordRanges = videoRecordRanges.toMutableList()
        val selectedVideoRecordRange = videoRecordRanges[position]
        val currentPosition = playerPositionData.value ?: 0L
        val timeBeforeRangeMs = videoRecordRanges.take(position).toDurationList().sum()
        val positionInRangeMs = currentPosition - timeBeforeRangeMs

        if (positionInRangeMs < editorConfig.trimmerMinSourceVideoDurationMs ||
            (selectedVideoRecordRange.providePlaybackDurationMs() - positionInRangeMs) < editorConfig.trimmerMinSourceVideoDurationMs
        ) {
            _actionsError.value = Event(ActionError.SPLIT)
            return
        }

        val leftPart = selectedVideoRecordRange.copy(
            mediaId = ParcelUuid(UUID.randomUUID()),
            playToMs = selectedVideoRecordRange.playFromMs + positionInRangeMs
        )

        val rightPart = selectedVideoRecordRange.copy(
            playFromMs = selectedVideoRecordRange.playFromMs + positionInRangeMs + 1,
        )

        // Pair leftPart & rightPart
        videoRecordRanges.removeAt(position)
        videoRecordRanges.addAll(position, listOf(leftPart, rightPart))

        _timelineVideoData.value = VideoData(
            ranges = videoRecordRanges,
            transitions = videoRecordRanges.calculateTransitions(),
            posToSeek = currentPosition + 1,
        )
        _timelineSelectedRangeData.value = videoRecordRanges[position + 1]

        pauseVideo()
        notifyDurationSum()
        serializeVideoRanges()
        updateSelectedAspect()
        updateTimelineThumbCollectorVideoParams()
    }

    /**
     * Both trimmer copies come from the timeline entry, not from the passed range. The offset
     * inside the range is saved so Cancel can return to it.
     */
    private fun prepareVideoRecordRangeToTrim(videoRange: VideoRecordRange) {
        val timelineRange = videoRecordRanges.firstOrNull { it.mediaId == videoRange.mediaId }
        activeVideoRecordRange = timelineRange?.copy()
        tempVideoRecordRange = activeVideoRecordRange?.copy()
        _rotation.value = tempVideoRecordRange?.rotation
        _timelineSelectedRangeData.value = videoRange
        val timeBeforeRangeMs = provideTimeBeforeRange(videoRecordRanges, videoRange.mediaId)
        activeVideoRangeOffsetPos = playerPositionData.value?.let { it - timeBeforeRangeMs } ?: 0L
    }

    private fun playVideo() {
        videoPlayer?.play(true)
        notifyPlayState(PlayState.PLAYING)
    }

    private fun notifyPlayState(playState: PlayState) {
        _playState.value = playState
    }

    /**
     * Adds the durations of the items before the checked one. With nothing checked it adds up all
     * items.
     */
    private fun seekToStartOfCheckedThumb() {
        // Find the start position of the newly checked thumbnail
        val seekPosition = (checkableVideoThumbs.value ?: listOf()).takeWhile {
            !it.checked
        }.sumOf {
            it.data.providePlaybackDurationMs()
        }
        // +1 to make sure we past the transition point
        videoPlayer?.seekTo(seekPosition.toInt() + 1)
    }

    /**
     * The first range starts at 0 plus the offset. Later ranges add 1 ms so the seek lands past
     * the boundary.
     */
    private fun VideoRecordRange.getStartRangeSeekPositionMs(offsetMs: Long = 0): Long {
        val startRangePosition = provideTimeBeforeRange(videoRecordRanges, mediaId)
        return if (startRangePosition != 0L) {
            // +1 to make sure we past the transition point
            startRangePosition + 1 + offsetMs
        } else {
            startRangePosition + offsetMs
        }
    }

    private fun seekToStartOfRange(videoRecordRange: VideoRecordRange, offsetMs: Long = 0) {
        setTimelinePosition(videoRecordRange.getStartRangeSeekPositionMs(offsetMs), false)
    }

    private fun makeOneShotVibration(duration: Long) {
        vibrationManager.vibrate(duration)
    }

    /**
     * Applies the range only while the active range is still on the timeline. Playback is stopped
     * only when already paused.
     */
    private fun prepareVideoRangeForTrimmerView(trimmerViewRange: Range<Long>) {
        val index = videoRecordRanges.indexOfFirst { it.mediaId == activeVideoRecordRange?.mediaId }
        if (index > -1) {
            updateTrimVideoRange(trimmerViewRange, trimmerViewRange.lower, !isPlaying, isChangingInProgress = false)
        }
    }

    /**
     * The optimal trimmer size shaped by the session's selected aspect.
     */
    private val renderSize: Size
        get() {
            val resolution = mediaResolutionProvider.provideOptimalTrimmerVideoSize()
            return mediaSizeResolver.resolveSize(resolution, selectedAspect.aspectRatio)
        }

    /**
     * Clearing the handler lets the next request start a new collector thread.
     */
    private fun stopTimelineVideoThumbsThread() {
        timelineThumbsCollectorHandler?.sendShutdown()
        timelineThumbsCollectorHandler = null
    }

    private fun stopSingleTrimmerVideoThumbsThread() {
        trimmerThumbsCollectorHandler?.sendShutdown()
        trimmerThumbsCollectorHandler = null
    }

    /**
     * Switch internal Video Player to Trimmer mode.
     *
     * Starting Video Player to play single [VideoRecordRange]
     */
    private fun switchToTrimmerInternal() {
        // The player gets only the chosen range from 0, with no transition effects. Playback
        // starts and the trimmer collector is set up for that source.
        val videoRecordRange = videoRecordRanges.withIndex().firstOrNull { it.value.mediaId == activeVideoRecordRange?.mediaId }
        videoRecordRange?.let { (_, range) ->
            videoPlayer?.also { player ->
                player.setVideoRanges(listOf(range), 0)
                player.setEffects(emptyList())
            }
            playVideo()
            updateTrimmerThumbCollectorVideoParams()
        }
    }

    /**
     * Switch internal Video Player to Preview mode.
     * remove temporary resources
     */
    private fun switchToPreviewFromTrimmerInternal(offsetMs: Long) {
        val newRanges = videoRecordRanges
        // restore selected range playing position
        val currentVideoPositionMs = timelineSelectedRangeData.value?.getStartRangeSeekPositionMs(offsetMs) ?: -1L
        videoPlayer?.setVideoRanges(newRanges, currentVideoPositionMs.toInt())
        videoPlayer?.setEffects(newRanges.createTransitionEffects(newRanges.calculateTransitions()))
        timelineSelectedRangeData.value?.also {
            seekToStartOfRange(it, offsetMs)
        }
        // Runs the position handler for the new position. The message is queued on the main
        // looper, so it runs after setState has published Preview.
        videoPlayerCallback.onVideoPositionChanged(currentVideoPositionMs.toInt())

        activeVideoRecordRange = null
        tempVideoRecordRange = null
    }

    /**
     * Saves the position first, then does the entry work for the new mode, then publishes the
     * state, and finally publishes durations for that state.
     */
    private fun setState(state: State) {
        // save last position
        lastStatePosition = playerPositionData.value ?: 0L
        val newState = when (state) {
            is State.Trimmer -> {
                prepareVideoRecordRangeToTrim(state.recordToTrim)
                switchToTrimmerInternal()
                state
            }
            is State.Preview -> {
                // Checked before the new state is published, so it tells whether the trimmer is
                // being left.
                if (isTrimOpen()) {
                    stopSingleTrimmerVideoThumbsThread()
                    switchToPreviewFromTrimmerInternal(state.offsetMs)
                }
                pauseVideo()
                state.copy(aspectVisibility = shouldShowAspects())
            }
            is State.Aspects -> {
                pauseVideo()
                state
            }
            is State.Thumbs -> {
                prepareVideoDataForThumbs()
                seekToStartOfRange(state.selectedRange)
                pauseVideo()
                state
            }
            is State.Transitions -> {
                activeTransitionData = state.selectedTransition
                _checkableTransitions.value = getCheckableTransitions(state.selectedTransition.effectProvider)

                prepareVideoDataForTransitions()
                // A real transition starts playing at once. The empty one stays paused.
                if (state.selectedTransition.effectProvider.clazz != EmptyTransitionDrawable::class.java) {
                    playVideo()
                } else {
                    pauseVideo()
                }
                state
            }
        }
        _stateData.value = newState
        notifyDurationSum()
    }

    /**
     * Reordering starts from the current timeline order, with no transitions.
     */
    private fun prepareVideoDataForThumbs() {
        val timelineData = _timelineVideoData.value ?: return
        _thumbsVideoData.value = VideoData(timelineData.ranges, emptyList())
    }

    /**
     * Builds a two-range preview of about 1250 ms on each side of the boundary, limited by each
     * range's length. For example, a left range 3000..10000 plays from 8750, and a right range
     * playing 800 ms stops at playFromMs + 800.
     */
    private fun prepareVideoDataForTransitions() {
        val currentTransitionData = activeTransitionData ?: return
        val videoRangeLeftMediaId = currentTransitionData.leftRangeId
        val videoRangeRightMediaId = currentTransitionData.rightRangeId
        val leftRange = (_timelineVideoData.value ?: return).ranges.firstOrNull {
            it.mediaId == videoRangeLeftMediaId
        } ?: return
        // calculate range left time for playing and create preview
        leftRange.providePlaybackDurationMs().also { rangeDurationMs ->
            val leftDurationMs = TRANSITION_OFFSET + TRANSITION_OFFSET / 4
            val leftRangeForTransition = leftRange.copy(
                playFromMs = maxOf(leftRange.playToMs - leftDurationMs, leftRange.playToMs - rangeDurationMs)
            )
            // calculate range right time for playing and create preview
            val rightRange = (_timelineVideoData.value ?: return).ranges.firstOrNull {
                it.mediaId == videoRangeRightMediaId
            } ?: return
            rightRange.providePlaybackDurationMs().also { rangeDurationMs ->
                val rightDurationMs = TRANSITION_OFFSET + TRANSITION_OFFSET / 4
                val rightRangeForTransition = rightRange.copy(
                    playToMs = minOf(
                        rightRange.playFromMs + rightDurationMs,
                        rightRange.playFromMs + rangeDurationMs,
                    )
                )

                // Start auto play and seek to position
                _transitionsVideoData.value = VideoData(
                    ranges = listOf(leftRangeForTransition, rightRangeForTransition),
                    transitions = listOf(currentTransitionData),
                )
            }
        }
    }

    /**
     * Uses its own DurationHelper for this list, so it also works for preview subsets. Each effect
     * spans 250 ms on each side of the boundary after its left range: a boundary at 3000 gives
     * 2750..3250. Empty or unavailable transitions are skipped.
     */
    private fun List<VideoRecordRange>.createTransitionEffects(source: List<TransitionData>): List<TypedTimedEffect<*>> {
        val durationHelper = DurationHelper().apply {
            setVideoRanges(this@createTransitionEffects)
        }
        return source.mapNotNull { transitionData ->
            if (transitionData.effectProvider is EmptyTransitionEffectProvider || !transitionData.isAvailable) {
                return@mapNotNull null
            }
            // The transition drawable is placed around the boundary after the left range
            val indexOfFirstVideo = indexOfFirst { it.mediaId == transitionData.leftRangeId } + 1
            val durationAtRecordBoundary = durationHelper.calculateDurationTillWindow(indexOfFirstVideo)

            val pos1 = durationAtRecordBoundary - 250 /* 250ms before the boundary */
            val pos2 = durationAtRecordBoundary + 250 /* 250ms after the boundary */
            val timeBundle1 = durationHelper.getTimeBundleFromTotalPosition(pos1)
            val timeBundle2 = durationHelper.getTimeBundleFromTotalPosition(pos2)
            val transitionDrawable = transitionData.effectProvider.provide() as VisualEffectDrawable
            VisualTimedEffect(
                transitionDrawable,
                timeBundle1,
                durationHelper.getPositionMsFromTimeBundle(timeBundle1),
                timeBundle2,
                durationHelper.getPositionMsFromTimeBundle(timeBundle2)
            )
        }
    }

    /**
     * Starts the collector thread once and keeps its handler until it is stopped.
     */
    private fun createTimelineThumbCollector() {
        if (timelineThumbsCollectorHandler != null) {
            return
        }
        timelineThumbsCollectorHandler = ThumbCollectorThread(
            context,
            VideoThumbsMessageHandler(timelineThumbsCollectorConsumer)
        ).startAndGetHandler()
    }

    /**
     * Re-assigning the position to itself notifies the observers, so the views redraw with the new
     * metadata.
     */
    private val timelineThumbsCollectorConsumer = object : VideoThumbsMessageConsumer {
        override fun handleVideoThumbsMeta(resultMeta: ThumbCollectorThread.ResultVideoThumbsMeta) {
            _timelineThumbParams.value = Event(resultMeta)
            // Notify observers to redraw views with the actual thumbs meta-data
            playerPositionData.value = playerPositionData.value
        }

        override fun handleThumbnails(data: Map<ParcelUuid, List<Bitmap?>>) {
            timelineThumbsData.tryEmit(data)
        }
    }

    /**
     * Needs the view's config. Each range asks for its whole source, 0..durationMs, and first
     * frames are collected only when the collector accepts the parameters.
     */
    private fun updateTimelineThumbCollectorVideoParams() {
        val config = timelineThumbsConfig ?: return
        createTimelineThumbCollector()

        val params = videoRecordRanges.map {
            ThumbRequestParams.ThumbVideoRequestParams(
                it.mediaId,
                it.sourceUri,
                0..it.durationMs
            )
        }
        val thumbRequestParam = ThumbRequestParams(config, params)
        // Collect first frames only if request params were accepted
        if (timelineThumbsCollectorHandler?.sendRequestParams(thumbRequestParam) == true) {
            timelineThumbsCollectorHandler?.sendCollectFirstFrames()
        }

        if (isPreviewOpen()) {
            loadTimelineThumbnails(playerPositionData.value ?: 0L)
        }
    }

    private fun loadTimelineThumbnails(positionOnVideoMs: Long) {
        val thumbsConfig = timelineThumbsConfig ?: return
        // One range of source times per timeline range. Ranges far from the playhead are empty.
        val ranges = getThumbsCollectRanges(positionOnVideoMs, thumbsConfig, videoRecordRanges, false)
        timelineThumbsCollectorHandler?.sendCollectVideoRangeMs(ranges)
    }

    private fun createTrimmerVideoThumbCollector() {
        if (trimmerThumbsCollectorHandler != null) {
            return
        }
        trimmerThumbsCollectorHandler = ThumbCollectorThread(
            context,
            VideoThumbsMessageHandler(trimmerThumbsCollectorConsumer)
        ).startAndGetHandler()
    }

    /**
     * The requested range is capped at the maximum duration: for example, 2000..80000 with a 60000
     * ms maximum gives 2000..62000. The working range is reset to it before TrimmerParams are
     * published. The metadata must contain at least one range.
     */
    private val trimmerThumbsCollectorConsumer = object : VideoThumbsMessageConsumer {
        override fun handleVideoThumbsMeta(resultMeta: ThumbCollectorThread.ResultVideoThumbsMeta) {
            val requestedRange: Range<Long> = tempVideoRecordRange?.let {
                Range(it.playFromMs, min(it.playToMs, it.playFromMs + trimRule.maxVideoDurationMs))
            } ?: Range(0L, trimRule.maxVideoDurationMs)
            prepareVideoRangeForTrimmerView(requestedRange)
            _trimmerParamsData.value = Event(
                TrimmerParams(
                    totalVideoDurationMicroSec = resultMeta.totalDurationMicroSec,
                    minItemDurationMicroSec = TimeUnit.MILLISECONDS.toMicros(trimRule.minItemDurationMs),
                    totalThumbsCount = resultMeta.totalThumbsCount,
                    availableDurationMs = calculateAvailableDurationForTrimmer(),
                    videoPositionRangeMs = requestedRange,
                    durationScreenScaleMicroSec = resultMeta.durationScreenScaleMicroSec,
                    videoSourceUri = activeVideoRecordRange?.sourceUri ?: Uri.EMPTY,
                    lastImageRemainderPart = resultMeta
                        .videoRangesThumbsMeta
                        .first()
                        .lastThumbRemainderPart,
                )
            )
        }

        override fun handleThumbnails(data: Map<ParcelUuid, List<Bitmap?>>) {
            // Only the first range's bitmaps are used. An empty map gives an empty list.
            singleTrimmerThumbsData.tryEmit(data.entries.firstOrNull()?.value ?: emptyList())
        }
    }

    /**
     * The collector is created even before the config arrives. Without a working range, every
     * timeline range is requested.
     */
    private fun updateTrimmerThumbCollectorVideoParams() {
        createTrimmerVideoThumbCollector()
        val config = trimmerThumbsConfig ?: return
        val range = listOfNotNull(tempVideoRecordRange)
        val params = range.ifEmpty { videoRecordRanges }
            .map {
                ThumbRequestParams.ThumbVideoRequestParams(
                    it.mediaId,
                    it.sourceUri,
                    0..it.durationMs
                )
            }
        val thumbRequestParam = ThumbRequestParams(config, params)
        // Collect first frames only if request params were accepted
        if (trimmerThumbsCollectorHandler?.sendRequestParams(thumbRequestParam) == true) {
            trimmerThumbsCollectorHandler?.sendCollectFirstFrames()
        }

        if (isTrimOpen()) {
            loadTrimmerThumbnails(playerPositionData.value ?: 0L)
        }
    }

    private fun loadTrimmerThumbnails(positionOnVideoMs: Long) {
        val thumbsConfig = trimmerThumbsConfig ?: return
        val range = listOfNotNull(tempVideoRecordRange)
        val ranges = getThumbsCollectRanges(positionOnVideoMs, thumbsConfig, range, true)
        trimmerThumbsCollectorHandler?.sendCollectVideoRangeMs(ranges)
    }

    /**
     * Splits a window around the playhead into one range per segment. For example, with a 30000 ms
     * screen at scale 2 the span is 15000, raised to 60000 and multiplied by 1.5 to 90000.
     * Position 100000 then gives 10000..190000, and a segment at global 0..20000 with playFromMs
     * 5000 gets 15000..25000.
     */
    private fun getThumbsCollectRanges(
        currentPositionOnVideoMs: Long,
        thumbsConfig: ThumbRequestParams.ThumbsConfig,
        videoRanges: List<VideoRecordRange>,
        forSingleTrimmer: Boolean
    ): List<LongRange> {
        // Collect thumbs ranges relative to current player position.
        // For the timeline every video range in the list is checked,
        // for single trimmer mode there is only one range in the list
        var globalPositionMs = 0L
        // Extra range for thumb collecting to the left and right of the current position.
        // For the timeline the duration is divided by 'timelineThumbsScale'
        val scale = if (!forSingleTrimmer) 1 / timelineThumbsScale else 1.0
        val lastLeftAndRightThumbRangeMs = (ceil(thumbsConfig.maxTotalDurationMs * scale)
            .toLong()
            .coerceAtLeast(THUMBS_PAGE_DURATION_MS) * THUMBS_PAGE_DURATION_MULTIPLIER).roundToLong()
        val leftBorderMs = currentPositionOnVideoMs - lastLeftAndRightThumbRangeMs
        val rightBorderMs = currentPositionOnVideoMs.plus(lastLeftAndRightThumbRangeMs)
        return videoRanges.map {
            // In the single trimmer the segment is the whole source, so positions are already
            // source times and no offset is added.
            val segmentEndMs = if (forSingleTrimmer) it.durationMs else globalPositionMs + it.providePlaybackDurationMs()
            val range = when {
                // Simple case when there are not needed scope for thumb extraction in this segment
                segmentEndMs < leftBorderMs || globalPositionMs > rightBorderMs -> LongRange.EMPTY
                else -> {
                    // Default case. We need to find applicable thumb extraction scope in of the current segment
                    val startMs = leftBorderMs.coerceAtLeast(globalPositionMs) - globalPositionMs
                    val endMs = rightBorderMs.coerceAtMost(segmentEndMs) - globalPositionMs
                    val rangeOffsetMs = if (forSingleTrimmer) 0L else it.playFromMs
                    LongRange(startMs + rangeOffsetMs, endMs + rangeOffsetMs)
                }
            }
            // The global position advances by playback length, the same measure the player uses.
            globalPositionMs += it.providePlaybackDurationMs()
            range
        }
    }

    /**
     * @return TRUE if the device is below medium hardware class and there is a video larger than FHD
     */
    private fun shouldTrimVideo(): Boolean {
        // Re-encoding is needed only on hardware below medium class and only when some source is
        // larger than FHD.
        return hardwareClassProvider.provideHardwareClass() < HardwareClass.PERF_C3_MEDIUM && videoRecordRanges.any { isHqVideo(it) }
    }

    /**
     * Collect all videos into one in `Trimmer`
     *
     * If we have some issues, we stop current [TrimmerTask]. See [stopTrimmerThread]
     */
    private fun trimVideo() {
        // Any earlier run is stopped without a user event before a new one starts. Otherwise the
        // ranges are saved as they are, and Success is posted.
        pauseVideo()
        stopTrimmerThread(false)
        if (shouldTrimVideo()) {
            trimmerThread = TrimmerThread().also {
                it.start()
            }
        } else { // Just save current ranges
            serializeTransitionsAsEffects()
            editorSessionHelper.saveEditorSession(videoRecordRanges)
            _resultData.postValue(Event(TrimmerResult.Success(videoRecordRanges, audioTrackData)))
        }
    }

    /**
     * Runs on IO and reads the ranges and transitions at run time, not at call time.
     */
    private fun serializeTransitionsAsEffects() {
        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            editorSessionHelper.saveTransitionEffects(videoRecordRanges.createTransitionEffects(transitions))
        }
    }

    private fun isHqVideo(videoRecordRange: VideoRecordRange): Boolean {
        // Unreadable metadata counts as 0x0, which is never above the FHD frame area.
        val dimensions = FileMetadataRetriever.getForUri(context, videoRecordRange.sourceUri)?.use { metadata -> metadata.width to metadata.height }
            ?: (0 to 0)

        val fHDFrameSize = VideoResolution.Exact.FHD.size * VideoResolution.Exact.FHD.size
        val videoFrameSize = dimensions.first * dimensions.second
        return videoFrameSize > fHDFrameSize
    }

    @Suppress("NAME_SHADOWING")
    private inner class TrimmerThread : Thread() {

        /**
         * Set from the main thread and checked in performTrim before each file.
         */
        @Volatile
        private var canceled: Boolean = false

        // Available from background [Thread.run]
        @Volatile
        private var regularTrimTask: TrimmerTask? = null

        /**
         * Only the HQ ranges are re-encoded, each into a file named with a timestamp and the
         * range's hashCode. The saved results replace timeline entries by mediaId. Any throwable
         * gives a Failure without a reason. The temporary files are deleted in every case before
         * the result is posted.
         */
        override fun run() {
            // Try to collect available 1080p and more videos
            val files: List<Pair<VideoRecordRange, File>> = videoRecordRanges.filter { isHqVideo(it) }.map {
                it to prepareFileForTrimmedVideo("${MediaFileNameHelper().generateTimestampName()}_${it.hashCode()}.mp4")
            }
            val trimmedResult = runCatching {
                val savedRanges = performTrim(files)
                    .map { editorSessionHelper.saveVideo(it) }
                videoRecordRanges.map { range ->
                    savedRanges.firstOrNull { it.mediaId == range.mediaId } ?: range
                }
            }.fold(
                onSuccess = { videoRecordRanges: List<VideoRecordRange> ->
                    // Save transformed ranges
                    serializeTransitionsAsEffects()
                    editorSessionHelper.saveEditorSession(videoRecordRanges)
                    TrimmerResult.Success(videoRecordRanges, audioTrackData)
                },
                onFailure = {
                    TrimmerResult.Failure()
                }
            )

            files.forEach {
                it.second.delete()
            }

            _resultData.postValue(Event(trimmedResult))
        }

        @Throws(VETaskException::class, InterruptedException::class)
        private fun performTrim(filesToTrim: List<Pair<VideoRecordRange, File>>): List<VideoRecordRange> {
            // Runs the files one after another. A cancel takes effect before the next file starts.
            return filesToTrim.flatMap { (range, file) ->
                if (canceled) {
                    throw InterruptedException()
                }
                val trimTask = TrimmerTask(context, videoDecoderFactory, videoDurationExtractor)
                regularTrimTask = trimTask
                trimTask.execute(
                    listOf(
                        TrimmerTask.Params(
                            listOf(range),
                            file,
                            false,
                            getDrawSize(range),
                            false,
                        )
                    )
                )
            }
        }

        /**
         * Sets the flag, cancels the current task, then interrupts the thread.
         */
        override fun interrupt() {
            canceled = true
            // Stop async task
            regularTrimTask?.cancel()

            super.interrupt()
        }

        /**
         * Prepare file to save result with name [filename].
         * File locates in the draft storage root directory
         */
        private fun prepareFileForTrimmedVideo(filename: String): File {
            return Uri.fromFile(draftManager.getStorageProvider().rootStorageDir).buildUpon().appendPath(filename).build().toFile()
        }

        /**
         * An Original aspect given this one range yields the range's own ratio.
         */
        private fun getDrawSize(videoRecordRange: VideoRecordRange): Size {
            return mediaSizeResolver.resolveSize(
                mediaResolutionProvider.provideOptimalTrimmerVideoSize(),
                EditorAspectSettings.Original().apply { setVideoRanges(listOf(videoRecordRange)) }.aspectRatio
            )
        }
    }

    /**
     * Allows 33 ms of slack on both ends: for example, a minimum of 3000 and a maximum of 60000
     * accept 2967..60033 inclusive.
     */
    private fun validateTrimmerDuration(timelineDurationMs: Long): Boolean {
        val minDurationMs = trimRule.minVideoDurationMs
        // Add trim range tolerance
        val maxDurationMs = trimRule.maxVideoDurationMs + TRIM_RANGE_TOLERANCE_MS

        return (minDurationMs - TRIM_RANGE_TOLERANCE_MS .. maxDurationMs).contains(timelineDurationMs)
    }

    private fun hasEnoughSpace(): Boolean {
        // Sums the playback lengths, which helper checks free space against.
        val sum = videoRecordRanges.sumOf {
            it.providePlaybackDurationMs()
        }

        return editorSessionHelper.hasEnoughSpace(sum)
    }

    /**
     * Calculate general duration of editor state.
     * For example:
     * State.Preview, State.Aspects, State.Thumbs -- all video records sum
     * State.Trimmer -- trim duration
     */
    private fun notifyDurationSum() {
        // The trimmer reports the working range, or an empty list and 0 when there is none. Every
        // other state reports all the ranges and -1.
        val (durationList, changedDurationMs) = if (stateData.value is State.Trimmer) {
            currentVideoRecordRange?.let { recordRange ->
                val videoRecordDuration = listOf(recordRange).toDurationList()
                videoRecordDuration to (recordRange.playToMs - recordRange.playFromMs)
            } ?: (emptyList<Long>() to 0L)
        } else {
            videoRecordRanges.toDurationList() to -1L
        }

        _durationResultData.value = DurationResult(durationList, changedDurationMs)
    }

    /**
     * Leaves posToSeek at the default -1. The selection is replaced only when it has the same
     * mediaId.
     */
    private fun updateVideoRecordRange(position: Int, newVideoRecordRange: VideoRecordRange) {
        val videoRecordRanges = videoRecordRanges.toMutableList()
        videoRecordRanges[position] = newVideoRecordRange
        _timelineVideoData.value = VideoData(
            ranges = videoRecordRanges,
            transitions = videoRecordRanges.calculateTransitions(),
        )

        // Just exchange new value for [_timelineSelectedRangeData]
        if (_timelineSelectedRangeData.value?.mediaId == newVideoRecordRange.mediaId) {
            _timelineSelectedRangeData.value = newVideoRecordRange
        }
    }

    /**
     * The trimmer can use the whole source, but never more than the maximum duration.
     */
    private fun calculateAvailableDurationForTrimmer() = min(activeVideoRecordRange?.durationMs ?: 0L, trimRule.maxVideoDurationMs)

    /**
     * Cancels the previous save. The transition class names are read on IO at run time, so the
     * session gets the latest list.
     */
    private fun serializeVideoRanges() {
        serializeVideosJob?.cancel()
        serializeVideosJob = viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            // Store transition drawable names to restore them with the session
            val transitionsList = if (editorConfig.supportsTransitions) {
                transitions.map { transitionData: TransitionData ->
                    transitionData.effectProvider.provide()::class.java.simpleName
                }
            } else {
                emptyList()
            }
            sessionProvider.currentSession.transitions.value = transitionsList

            editorSessionHelper.saveEditorSession(videoRecordRanges)
        }
    }

    /**
     * Rebuilds the list from the provider. The only aspect is always checked, and a checked
     * Original is filled with the current ranges.
     */
    private fun getCheckedAspectsSettings(checkedPosition: Int): List<CheckableData<AspectSettings>> {
        val allAspects = aspectsProvider.provide().allAspects
        return allAspects.mapIndexed { index, aspect ->
            val isSelected = index == checkedPosition || allAspects.size == 1
            val data = if (isSelected && aspect is EditorAspectSettings.Original) {
                aspect.apply { setVideoRanges(videoRecordRanges) }
            } else {
                aspect
            }
            CheckableData(data, isSelected)
        }
    }

    /**
     * Runs during property initialization. It refreshes the session first, then checks the aspect
     * whose class matches the session's and uses the session's instance for it.
     */
    private fun getInitialAspectSettings(): List<CheckableData<AspectSettings>> {
        sessionProvider.updateCurrentSessionData()
        val allAspects = aspectsProvider.provide().allAspects
        return allAspects.map {
            val isSelected = it::class == selectedAspect::class || allAspects.size == 1
            val data = if (isSelected) {
                selectedAspect
            } else {
                it
            }
            CheckableData(data, isSelected)
        }
    }

    /**
     * Re-checks the selected aspect so Original picks up new ranges. It is written to the session
     * unless the aspects editor is open, where Done does that.
     */
    private fun updateSelectedAspect() {
        ((_aspectSettingsData.value ?: emptyList()).find { it.checked })?.data?.let { aspectSettings ->
            selectAspectSettings(aspectSettings)
            if (!isAspectsOpen) {
                applySelectedAspect()
            }
        }
    }

    private fun getInitialCheckableTransitions(): List<CheckableData<TransitionEffectProvider<EffectDrawable>>> {
        val list = mutableListOf<TransitionEffectProvider<EffectDrawable>>().apply {
            // Add empty transition drawable
            add(EmptyTransitionEffectProvider())
            addAll(editorEffects.transitions)
        }
        // Only the empty provider starts checked.
        return list.map { CheckableData(it, it is EmptyTransitionEffectProvider) }
    }

    private fun getCheckableTransitions(selected: TransitionEffectProvider<EffectDrawable>): List<CheckableData<TransitionEffectProvider<EffectDrawable>>> {
        val list = _checkableTransitions.value ?: emptyList()
        return list.map {
            val effectDrawableProvider = it.data
            // Providers are matched by drawable class, not by instance.
            CheckableData(effectDrawableProvider, effectDrawableProvider.clazz == selected.clazz)
        }
    }

    private val currentVideoRecordRange: VideoRecordRange?
        get() = tempVideoRecordRange ?: videoRecordRanges.getOrNull(currentWindow)

    /**
     * Check availability to play desired audio track
     */
    private fun shouldPlayAudioTrack(): Boolean {
        // No range means no audio.
        return currentVideoRecordRange?.type?.let { type ->
            type.isTrackApplicable()
        } ?: false
    }

    /**
     * Calculate where player should start from
     */
    private fun calculateAudioTrackStartPositionMs(
        currentPlayerPositionMs: Long,
        currentVideoRecordRange: VideoRecordRange? = this.currentVideoRecordRange
    ): Long {
        // Adds up the durations of earlier ranges, keeping only camera ranges in the trimmer and
        // only non-camera ranges otherwise. The sum is reduced by playFromMs in the trimmer and
        // negated in preview, then wrapped by the track length. For example, 4000 + 10000 inverted
        // gives 6000, which with a 5000 ms track gives fromMs + 1000.
        val historySizeMs: Long = if (currentVideoRecordRange != null) {
            videoRecordRanges.takeWhile { it.mediaId != currentVideoRecordRange.mediaId }
                .filter { if (isTrimOpen()) it.type == VideoSourceType.CAMERA else it.type != VideoSourceType.CAMERA }
                .toDurationList()
                .sum()
                .let {
                    if (isTrimOpen()) {
                        it - (tempVideoRecordRange?.playFromMs?.toInt() ?: 0)
                    } else {
                        -it
                    }
                }
        } else {
            0
        }
        val minWindowTimelineMs = historySizeMs + currentPlayerPositionMs
        val timeLineRepeatNumber = minWindowTimelineMs / (audioTrackDataDurationMs)
        val audioTrackStartPos = audioTrackData?.fromMs ?: 0
        return if (timeLineRepeatNumber >= 1) {
            audioTrackStartPos + abs(minWindowTimelineMs.rem(audioTrackDataDurationMs))
        } else {
            audioTrackStartPos + minWindowTimelineMs
        }
    }

    /**
     * Adds up the ranges before rangeId. An unknown id gives the total of all ranges.
     */
    private fun provideTimeBeforeRange(videoRecordRanges: List<VideoRecordRange>, rangeId: ParcelUuid): Long {
        return videoRecordRanges.takeWhile { it.mediaId != rangeId }.sumOf { it.providePlaybackDurationMs() }
    }

    private val videoPlayerCallback: VideoPlayer.Callback = object : VideoPlayer.Callback {

        // Forward position updates to the main thread handler
        override fun onVideoPositionChanged(position: Int) {
            // Drops any queued position, so only the newest one is handled on the main looper.
            videoPositionHandler.apply {
                removeCallbacksAndMessages(null)
                sendMessage(Message.obtain(this, 0, position, 0))
            }
        }

        override fun onVideoPlaybackError(error: PlaybackError) {
            Log.e(TAG, "Playback error: $error")
            // postValue allows the player to report from any thread.
            _playbackError.postValue(Event(error))
        }
    }

    /**
     * Resizes the player to the checked aspect at the optimal trimmer resolution. Nothing happens
     * when no aspect is checked or no player exists.
     */
    private val aspectSettingsInternalObserver = Observer<List<CheckableData<AspectSettings>>> { aspects ->
        aspects.firstOrNull { it.checked }?.data?.also { currentAspect ->
            val preferredResolution = mediaResolutionProvider.provideOptimalTrimmerVideoSize()
            val size = mediaSizeResolver.resolveSize(
                preferredResolution,
                currentAspect.aspectRatio
            )
            videoPlayer?.setVideoSize(size)
        }
    }

    /**
     * Runs after every property above, so the observer and the action list already exist.
     */
    init {
        aspectSettingsData.observeForever(aspectSettingsInternalObserver)
        trimmerActions.value = getActionList(true)
    }
}
