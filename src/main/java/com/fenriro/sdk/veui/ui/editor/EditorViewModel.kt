/*
 * Runs the video editor screen: it attaches a VideoPlayer, keeps the effects repository, the
 * published object-effects set and the per-kind undo history in step, and exposes the resulting
 * state through LiveData and flows. Player callbacks and the repository's change callbacks carry
 * positions, play states and effect lists back into this class, while UI calls add, move, stop,
 * undo or remove effects. Effects are written to the session params file on the IO dispatcher and
 * read back on start; mask effects are handed to a separate deserializer that waits for the AR
 * mask list. onOpen or onReOpen must attach a prepared player before playback or effect changes
 * reach the screen, and releaseResources detaches it again. Drafts, export parameters, captions
 * and thumbnails are built from the same state.
 */
package com.fenriro.sdk.veui.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.isCurrentDraftInEdit
import com.fenriro.sdk.core.domain.AlertType
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.DraftAlertType
import com.fenriro.sdk.core.domain.DraftConfig
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.core.effects.EffectProvider
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.core.effects.SpeedEffectDrawable
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.effects.VisualMaskEffectDrawable
import com.fenriro.sdk.core.ext.buildResourceUri
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.PopUpDialogProvider
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.core.ui.ext.isEmpty
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.effects.ve.VideoEffectProvider
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.effects.ve.blur.MaskReloader
import com.fenriro.sdk.effects.ve.mask.MaskDrawable
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import com.fenriro.sdk.export.data.ExportTaskParams
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.calculateDuration
import com.fenriro.sdk.ve.domain.isPipApplied
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.ext.setCoordinates
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.ve.thumbs.ThumbCollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.ThumbRequestParams
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageHandler
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.data.ObjectEffectEditorFeatureProvider
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.SessionJsonSerializerHelper
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.StickerLoadingException
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.ActionEffectsHelper
import com.fenriro.sdk.veui.domain.ColorGenerator
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.InteractionOnVideoType
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableColorParams
import com.fenriro.sdk.veui.domain.SerializableEffectParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.StickerEffectCreationParams
import com.fenriro.sdk.veui.domain.ThumbAspect
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import com.fenriro.sdk.veui.domain.effects.isCaptionEffect
import com.fenriro.sdk.veui.domain.getCenterEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface
import com.fenriro.sdk.veui.ext.createBlurMaskBitmap
import com.fenriro.sdk.veui.ext.deepCopy
import com.fenriro.sdk.veui.ext.drawBlurMask
import com.fenriro.sdk.veui.ext.findEffectByUuid
import com.fenriro.sdk.veui.ext.replace
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import com.fenriro.sdk.veui.ui.EffectsData
import com.fenriro.sdk.veui.ui.PlayState
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider
import com.fenriro.sdk.veui.ui.widget.ThumbnailsView
import java.io.File
import java.util.ArrayList
import java.util.Stack
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View model of the video editor screen.
 *
 * Methods that assign LiveData values with setValue must run on the main thread; the ones that
 * use postValue can be called from another thread.
 */
class EditorViewModel(
    internal val context: Context,
    internal val arEffectHandler: EditorAREffectHandler,
    internal val sessionHelper: EditorSessionHelper,
    private val stickerLoader: StickerLoader,
    private val maskRenderFactory: IMaskRendererFactory,
    val editorConfig: EditorConfig,
    internal val editorEffects: EditorEffects,
    val stickerKeyProvider: StickerKeyProvider,
    private val typefaceProvider: TextOnVideoTypefaceProvider,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val videoPlayerProvider: VideoPlayerProvider,
    val objectEffectEditorFeatureProvider: ObjectEffectEditorFeatureProvider,
    val effectsRepository: EffectsRepository,
    private val exportParamsHolder: ExportParamsHolder,
    internal val draftManager: DraftManager,
    val confirmationDialogProvider: ConfirmationDialogProvider,
    private val colorGenerator: ColorGenerator,
    private val draftConfig: DraftConfig,
    private val playerScaleType: PlayerScaleType,
    internal val sessionProvider: EditorSessionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val thumbCollectorsCache: ThumbCollectorsCache,
    private val thumbAspectProvider: ThumbAspectProvider,
    val backDialogProvider: PopUpDialogProvider,
    internal val captionsProcess: CaptionsProcess,
    internal val captionsPreference: CaptionsPreference,
) : EditorBaseViewModel(), VideoThumbsMessageConsumer {

    companion object {
        const val TAG = "EditorViewModel"
        /**
         * Each delay is how long a job waits before it publishes its waiting state. The work it
         * reports cancels the job when it finishes, so anything faster than the delay never shows
         * that state.
         */
        private const val DRAFT_SAVING_NOTIFY_DELAY_MS = 300L
        private const val EFFECTS_LOADING_NOTIFY_DELAY_MS = 100L
        private const val EFFECT_ACTIVATION_NOTIFY_DELAY_MS = 200L

        /**
         * Lut effect id
         */
        private const val COLOR_EFFECT_ID = 1000

        /**
         * Menu id for AR mask effects; prepareEditorEffects gives the helper type 4 for it, and it
         * selects maskEffectsHistoryStack.
         */
        private const val MASK_EFFECT_ID = 1001

        /**
         * Menu id for visual effects; prepareEditorEffects gives the helper type 1 for it, and it
         * selects visualEffectsHistoryStack.
         */
        private const val VISUAL_EFFECT_ID = 2001

        /**
         * Menu id for time effects; prepareEditorEffects gives the helper type 3 for it, and it
         * selects timeEffectsHistoryStack.
         */
        private const val TIME_EFFECT_ID = 2002
    }

    // Marker sent through actionEventData when the sticker GIF cannot be saved or the export space
    // check fails.
    object NotEnoughSpaceEvent

    // Effects last read from the session params file by restoreEffectsCoroutine; null until a
    // restore has run. serializeAllEffectsCoroutine falls back to its object effects when their
    // count differs from the published set.
    private var serializedEffects: SessionJsonSerializer.SerializedEditorEffects? = null

    /**
     * Current player. Stays null until a player is attached, and calls made through it before
     * then do nothing.
     */
    internal var videoPlayer: VideoPlayer? = null

    /**
     * A helper to hold current set of effects applied to the video editing session.
     */
    @VisibleForTesting
    internal var actionEffectsHelper: ActionEffectsHelper? = null
    // Set by clearCurrentSession. While it is non-null shouldClearData returns false, and onBack
    // clears it once the job completes.
    private var clearDataJob: Job? = null
    // Delayed job that publishes DraftSaving. Each launchDraftSavingNotifyJob replaces it, and
    // saveCurrentDraft cancels it when saving ends.
    private var draftWaitSavingJob: Job? = null
    // Set by closeDraft; while it is non-null shouldCloseDraft returns false.
    private var closeDraftJob: Job? = null
    // Only the newest putLutEffect request runs, because each call cancels this job before
    // starting another.
    private var putLutJob: Job? = null

    // UUID of an applied effect whose stop was asked for while the player was still running. The
    // playerState collector in init finishes it once the state is FINISHED or IDLE, and clears it
    // first so it runs only once.
    private var applyingEffectToStop: UUID? = null
    // Delayed job that publishes EffectsLoading. restoreEffects cancels it at the end, so a quick
    // restore never shows the loading state.
    internal var effectsWaitLoadingJob: Job? = null
    // Delayed job that publishes EffectActivation after a mask starts activating; a completed
    // activation cancels it.
    private var effectWaitActivationJob: Job? = null
    // Handler from thumbCollectorsCache that loadThumbs sets; stopVideoThumbsThread stops its
    // thread's collection and does nothing while it is null.
    private var thumbsCollectorHandler: ThumbCollectorHandler? = null

    // Set from the ranges in onOpen. While it is true supportsCaptionFeature is false, so captions
    // are neither prepared nor stopped.
    private var isPipApplied = false
    // Path of the mask effect whose initial activation started last
    private var lastActivatedMaskEffect: String? = null

    // True only when the config enables the feature and at least one provider exists; worked out
    // once, when the view model is built.
    val supportsVisualEffects =
        editorConfig.editorSupportsVisualEffects && editorEffects.visual.isNotEmpty()
    val supportsTimeEffects =
        editorConfig.editorSupportsTimeEffects && editorEffects.time.isNotEmpty()
    // Masks also need the render factory to report that it can render them.
    val supportsMaskEffects =
        editorConfig.editorSupportsMaskEffects && maskRenderFactory.supportsMaskRendering()

    // Read again on every access, so it follows both the license and the picture-in-picture flag
    // that onOpen sets.
    val supportsCaptionFeature: Boolean
        get() = FenriroLicenseManager.license.supportsClosedCaptions && !isPipApplied

    // Loading starts on first access and runs on the IO dispatcher. It is tied to viewModelScope,
    // so it is cancelled when the view model is cleared. Later reads share the same result.
    internal val visualEffectsAsync: Deferred<List<Effect>> by lazy {
        viewModelScope.async(CoroutineDispatcherProvider.IO) {
            buildVisualEffects()
        }
    }

    // Built from the time providers in the same way as visualEffectsAsync, with the same start,
    // dispatcher and cancellation.
    internal val timeEffectsAsync: Deferred<List<Effect>> by lazy {
        viewModelScope.async(CoroutineDispatcherProvider.IO) {
            buildTimeEffects()
        }
    }

    // Taken straight from the AR effect handler and only exposed here.
    val effectErrorData: LiveData<Event<Exception>> = arEffectHandler.effectErrorData

    // While false, serializeAllEffects returns at once. clearCurrentSessionBody turns it off so
    // clearing cannot be followed by a save, and onStart turns it back on.
    internal var effectsSerializationEnabled = true

    // While true, notifyAppliedEffectStatesChanged returns without posting, so the many additions
    // made during a restore give one state update at the end.
    @VisibleForTesting
    internal val isEffectRestorationInProgress = AtomicBoolean(false)

    //region Editor UI data
    val appliedEffectsStateData: MutableLiveData<AppliedEffectsState> = MutableLiveData()
    // Carries the saved color title; colorEffectData re-emits its latest list whenever this fires.
    val restoredColorEffectData = MutableLiveData<Event<String>>()
    // Current position on the total timeline in ms. The player callback posts it, and the init
    // collector sets it to the total duration when playback ends.
    val editorPositionUpdateData = MutableLiveData<Int>()
    // UUID of the effect that startApplyingEffect is recording, or null. The mask activation
    // callbacks pause and resume playback only while it is non-null.
    val editorApplyingEffect = MutableLiveData<UUID?>()
    // Sum of all range durations in ms, set in onOpen. It is the end of every full-ranged effect
    // and the limit in prepareStartEffect.
    val editorTotalDurationData = MutableLiveData<Int>()
    // Mirrors containsAppliedEffects of the action effects helper, or containsAppliedEffectsOfType
    // after prepareEditorEffects; false when there is no helper.
    val effectsAppliedData = MutableLiveData<Boolean>(false)
    val playerExceptionData = MutableLiveData<Event<PlaybackError>>()
    // Both sources share the two captured local vars, so each one sees the other's last value. A
    // restored title re-emits the last list; a new list is emitted when it is non-null or a title
    // has been restored.
    val colorEffectData = MediatorLiveData<List<CheckableArEffect>>().also { resultData ->
        var lastEffectsList: List<CheckableArEffect>? = null
        var lastEffectId: String? = null

        // Keeps the restored color effect and re-emits the last received list
        resultData.addSource(restoredColorEffectData) { event ->
            lastEffectId = event.peekContent()
            lastEffectsList?.let { resultData.value = it }
        }

        // Emits the color effects after the list was updated
        resultData.addSource(arEffectHandler.checkableLutsData) { effects ->
            lastEffectsList = effects
            // Example: a null list that arrives before any restored title is dropped, but after a
            // restore even a null list is forwarded.
            if (lastEffectId != null || effects != null) {
                resultData.value = effects
            }
        }
    }
    // Effects of the open menu. loadEffects first sets an empty, not-loaded value and then
    // replaces it with the loaded list.
    val effectsData = MediatorLiveData<EffectsData>()
    val textFontsData = MutableLiveData<List<TextOnVideoTypeface>>()
    val playState = MutableLiveData<PlayState>()
    // History shown for the open menu. getEffectsHistory fills it with a deep copy, so UI changes
    // leave the stored stack alone until handleAppliedEffects swaps it in.
    val effectHistoryData = MutableLiveData<Stack<ArrayList<TimeLineEntryPosition>>>()
    // Text, sticker, interaction and blur effects as the UI sees them, matched to the repository's
    // drawable entries by UUID. Interaction effects exist only here, since
    // putFullRangedInteractionEffect adds nothing to the repository.
    val objectsEffectsData = MutableLiveData<Set<ObjectEffect>>(emptySet())

    // Visual, mask and time effects keep separate history stacks, so each kind has its own
    // entries; they store the positions of the added effects for the undo action. These are vars,
    // so a whole stack can be replaced rather than only pushed or popped.
    private var visualEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var maskEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var timeEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()

    /**
     * An event emitted when an interaction is just added on the video.
     */
    val interactionOnVideoJustAdded = MutableLiveData<Event<InteractionOnVideoType>>()
    //endregion

    val actionEventData = MutableLiveData<Event<NotEnoughSpaceEvent>>()

    /**
     * One matrix is shared by every setCoordinates call in this class, so those calls must not run
     * concurrently. Android's Matrix starts as the identity.
     */
    private val transformationMatrix = Matrix()

    // The color effect to return to; prepareEditorEffects copies the handler's last LUT into it
    // when the color menu opens.
    var lastColorEffect: ArEffect = arEffectHandler.normalLutEffect

    // Converts total-timeline positions to per-range time bundles. It gets the ranges in onOpen,
    // and every start and end that this class builds goes through it.
    private val durationHelper = DurationHelper()

    // Viewport last reported by the player callback.
    private val _screenViewportData = MutableLiveData<GlViewport>()
    val screenViewportData: LiveData<GlViewport>
        get() = _screenViewportData

    var objectEffectAreaSize: Size = Size(0, 0)

    /**
     * VideoThumbsMessage assistant object to send requests to collect thumbnails. This view model
     * is the consumer, so thumbnail messages from the handler come back to it.
     */
    private val thumbsMessageHandler = VideoThumbsMessageHandler(this)
    // Per-range thumbnail layout, set by handleVideoThumbsMeta.
    val thumbsMetaData = MutableLiveData<ThumbCollectorThread.ResultVideoThumbsMeta>()
    // Maps each range UUID to the index of its first thumbnail in the flattened bitmap list;
    // rebuilt for each meta result.
    private var thumbnailsStartIndices: Map<ParcelUuid, Int> = mapOf()
    // With replay 1 and DROP_OLDEST, tryEmit cannot fail and a new collector gets the latest list
    // at once.
    private val _thumbnailsBitmapData = MutableSharedFlow<List<Bitmap?>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val thumbnailsBitmapData: SharedFlow<List<Bitmap?>>
        get() = _thumbnailsBitmapData.asSharedFlow()

    // Latest player state from the callback. The init collector reacts to each change, and
    // stopApplyingEffect reads it to decide whether a stop can run now.
    private val playerState = MutableStateFlow(PlayerState.IDLE)

    // LiveData values are posted here, so these callbacks work from any thread; playerState is a
    // StateFlow, which accepts writes from any thread.
    private val videoPlayerCallback: VideoPlayer.Callback = object : VideoPlayer.Callback {
        override fun onVideoPositionChanged(positionMs: Int) {
            editorPositionUpdateData.postValue(positionMs)
        }

        override fun onVideoPlaybackError(error: PlaybackError) {
            Log.e("EditorViewModel", "Playback error: $error")
            playerExceptionData.postValue(Event(error))
        }

        override fun onViewportChanged(viewport: GlViewport) {
            _screenViewportData.postValue(viewport)
        }

        override fun onPlayStateChanged(state: PlayerState) {
            playerState.value = state
        }
    }

    // Keeps track of the last activated mask effect
    private val maskEffectsListener: VideoPlayer.MaskEffectsListener =
        object : VideoPlayer.MaskEffectsListener {
            override fun onEffectInitialActivationStart(path: String) {
                // The path is recorded before the early return, so the done callback can still
                // tell which activation started last.
                lastActivatedMaskEffect = path
                if (editorApplyingEffect.value == null) {
                    return
                }
                // Pause player while the effect is being activated
                videoPlayer?.pause()
                effectWaitActivationJob?.cancel()
                // A new job replaces any pending one. If activation finishes within the delay, the
                // done callback cancels it and EffectActivation is never shown.
                effectWaitActivationJob = viewModelScope.launch {
                    delay(EFFECT_ACTIVATION_NOTIFY_DELAY_MS)
                    _waitingState.value = WaitingState.EffectActivation
                }
            }

            override fun onEffectInitialActivationDone(path: String) {
                // EffectActivated is published on every completion, even when no effect is being
                // applied.
                effectWaitActivationJob?.cancel()
                _waitingState.value = WaitingState.EffectActivated

                // Resume playback only while an effect is being applied
                // and only for the last activated effect.
                if (
                    editorApplyingEffect.value != null
                    && path == lastActivatedMaskEffect
                ) {
                    videoPlayer?.play(false)
                }
            }
        }

    /**
     * Passes current effects to the VideoPlayer and posts the applied effects state.
     */
    private val onEffectsChangedCallback: (Effects) -> Unit = { effects ->
        videoPlayer?.takeIf { it.isPrepared }?.apply {
            // Nothing happens until a prepared player is attached; onOpen and onReOpen push the
            // full lists themselves when they attach one.
            setEffects(effects.toList())
            notifyAppliedEffectStatesChanged()
        }
    }

    // Same pattern for music effects, except that no applied state is posted.
    private val onMusicEffectsChangedCallback: (List<MusicEffect>) -> Unit = { effects ->
        videoPlayer?.takeIf { it.isPrepared }?.apply {
            setMusicEffects(effects)
        }
    }

    /**
     * Restores the saved mask effects once the AR masks are known.
     */
    private val maskEffectsDeserialization = MaskEffectsDeserializationLiveData(this).also { deserializationData ->
        // Handles only the first non-null value
        val nonNullData = deserializationData.nonNull()
        // observeForever keeps the LiveData active, so its masks source is observed. The observer
        // removes itself on the first non-null value, which lets the data go inactive again.
        nonNullData.observeForever(object : Observer<Event<Unit>> {
            override fun onChanged(value: Event<Unit>) {
                // Removing the observer on the first value leaves nonNullData with no observers,
                // so its masks source stops being observed.
                nonNullData.removeObserver(this)
            }
        })
    }

    // Next step chosen by onNext, either a dialog with two actions or a direct action, each
    // wrapped in an Event.
    private val _nextActionData: MutableLiveData<Event<EditorNextAction>> = MutableLiveData()
    val nextActionData: LiveData<Event<EditorNextAction>>
        get() = _nextActionData

    // One waiting state shared by draft saving, effect loading and mask activation, so the latest
    // write wins. Readers outside see it through waitingState.
    internal val _waitingState = MutableStateFlow<WaitingState>(WaitingState.Idle)
    val waitingState: StateFlow<WaitingState>
        get() = _waitingState.asStateFlow()

    // Selects the captions audio files that the captions processor extracted
    private val clearCaptionsAudioFileEntry: (File) -> Boolean = { file ->
        file.name.startsWith(CaptionsProcessor.CAPTION_FILE_PREFIX)
    }

    init {
        // The collector runs on the main dispatcher, so it can set playState directly and call
        // stopApplyingEffectInternal, which sets LiveData values.
        viewModelScope.launch(CoroutineDispatcherProvider.main) {
            playerState.collect { state ->
                // A stop asked for while the player was still running finishes once the player
                // has stopped.
                if (state == PlayerState.FINISHED || state == PlayerState.IDLE) {
                    applyingEffectToStop?.let { uuid ->
                        applyingEffectToStop = null
                        stopApplyingEffectInternal(uuid)
                    }
                }
                when (state) {
                    // ENDED and FINISHED both pause and move the position to the total duration,
                    // so the timeline shows the end.
                    PlayerState.ENDED, PlayerState.FINISHED -> {
                        playState.value = PlayState.PAUSED
                        editorPositionUpdateData.postValue(editorTotalDurationData.value)
                    }
                    // Buffering is shown as paused; other states leave playState as it is.
                    PlayerState.BUFFERING -> {
                        playState.value = PlayState.PAUSED
                    }
                    else -> {}
                }
            }
        }
    }

    // The handler decides how the given checkable effect becomes the last LUT.
    fun setLastLutEffect(checkableEffect: CheckableArEffect) {
        arEffectHandler.toggleLastLutEffect(checkableEffect)
    }

    private fun getAspectRatio(): AspectRatio {
        // Session aspect settings win; the provider's default applies only when the session has
        // none.
        return sessionHelper.aspectSettings?.aspectRatio ?: aspectRatioProvider.provide()
    }

    // Worked out again on each read from the optimal editor size and the current aspect ratio. The
    // player, export parameters and centred object effects all use it.
    val preferredVideoSize: Size
        get() = mediaSizeResolver.resolveSize(
            mediaResolutionProvider.provideOptimalEditorVideoSize(),
            getAspectRatio()
        )

    val isDraftsMode: Boolean
        get() = sessionProvider.currentSession.isDraftsMode.value

    val isDraftSaving: Boolean
        get() = waitingState.value == WaitingState.DraftSaving

    val isEffectsLoading: Boolean
        get() = waitingState.value == WaitingState.EffectsLoading

    override fun onCleared() {
        // The AR handler is released before the base class clears; thumbnail collection is stopped
        // last.
        arEffectHandler.release()
        super.onCleared()
        stopVideoThumbsThread()
    }

    override fun handleVideoThumbsMeta(result: ThumbCollectorThread.ResultVideoThumbsMeta) {
        // Index of the first thumbnail of every range in the flattened thumbnails list
        val startIndices = listOf(0) + result.videoRangesThumbsMeta
            .dropLast(1)
            .map { it.thumbsCount }
            .runningReduce { acc, count -> acc + count }
        // zip pairs each UUID with its start index; if two ranges shared a UUID the later one
        // would win in toMap.
        thumbnailsStartIndices = result.videoRangesThumbsMeta
            .map { it.uuid }
            .zip(startIndices)
            .toMap()
        thumbsMetaData.value = result
    }

    override fun handleThumbnails(data: Map<ParcelUuid, List<Bitmap?>>) {
        // The map's values are flattened in its iteration order, and each emission replaces the
        // whole list for collectors.
        _thumbnailsBitmapData.tryEmit(data.values.flatten())
    }

    internal fun setExportParams(videoRanges: VideoRangeList) {
        // Music effects are copied and timed effects deep-copied, so later edits in the editor do
        // not change the export task. The cast requires every music effect to be an
        // EditorMusicEffect.
        val musicEffects = effectsRepository.musicEffects.map { (it as EditorMusicEffect).copy() }
        exportParamsHolder.setExportTaskParams(
            ExportTaskParams(
                videoRanges,
                effectsRepository.effects.deepCopy(),
                musicEffects,
                effectsRepository.videoVolume,
                videoSize = preferredVideoSize,
                aspectRatio = getAspectRatio(),
                mediaResolutionInfo = mediaResolutionProvider.provideOptimalEditorVideoSize()
            )
        )
    }

    val aspectSettings: AspectSettings?
        get() = sessionHelper.aspectSettings

    // Two values are set on purpose: the empty, not-loaded one at once on the calling thread, and
    // the loaded one when the launched coroutine resumes.
    private fun loadEffects(effectTypeId: Int) {
        effectsData.value = EffectsData(emptyList(), false)
        viewModelScope.launch {
            effectsData.value = EffectsData(loadEffectsByType(effectTypeId), true)
        }
    }

    // Effect type ids: 1001 - AR masks, 2001 - visual effects, 2002 - time effects
    private suspend fun loadEffectsByType(effectTypeId: Int): List<Effect> = when (effectTypeId) {
        // Visual and time lists each come from one lazily started load, so repeated menu openings
        // await the same result. Masks are whatever the handler holds right now, empty if it holds
        // nothing.
        VISUAL_EFFECT_ID -> visualEffectsAsync.await()
        TIME_EFFECT_ID -> timeEffectsAsync.await()
        MASK_EFFECT_ID -> arEffectHandler.arMasksData.value.orEmpty()
        else -> emptyList()
    }

    fun onInteractionSelected(interactionType: InteractionOnVideoType) {
        interactionOnVideoJustAdded.value = Event(interactionType)
    }

    fun putLutEffect(effect: ArEffect) {
        // Cancelling first means a slow earlier request cannot add its LUT after this one.
        if (putLutJob?.isActive == true) {
            putLutJob?.cancel()
        }
        // An empty uri stands for no color effect, so the LUT is removed instead of added.
        if (effect.uri.isEmpty()) {
            removeLutEffect()
        } else {
            putLutJob = viewModelScope.launch {
                putLutEffectCoroutine(effect)
            }
        }
    }

    /**
     * Put LUT effect coroutine
     *
     * Creates LUT effect instance, puts in Video Editor
     */
    private suspend fun putLutEffectCoroutine(arEffect: ArEffect) {
        // The drawable is built in a child coroutine and awaited, so addEffect runs only once it
        // exists.
        val effectDrawable: VisualEffectDrawable = coroutineScope {
            val effectDrawableDeferred = async {
                createEffectDrawable(arEffect)
            }
            effectDrawableDeferred.await()
        }

        val visualTimedEffect = VisualTimedEffect(effectDrawable)
        // The new LUT is added as a timed effect with no explicit range; the states are then
        // posted so the color indicator updates.
        effectsRepository.addEffect(visualTimedEffect)

        notifyAppliedEffectStatesChanged()
    }

    // The LUT image of a color effect is its downloaded file, else the file its uri names; the
    // drawable reads it when its renderer is made.
    private fun createEffectDrawable(arEffect: ArEffect): VisualEffectDrawable =
        LutEffectDrawable(
            arEffect.effectResource?.path ?: Uri.parse(arEffect.uri).path ?: arEffect.uri
        )

    fun prepareStartEffect(): Boolean {
        // Example: total 10000 ms with the position at 4000 starts along-effect playback and
        // returns true; at 10000, or with no total yet, it returns false and playState stays as it
        // is.
        val totalDuration = editorTotalDurationData.value ?: return false
        val position = editorPositionUpdateData.value ?: 0
        if (totalDuration > position) {
            playState.value = PlayState.PLAYING_ALONG_WITH_EFFECT
            return true
        }
        return false
    }

    // Lifecycle and playback

    fun onOpen(surfaceHolder: SurfaceHolder, videoRanges: List<VideoRecordRange>) {
        // Set before anything else, since supportsCaptionFeature reads it inside
        // prepareInitialCaptions.
        isPipApplied = videoRanges.isPipApplied()

        prepareInitialCaptions(videoRanges)

        // The setup runs only when the instance reports isPrepared; otherwise the UI gets
        // PlaybackError.Init, and videoPlayer still holds the unprepared instance.
        videoPlayer = videoPlayerProvider.getInstance(preferredVideoSize).apply {

            if (isPrepared) {
                // Object effects are turned off in the player; this class draws them through the
                // visual timed effects it adds.
                enableObjectEffects(false)
                setScaleType(playerScaleType)
                setCallback(videoPlayerCallback)
                setSurfaceHolder(surfaceHolder)

                // Setup playlist
                setVideoRanges(videoRanges, 0)

                // The repository's current contents are pushed directly, before the change
                // callbacks are registered below.
                setEffects(effectsRepository.effects.toList())
                setMusicEffects(effectsRepository.musicEffects.toList())

                setMaskEffectsListener(maskEffectsListener)

                // These registrations are undone only in releaseResources, so each open should be
                // paired with a release.
                effectsRepository.addEffectsCallback(onEffectsChangedCallback)
                effectsRepository.addMusicEffectsCallback(onMusicEffectsChangedCallback)

                // durationHelper needs the ranges before any timed effect is built from timeline
                // positions.
                durationHelper.setVideoRanges(videoRanges)
                val duration = videoRanges.calculateDuration()
                editorTotalDurationData.value = duration.toInt()
            } else {
                playerExceptionData.value =
                    Event(PlaybackError.Init)
            }
        }
    }

    fun onReOpen(surfaceHolder: SurfaceHolder, videoRanges: List<VideoRecordRange>) {
        // Like onOpen but without the picture-in-picture flag, captions, duration helper or total
        // duration, so it relies on the values left by an earlier onOpen.
        videoPlayer = videoPlayerProvider.getInstance(preferredVideoSize).apply {

            if (isPrepared) {
                enableObjectEffects(false)
                setScaleType(playerScaleType)
                setCallback(videoPlayerCallback)
                setSurfaceHolder(surfaceHolder)

                setVideoRanges(videoRanges, 0)

                setEffects(effectsRepository.effects.toList())
                setMusicEffects(effectsRepository.musicEffects.toList())

                setMaskEffectsListener(maskEffectsListener)

                effectsRepository.addEffectsCallback(onEffectsChangedCallback)
                effectsRepository.addMusicEffectsCallback(onMusicEffectsChangedCallback)
            } else {
                playerExceptionData.value =
                    Event(PlaybackError.Init)
            }
        }
    }

    fun onStart(restartPlayback: Boolean, needRestoreEffects: Boolean) {

        // Re-enables serialization that clearCurrentSessionBody may have turned off.
        effectsSerializationEnabled = true

        viewModelScope.launch {
            startPlaybackCoroutine(needRestoreEffects, restartPlayback)
        }
    }

    /**
     * Start video playback coroutine
     *
     * Runs VE playback, updates state.
     * Can start playback from beginning.
     */
    private suspend fun startPlaybackCoroutine(
        needRestoreEffects: Boolean,
        restartPlayback: Boolean
    ) {
        // The handler's data is prepared before the applied states are first posted.
        arEffectHandler.prepareData()
        notifyAppliedEffectStatesChanged()

        if (needRestoreEffects) {
            // restoreEffects launches its own job and returns, so playback below starts without
            // waiting for the restore to finish.
            restoreEffects()
        }

        // Resuming keeps the last known position; a restart, or a missing position, begins at 0.
        val currentPosition = if (restartPlayback) {
            0
        } else {
            editorPositionUpdateData.value ?: 0
        }
        videoPlayer?.seekTo(currentPosition)
        videoPlayer?.play(true)
        playState.value = PlayState.PLAYING
    }

    fun onDetach() {
        // Music effects are dropped when leaving, and the states are posted so music no longer
        // shows as applied.
        effectsRepository.musicEffects = emptyList()

        notifyAppliedEffectStatesChanged()
        destroyCaptions()
    }

    fun releaseResources(surfaceHolder: SurfaceHolder) {
        // The repository callbacks are removed first so no later change reaches the player that is
        // about to be released.
        effectsRepository.removeEffectsCallback(onEffectsChangedCallback)
        effectsRepository.removeMusicEffectsCallback(onMusicEffectsChangedCallback)

        stopVideoThumbsThread()

        // The surface is cleared before the instance goes back to the provider; videoPlayer is
        // then null, and calls through it do nothing until the next open.
        videoPlayer?.clearSurfaceHolder(surfaceHolder)
        videoPlayer?.let { videoPlayerProvider.releaseInstance(it) }
        videoPlayer = null
    }

    fun onStop() {
        videoPlayer?.pause()
        playState.value = PlayState.PAUSED
    }

    fun saveEffects() {
        // Launches a serialization on the IO dispatcher, which does nothing while serialization is
        // disabled.
        serializeAllEffects()
    }

    // True when any timed effect, object effect or music track is present, or the video volume has
    // changed.
    internal fun containEffects() =
        effectsRepository.containsEditorEffects() || !objectsEffectsData.value.isNullOrEmpty()
                || getAppliedMusicEffects().isNotEmpty() || effectsRepository.videoVolumeHasChanged()

    /**
     * Returns a [Boolean] indicating whether any changes has been recorded since
     * Effects Controls has been opened.
     */
    fun containsVisualOrTimeEffectChanges() = actionEffectsHelper?.containsChanges() ?: false

    internal fun resetEffects() {
        // Can run on the IO dispatcher through clearCurrentSessionBody, which is why the LiveData
        // updates below are posted.
        effectsRepository.reset()
        timeEffectsHistoryStack.clear()
        visualEffectsHistoryStack.clear()
        maskEffectsHistoryStack.clear()
        // Every object effect is a TimedEffect. Files are deleted from the current value before
        // the empty set is posted, because postValue applies later.
        objectsEffectsData.value?.forEach { deleteEffectFile(it) }
        objectsEffectsData.postValue(emptySet())
        effectHistoryData.postValue(Stack())
        arEffectHandler.resetLastLutEffect()
    }

    fun togglePlay() = when (playState.value) {
        // Any state other than PAUSED, null included, pauses.
        PlayState.PAUSED -> playVideo()
        else -> pauseVideo()
    }

    fun removeLutEffect() {
        // States are reset and posted only when a LUT was actually removed.
        if (effectsRepository.removeLut()) {
            resetLastColorEffect()
            notifyAppliedEffectStatesChanged()
        }
    }

    fun userSeeksTo(progress: Int) {
        // Seeking marks the timeline as being tracked by the user, without playing or pausing.
        videoPlayer?.seekTo(progress)
        playState.value = PlayState.USER_TRACKING_TIMELINE
    }

    fun userStoppedTrackingTimeline() {
        // Starting and stopping a timeline drag have the same effect: pause and mark as paused.
        videoPlayer?.pause()
        playState.value = PlayState.PAUSED
    }

    fun userStartedTrackingTimeline() {
        videoPlayer?.pause()
        playState.value = PlayState.PAUSED
    }

    /**
     * Revert changes done to effects. Removes or returns effects applied after
     * Effects Controls had been opened.
     */
    fun cancelAppliedEffects() {
        // Without a helper nothing is reverted. Each returned code says what to do with its
        // effect: 10 removes it, 11 puts back the copy held in the helper's current effects.
        val codes = actionEffectsHelper?.cancel() ?: return

        for (code in codes) {
            when (code.type) {
                10 -> effectsRepository.removeEffect(code.effect.uuid)
                11 -> findEffectToRestore(code.effect.uuid) {
                    effectsRepository.addEffect(it)
                }
            }
        }
    }

    fun undoLastEffect() {
        // The player seeks to the undone effect's start and pauses before it is removed, so the
        // user sees where it was.
        actionEffectsHelper?.undo()?.let { effectDrawable ->

            effectsRepository.findEffect(effectDrawable.uuid)?.let {
                videoPlayer?.seekTo(it.startTotal)
                videoPlayer?.pause()
                playState.value = PlayState.PAUSED
                effectsRepository.removeEffect(effectDrawable.uuid)
                effectsAppliedData.value = actionEffectsHelper?.containsAppliedEffects() ?: false
            }
        }
    }

    fun removeAppliedEffect(effectId: UUID) {
        // Only the effect currently being applied can be removed this way; any other UUID is
        // ignored.
        if (editorApplyingEffect.value == effectId) {
            effectsRepository.removeEffect(effectId)
            editorApplyingEffect.postValue(null)
        }
    }

    /**
     * Masks map to helper type 4, visual effects to 1 and time effects to 3. Unknown ids do nothing.
     */
    fun prepareEditorEffects(effectTypeId: Int) = when (effectTypeId) {
        // Each effect menu snapshots its effects into a new helper, loads the list and history,
        // updates the applied flag for its type and rewinds to the start.
        MASK_EFFECT_ID -> {
            loadPreviousEffects(effectTypeId, 4)
            checkForAppliedEffectsOfType(4)
            rewindPlayer()
        }
        VISUAL_EFFECT_ID -> {
            loadPreviousEffects(effectTypeId, 1)
            checkForAppliedEffectsOfType(1)
            rewindPlayer()
        }
        TIME_EFFECT_ID -> {
            loadPreviousEffects(effectTypeId, 3)
            checkForAppliedEffectsOfType(3)
            rewindPlayer()
        }
        // The color menu has no helper or history; it only remembers the LUT to return to.
        COLOR_EFFECT_ID -> {
            lastColorEffect = arEffectHandler.lastLutEffect
            actionEffectsHelper = null
            effectHistoryData.value = Stack()
        }
        else -> {

        }
    }

    // Passes the summed playback duration of all ranges and the highest range speed to the session
    // helper's space check.
    private fun hasEnoughSpaceForExport(videoRangeList: VideoRangeList): Boolean =
        sessionHelper.hasEnoughSpace(
            videoRangeList.data.sumOf { it.providePlaybackDurationMs() },
            videoRangeList.data.maxOf { it.speed }
        )

    /**
     * Loads effects of the given type from repository and creates ActionEffectsHelper that
     * saves current state of effects.
     */
    private fun loadPreviousEffects(menuId: Int, type: Int) {
        // The helper takes a snapshot of the repository's current effects of this kind, so cancel
        // can later restore it.
        actionEffectsHelper = ActionEffectsHelper(getCurrentEffectsByType(menuId), type)
        loadEffects(menuId)
        // The history comes from getEffectsHistory, so it is a copy of the stored stack.
        effectHistoryData.value = getEffectsHistory(menuId)
    }

    fun rewindPlayer() {
        // Seeks to 0 and pauses, so each effect menu opens at the start of the video.
        videoPlayer?.seekTo(0)
        videoPlayer?.pause()
        playState.value = PlayState.PAUSED
    }

    // Effect application

    fun startApplyingEffect(drawable: EffectDrawable) {
        // Speed effects are switched off while recording; stopApplyingEffectInternal switches them
        // back on.
        videoPlayer?.enableSpeedEffects(false)
        val position = editorPositionUpdateData.value ?: 0
        val timeBundlePosition = durationHelper.getTimeBundleFromTotalPosition(position)
        val duration = durationHelper.totalDuration
        // The effect first spans from the current position to the end of the video; stopping later
        // moves its end to where playback stopped.
        val timeBundleDuration = durationHelper.getTimeBundleFromTotalPosition(durationHelper.totalDuration)
        // Drawables of any other kind give null, and nothing is added or played.
        val effect: TypedTimedEffect<*>? = when (drawable) {
            is VisualEffectDrawable -> VisualTimedEffect(drawable)
            is SpeedEffectDrawable -> SpeedTimedEffect(drawable)
            is VisualMaskEffectDrawable -> VisualTimedEffect(drawable)
            else -> null
        }?.apply {
            setStart(timeBundlePosition, position)
            setEnd(timeBundleDuration, duration)
        }
        effect?.let {
            // The drawable is recorded in the helper for undo before the effect goes into the
            // repository.
            actionEffectsHelper?.put(drawable, drawable.type)
            effectsRepository.addEffect(it)
            // The UUID marks this effect as the one being applied, which the mask activation
            // callbacks and stop methods read.
            editorApplyingEffect.value = it.provideUuid()
            videoPlayer?.play(false)
            effectsAppliedData.value = actionEffectsHelper?.containsAppliedEffects()?: false
        }
    }

    fun stopApplyingEffect() {
        // Does nothing when no effect is being applied.
        val uuid = editorApplyingEffect.value ?: return
        // While the player is still running the effect is finished later
        if (playerState.value == PlayerState.FINISHED || playerState.value == PlayerState.IDLE) {
            stopApplyingEffectInternal(uuid)
        } else {
            applyingEffectToStop = uuid
        }
        // Playback is paused in both cases.
        videoPlayer?.pause()
        playState.value = PlayState.PAUSED
    }

    fun restartVideo() {
        // Seeks to 0 and plays, unlike playVideo, which plays from the current position.
        videoPlayer?.seekTo(0)
        videoPlayer?.play(true)
        playState.value = PlayState.PLAYING
    }

    fun pauseVideo() {
        videoPlayer?.pause()
        playState.value = PlayState.PAUSED
    }

    fun playVideo() {
        videoPlayer?.play(true)
        // Plain play is marked as playing along with an effect.
        playState.value = PlayState.PLAYING_ALONG_WITH_EFFECT
    }

    fun handleAppliedEffects(effectTypeId: Int, history: Stack<ArrayList<TimeLineEntryPosition>>) {
        // Effect type ids: 2001 visual, 1001 mask, 2002 time
        when (effectTypeId) {
            // The whole stack is replaced by the UI's copy. Ids other than these three leave every
            // stack alone but still post the states.
            VISUAL_EFFECT_ID -> visualEffectsHistoryStack = history
            MASK_EFFECT_ID -> maskEffectsHistoryStack = history
            TIME_EFFECT_ID -> timeEffectsHistoryStack = history
        }
        notifyAppliedEffectStatesChanged()
    }

    private fun getAppliedMusicEffects() = effectsRepository.musicEffects

    private fun stopApplyingEffectInternal(effectUuid: UUID) {
        // The end moves to the current position, clamped at 0; an effect no longer in the
        // repository is skipped.
        effectsRepository.findEffect(effectUuid)?.let { effect ->
            val position = max(editorPositionUpdateData.value ?: 0, 0)
            val timeStart = durationHelper.getTimeBundleFromTotalPosition(position)
            effect.setEnd(timeStart, position)
            effectsRepository.updateEffect(effect)
        }

        // Speed effects come back and the applying UUID is cleared even when the effect was not
        // found.
        videoPlayer?.enableSpeedEffects(true)
        editorApplyingEffect.value = null
    }

    fun putFullRangedTextEffect(
        bitmap: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        scale: Float,
        coordinatesParams: ObjectEffectCoordinatesParams = getCenterEffectCoordinatesParams(
            width = bitmap.width,
            height = bitmap.height,
            videoSize = preferredVideoSize,
            scale = scale
        )
    ) {
        // Each full-ranged text gets a fresh random UUID.
        val uuid = ParcelUuid(UUID.randomUUID())

        // Spans from 0 to the total duration, with priority 0 and the current time as its creation
        // time; putTextEffect also adds the effect to objectsEffectsData.
        val effect = putTextEffect(
            uuid,
            bitmap,
            appearanceParams,
            coordinatesParams,
            0,
            (editorTotalDurationData.value ?: 0).toLong(),
            0,
            System.currentTimeMillis()
        )

        effectsRepository.addEffect(effect)
    }

    // Does not add the timed effect to the repository; restoreEffects adds what it returns.
    private fun putCaptionsEffect(
        uuid: ParcelUuid,
        bmp: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        coordinatesParams: ObjectEffectCoordinatesParams,
        effectStartIntervalMs: Long,
        effectDurationMs: Long,
        priority: Int,
        createTimeMs: Long
    ): VisualTimedEffect {
        val rectEffect = RectParams()
        // The same RectParams object goes to the drawable and is filled afterwards; later
        // coordinate updates reach it again through renderParamsProvider.
        val captionsFenriroEffect = VideoEffectsHelper.createCaptionsEffect(
            uuid = uuid.uuid,
            bitmap = bmp,
            rectParams = rectEffect
        )
        val effect = ObjectEffect.TextEffect(
            uuid,
            effectStartIntervalMs,
            effectDurationMs,
            priority,
            coordinatesParams,
            createTimeMs,
            appearanceParams,
            bmp,
            isCaption = true
        )
        rectEffect.setCoordinates(
            x = coordinatesParams.x,
            y = coordinatesParams.y,
            width = coordinatesParams.width,
            height = coordinatesParams.height,
            scale = coordinatesParams.scale,
            rotation = coordinatesParams.rotation,
            matrix = transformationMatrix
        )
        // A set, so adding an equal effect again does not duplicate it.
        objectsEffectsData.value = objectsEffectsData.value?.plus(effect) ?: setOf(effect)
        // The timed effect spans from the saved start for the saved duration, both cut to Int.
        return createVisualTypedEffect(
            captionsFenriroEffect,
            effectStartIntervalMs.toInt(),
            effectDurationMs.toInt()
        )
    }

    /**
     * Same as putCaptionsEffect but with isCaption false. The caller must add the returned effect
     * to the repository.
     */
    private fun putTextEffect(
        uuid: ParcelUuid,
        bmp: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        coordinatesParams: ObjectEffectCoordinatesParams,
        effectStartIntervalMs: Long,
        effectDurationMs: Long,
        priority: Int,
        createTimeMs: Long
    ): VisualTimedEffect {
        val rectEffect = RectParams()
        val textFenriroEffect = VideoEffectsHelper.createTextEffect(
            uuid = uuid.uuid,
            bitmap = bmp,
            rectParams = rectEffect
        )
        val effect = ObjectEffect.TextEffect(
            uuid,
            effectStartIntervalMs,
            effectDurationMs,
            priority,
            coordinatesParams,
            createTimeMs,
            appearanceParams,
            bmp,
            isCaption = false
        )
        rectEffect.setCoordinates(
            x = coordinatesParams.x,
            y = coordinatesParams.y,
            width = coordinatesParams.width,
            height = coordinatesParams.height,
            scale = coordinatesParams.scale,
            rotation = coordinatesParams.rotation,
            matrix = transformationMatrix
        )
        objectsEffectsData.value = objectsEffectsData.value?.plus(effect) ?: setOf(effect)
        return createVisualTypedEffect(
            textFenriroEffect,
            effectStartIntervalMs.toInt(),
            effectDurationMs.toInt()
        )
    }

    fun putFullRangedStickerEffect(params: StickerEffectCreationParams) {
        // A mutable copy of the published set, so the set readers already hold is never changed.
        val list = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()
        val posParams = getCenterEffectCoordinatesParams(
            width = params.width,
            height = params.height,
            videoSize = preferredVideoSize
        )
        val rectEffect = RectParams()
        val uuid = ParcelUuid(UUID.randomUUID())

        // When saveGif gives no file, NotEnoughSpaceEvent is sent and nothing is added.
        val stickerUri =
            sessionHelper.saveGif(uuid.toString(), params.stickerBuffer)?: let{
                actionEventData.value = Event(NotEnoughSpaceEvent)
                return
            }

        val stickerFenriroEffect = VideoEffectsHelper.createGifEffect(
            uuid.uuid,
            stickerUri,
            rectEffect
        )
        // Full-ranged from 0 to the total duration, starting as a low-resolution sticker until
        // loadHiResGif succeeds.
        val effect = ObjectEffect.StickerEffect(
            uuid,
            0,
            (editorTotalDurationData.value ?: 0).toLong(),
            0,
            posParams,
            System.currentTimeMillis(),
            stickerUri,
            false,
            params.title,
            params.hiResUrl
        )
        rectEffect.setCoordinates(
            x = posParams.x,
            y = posParams.y,
            width = posParams.width,
            height = posParams.height,
            scale = posParams.scale,
            rotation = posParams.rotation,
            matrix = transformationMatrix
        )
        list.add(effect)
        // Added with no explicit range, unlike stickers restored through putStickerEffect.
        effectsRepository.addEffect(VisualTimedEffect(stickerFenriroEffect))
        objectsEffectsData.value = list

        // The high-resolution file is fetched in the background into the same file; on success the
        // effect is marked as hi-res.
        loadHiResGif(uuid, stickerUri, params.hiResUrl)
    }

    private fun putStickerEffect(
        uuid: ParcelUuid,
        stickerUri: Uri,
        coordinatesParams: ObjectEffectCoordinatesParams,
        title: String,
        effectStartIntervalMs: Long,
        effectDurationMs: Long,
        priority: Int,
        createTimeMs: Long,
        isHiRes: Boolean,
        hiResUrl: String
    ): VisualTimedEffect {
        // Restore-time counterpart of putFullRangedStickerEffect: it adds to objectsEffectsData
        // but leaves the repository to the caller.
        val list = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()
        val rectEffect = RectParams()
        val stickerFenriroEffect = VideoEffectsHelper.createGifEffect(
            uuid.uuid,
            stickerUri,
            rectEffect
        )
        val effect = ObjectEffect.StickerEffect(
            uuid,
            effectStartIntervalMs,
            effectDurationMs,
            priority,
            coordinatesParams,
            createTimeMs,
            stickerUri,
            isHiRes,
            title,
            hiResUrl
        )
        rectEffect.setCoordinates(
            x = coordinatesParams.x,
            y = coordinatesParams.y,
            width = coordinatesParams.width,
            height = coordinatesParams.height,
            scale = coordinatesParams.scale,
            rotation = coordinatesParams.rotation,
            matrix = transformationMatrix
        )
        list.add(effect)

        objectsEffectsData.value = list

        // Only a sticker that was not yet hi-res starts another high-resolution download.
        if (!isHiRes) loadHiResGif(uuid, stickerUri, hiResUrl)

        return createVisualTypedEffect(
            stickerFenriroEffect,
            effectStartIntervalMs.toInt(),
            effectDurationMs.toInt()
        )
    }

    // Object effect editing

    // An effect of width x height video pixels whose top-left corner the interaction editor
    // placed at x, y; otherwise as a centred effect in the video of videoSize.
    private fun getCenterEffectCoordinatesParams(x: Float, y: Float, width: Int, height: Int, videoSize: Size) =
        getCenterEffectCoordinatesParams(width, height, videoSize).copy(x = x, y = y)

    fun putFullRangedInteractionEffect(x: Float, y: Float, bitmap: Bitmap, params: InteractionParams) {
        val previewCameraSize = preferredVideoSize
        // Uses the overload that keeps the given top-left position while taking size, scale and
        // rotation from centring.
        val coordinateParams = getCenterEffectCoordinatesParams(x, y, bitmap.width, bitmap.height, previewCameraSize)
        val renderParams = RectParams()

        // Full-ranged from 0 to the total duration, or 0 when no duration is known.
        val interactionEffect = ObjectEffect.InteractionEffect(
            uuid = ParcelUuid(UUID.randomUUID()),
            startOnTimelineMs = 0,
            effectDurationMs = editorTotalDurationData.value?.toLong() ?: 0,
            timelineIndex = 0,
            coordinatesParams = coordinateParams,
            params = params,
            bitmap = bitmap
        )

        renderParams.setCoordinates(
            x = x,
            y = y,
            width = coordinateParams.width,
            height = coordinateParams.height,
            scale = coordinateParams.scale,
            rotation = coordinateParams.rotation,
            matrix = transformationMatrix
        )
        // The interaction effect goes only into objectsEffectsData; no repository entry or
        // drawable is made for it.
        objectsEffectsData.value = objectsEffectsData.value?.plus(interactionEffect) ?: setOf(interactionEffect)

        notifyAppliedEffectStatesChanged()
    }

    fun changeTextEffect(effect: ObjectEffect.TextEffect) {
        // The old effect is removed from both places before the new one is built, so an edited
        // text never appears twice.
        val effectsMutable = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()

        // remove from veEffectsRepository
        effectsRepository.removeEffect(effect.uuid.uuid)
        // remove from internal list (objectsEffectsData)
        effectsMutable.remove(effect)
        // delete the stored file of the old effect
        deleteEffectFile(effect)

        val renderParams = RectParams()
        // create a new uuid for recreated effect
        val newEffectUUID = UUID.randomUUID()
        // The recreated effect gets a new UUID, and its bitmap is saved under that UUID; the old
        // file was deleted above.
        val newEffectDrawable = VideoEffectsHelper.createTextEffect(
            newEffectUUID, effect.bitmap, renderParams
        )

        val newStartTime = System.currentTimeMillis()
        // Everything but UUID and creation time is copied from the edited effect, including its
        // range and coordinates.
        val recreatedEffect = effect.copy(uuid = ParcelUuid(newEffectUUID), creationTimestampMs = newStartTime)

        // save text bitmap of the recreated effect
        sessionHelper.saveTextBitmap(recreatedEffect.uuid, recreatedEffect.bitmap, true)

        // need to restore saved coordinates to the new drawable
        val coordinateParams = recreatedEffect.coordinatesParams
        renderParams.setCoordinates(
            x = coordinateParams.x,
            y = coordinateParams.y,
            width = coordinateParams.width,
            height = coordinateParams.height,
            scale = coordinateParams.scale,
            rotation = coordinateParams.rotation,
            matrix = transformationMatrix
        )

        // save copy into internal set
        effectsMutable.add(recreatedEffect)
        // The repository entry spans the copied range; the published set is updated last.
        effectsRepository.addEffect(
            createVisualTypedEffect(newEffectDrawable, recreatedEffect.startOnTimelineMs.toInt(),
                recreatedEffect.effectDurationMs.toInt())
        )
        objectsEffectsData.value = effectsMutable
    }

    private fun changeCoordinatesOfCaptionEffectAndSerialize(
        originCoordinatesParams: ObjectEffectCoordinatesParams,
        effect: ObjectEffect.TextEffect,
        effectsMutable: MutableSet<ObjectEffect>,
        coordinatesParams: ObjectEffectCoordinatesParams,
        serialize: Boolean
    ) {
        // Works on the drawable already in the repository; a caption with no visual drawable there
        // is left as it is.
        val veEffectToRemove = effectsRepository.objectEffects().findEffectByUuid(effect.uuid.uuid)
        val effectDrawable = veEffectToRemove?.drawable as? VisualEffectDrawable
        effectDrawable?.let { drawableEffect ->
            val startCoordinatesParams = ObjectEffectCoordinatesParams.recalculateEffectCoordinates(
                effect, originCoordinatesParams, coordinatesParams
            )
            (drawableEffect.renderParamsProvider as? RectParams)?.let { rectParams ->
                rectParams.setCoordinates(
                    x = startCoordinatesParams.x,
                    y = startCoordinatesParams.y,
                    width = startCoordinatesParams.width,
                    height = startCoordinatesParams.height,
                    scale = startCoordinatesParams.scale,
                    rotation = startCoordinatesParams.rotation,
                    matrix = transformationMatrix
                )
            }
            // The copy gets a new creation time, so restore order follows the most recent edit.
            val changedEffectCoordinates = effect.copy(coordinatesParams = startCoordinatesParams, creationTimestampMs = System.currentTimeMillis())
            effectsMutable.replace(changedEffectCoordinates)
            // The entry is removed and re-added with the same drawable and the stored range.
            effectsRepository.removeEffect(effect.uuid.uuid)
            effectsRepository.addEffect(
                createVisualTypedEffect(drawableEffect, changedEffectCoordinates.startOnTimelineMs.toInt(),
                    changedEffectCoordinates.effectDurationMs.toInt())
            )
            // Only the changed caption is written, on the IO dispatcher.
            if (serialize) {
                serializeEffect(changedEffectCoordinates)
            }
        }
    }

    private fun updateCaptionsEffectCoordinates(
        originCoordinatesParams: ObjectEffectCoordinatesParams,
        coordinatesParams: ObjectEffectCoordinatesParams,
        serialize: Boolean
    ) {
        // All caption effects move together, driven by the one that was dragged.
        val effectsMutable = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()
        // This iterates the published snapshot while editing the copy, so the collection being
        // looped is never modified. Every caption effect is a TextEffect.
        objectsEffectsData.value?.filter { effect -> effect.isCaptionEffect() }?.forEach { effect ->
            changeCoordinatesOfCaptionEffectAndSerialize(
                originCoordinatesParams = originCoordinatesParams,
                effect = effect as ObjectEffect.TextEffect,
                effectsMutable = effectsMutable,
                coordinatesParams = coordinatesParams,
                serialize = serialize
            )
        }
        // The edited copy is published once, after every caption has been updated.
        objectsEffectsData.value = effectsMutable
    }

    fun endUpdateObjectEffectCoordinates(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams,
                                         serializeChanges: Boolean) {
        // Captions move as a group; every other object effect moves alone.
        if (effect.isCaptionEffect()) {
            updateCaptionsEffectCoordinates(
                originCoordinatesParams = effect.coordinatesParams,
                coordinatesParams = coordinatesParams,
                serialize = serializeChanges
            )
        } else {
            updateObjectEffectCoordinates(
                effect = effect,
                coordinatesParams = coordinatesParams,
                serializeChanges = serializeChanges
            )
        }
    }

    fun updateObjectEffectCoordinates(effect: ObjectEffect, coordinatesParams: ObjectEffectCoordinatesParams,
                                      serializeChanges: Boolean) {
        val objectEffectToRemove = effectsRepository.objectEffects().findEffectByUuid(effect.uuid.uuid)
        // Returns early when the effect has no repository entry or its drawable is not visual, as
        // for interaction effects, which never get one.
        val effectDrawable = objectEffectToRemove?.drawable as? VisualEffectDrawable ?: return
        val rectParams = effectDrawable.renderParamsProvider as? RectParams
        val effectsMutable = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()
        rectParams?.let {
            it.setCoordinates(
                x = coordinatesParams.x,
                y = coordinatesParams.y,
                width = coordinatesParams.width,
                height = coordinatesParams.height,
                scale = coordinatesParams.scale,
                rotation = coordinatesParams.rotation,
                matrix = transformationMatrix
            )
        }
        // Every kind gets the new coordinates and a new creation time; blur also redraws its mask
        // bitmap.
        val changedEffectCoordinates =             when (effect) {
            is ObjectEffect.TextEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                )
            }
            is ObjectEffect.StickerEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                )
            }
            is ObjectEffect.InteractionEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                )
            }
            is ObjectEffect.BlurEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                ).also { modifiedEffect ->
                    modifiedEffect.updateMaskBitmap()
                }
            }
        }

        effectsMutable.replace(changedEffectCoordinates)

        // A blur entry stays in the repository and is asked to reload its mask; the other kinds
        // are removed and re-added with the same drawable.
        if (changedEffectCoordinates is ObjectEffect.BlurEffect) {
            changedEffectCoordinates.updateInRepository()
        } else {
            effectsRepository.removeEffect(effect.uuid.uuid)
            effectsRepository.addEffect(
                createVisualTypedEffect(effectDrawable,
                    changedEffectCoordinates.startOnTimelineMs.toInt(),
                    changedEffectCoordinates.effectDurationMs.toInt())
            )
        }

        // Without serializeChanges, the drawable and repository move but objectsEffectsData keeps
        // the old coordinates.
        if (serializeChanges) {
            serializeEffect(changedEffectCoordinates)
            objectsEffectsData.value = effectsMutable
        }
    }

    fun removeObjectEffect(effect: ObjectEffect, deleteEffectFile: Boolean = false) {
        val effectsMutable = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()
        // The stored instance is found by UUID, so the call also works when a modified copy is
        // passed; an unknown UUID does nothing.
        val previouslyAddedEffect = findObjectEffectByUuid(effect.uuid) ?: return
        effectsMutable.remove(previouslyAddedEffect)
        objectsEffectsData.value = effectsMutable

        // Interaction effects have no repository entry, so only the states are posted.
        if (effect is ObjectEffect.InteractionEffect) {
            notifyAppliedEffectStatesChanged()
        } else {
            effectsRepository.removeEffect(effect.uuid.uuid)
            // The stored file is removed only on request.
            if (deleteEffectFile) {
                this.deleteEffectFile(effect)
            }
        }
    }

    fun findObjectEffectByUuid(uuid: ParcelUuid): ObjectEffect? {
        // Linear search of the published set; returns null when the set is null or has no such
        // UUID.
        var found: ObjectEffect? = null
        objectsEffectsData.value?.let { effects ->
            for (effect in effects) {
                if (effect.uuid == uuid) {
                    found = effect
                    break
                }
            }
        }
        return found
    }

    fun onBack() {
        // drop the job references once the jobs complete
        clearDataJob?.invokeOnCompletion { clearDataJob = null }
        closeDraftJob?.invokeOnCompletion { closeDraftJob = null }
        // Thumbnail collection stops when leaving.
        stopVideoThumbsThread()
    }

    // Serialization and drafts

    fun getMusicTrackData(type: MusicEffectType?): List<TrackData> = getAppliedMusicEffects()
        .filterIsInstance<EditorMusicEffect>()
        .filter { type == null || it.type == type }
        .map { effect ->
            TrackData(
                effect.uuid.uuid,
                effect.sourceTitle,
                effect.sourceUri,
                effect.sourceArtist,
                effect.startOnSourceMs,
                effect.startOnSourceMs + effect.effectDurationMs,
            )
        }

    /**
     * The track handed to the trimmer: the first applied music track, if any.
     */
    val trackData: TrackData?
        get() = getMusicTrackData(null).firstOrNull()

    internal fun serializeAllEffects(doAfterSerialization: () -> Unit = {}) {
        // Returns without doing anything while serialization is disabled.
        if (!effectsSerializationEnabled) return

        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            serializeAllEffectsCoroutine(doAfterSerialization)
        }
    }

    private suspend fun serializeAllEffectsCoroutine(doAfterSerialization: () -> Unit) {
        // The lambda builds the snapshot that the serializer writes to the session params file.
        SessionJsonSerializer.serializeEditorEffects(sessionHelper.sessionParamsFile) {

            val serializableMusicEffects =
                SessionJsonSerializerHelper.prepareMusicEffectsForSerialization(effectsRepository.musicEffects)
            val appliedObjectEffects = objectsEffectsData.value
            val objectEffectsFromAppSession = serializedEffects?.objectEffects
            // Example: if the session held 3 object effects and 4 are published, the session's 3
            // are written again; equal counts, including both null, write the published set.
            val preparedObjectEffects = if (objectEffectsFromAppSession?.size != appliedObjectEffects?.size) {
                objectEffectsFromAppSession ?: emptyList()
            } else {
                SessionJsonSerializerHelper.prepareObjectEffectsForSerialization(
                    appliedObjectEffects ?: emptySet(),
                    sessionHelper
                )
            }
            SessionJsonSerializer.SerializedEditorEffects(
                color = SerializableColorParams(
                    title = arEffectHandler.lastLutEffect.name
                ),
                videoVolume = effectsRepository.videoVolume,
                musicEffects = serializableMusicEffects,
                objectEffects = preparedObjectEffects,
                visualEffects = SessionJsonSerializerHelper.prepareTimedEffectsForSerialization(effectsRepository.effects)
            )
        }
        // Run the callback on the main dispatcher
        withContext(CoroutineDispatcherProvider.main) {
            // The callback runs on the main dispatcher, after the file write has finished.
            doAfterSerialization()
        }
    }

    private fun serializeEffect(effect: ObjectEffect) {
        // Writes a single object effect without rewriting the rest.
        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            serializeEffectCoroutine(effect)
        }
    }

    private fun serializeEffectCoroutine(effect: ObjectEffect) {
        with(sessionHelper) {
            val paramsFile = sessionParamsFile
            // When preparation gives null, nothing is written.
            SessionJsonSerializerHelper.prepareObjectEffectForSerialization(effect, this)?.apply {
                SessionJsonSerializer.serializeObjectEffect(
                    paramsFile,
                    this
                )
            }
        }
    }

    private fun createVisualTypedEffect(drawable: VisualEffectDrawable, startMs: Int, durationMs: Int): VisualTimedEffect {
        // Example: start 1000 ms with duration 2000 ms gives time bundles for 1000 and 3000, with
        // totals 1000 and 3000.
        val start = durationHelper.getTimeBundleFromTotalPosition(startMs)
        val end = durationHelper.getTimeBundleFromTotalPosition(startMs + durationMs)
        return VisualTimedEffect(drawable, start, startMs, end, startMs + durationMs)
    }

    private fun deleteEffectFile(effect: TimedEffect) {
        val stringUuid = effect.uuid.toString()
        // Deletes the first file in the movies storage whose name without extension equals the
        // UUID string; a null listing deletes nothing.
        sessionHelper.moviesStorage.listFiles()?.firstOrNull {
            it.nameWithoutExtension == stringUuid
        }?.delete()
    }

    private fun createSpeedTypedEffect(drawable: SpeedEffectDrawable, startMs: Int, durationMs: Int): SpeedTimedEffect {
        // Same conversion as createVisualTypedEffect, for speed drawables.
        val start = durationHelper.getTimeBundleFromTotalPosition(startMs)
        val end = durationHelper.getTimeBundleFromTotalPosition(startMs + durationMs)
        return SpeedTimedEffect(drawable, start, startMs, end, startMs + durationMs)
    }

    internal suspend fun restoreTextEffect(serializedEffect: SerializableObjectEffectParams.Text) =
        withContext(CoroutineDispatcherProvider.IO) {
            // The bitmap is read on the IO dispatcher; the effect is then built on the caller's
            // dispatcher.
            sessionHelper.getTextBitmap(serializedEffect.bitmapUri)
        }.let { bitmap ->
            if (serializedEffect.appearanceParams.isCaptionEffect) {
                putCaptionsEffect(
                    serializedEffect.uuid,
                    bitmap,
                    serializedEffect.appearanceParams,
                    serializedEffect.coordinatesParams,
                    serializedEffect.startOnTimelineMs,
                    serializedEffect.effectDurationMs,
                    serializedEffect.timelineIndex,
                    serializedEffect.creationTimestampMs,
                )
            } else {
                putTextEffect(
                    serializedEffect.uuid,
                    bitmap,
                    serializedEffect.appearanceParams,
                    serializedEffect.coordinatesParams,
                    serializedEffect.startOnTimelineMs,
                    serializedEffect.effectDurationMs,
                    serializedEffect.timelineIndex,
                    serializedEffect.creationTimestampMs,
                )
            }
        }

    // Returns the launched Job at once; the caller does not wait for it.
    internal suspend fun restoreEffects() = viewModelScope.launch(CoroutineDispatcherProvider.IO) {
        restoreEffectsCoroutine()
    }

    /**
     * Restore effects coroutine
     */
    private suspend fun restoreEffectsCoroutine() {
        // Any earlier loading job is cancelled, so only one runs. If restoring takes longer than
        // EFFECTS_LOADING_NOTIFY_DELAY_MS, the loading state is shown until it ends.
        effectsWaitLoadingJob?.cancel()
        effectsWaitLoadingJob = viewModelScope.launch {
            showEffectsLoading()
        }
        // Set before reading the file, so no applied-state update is posted until the whole
        // restore ends.
        isEffectRestorationInProgress.set(true)
        val serializedArEffects =
            SessionJsonSerializer.deserializeEditorEffects(sessionHelper.sessionParamsFile)
        serializedEffects = serializedArEffects
        // Setting LiveData values and addSource must run on the main thread.
        withContext(CoroutineDispatcherProvider.main) {
            // The parsed effects are applied on the main dispatcher.
            restoreEffects(serializedArEffects)
        }
    }

    /**
     * Switches to the effects loading state after a short delay.
     */
    private suspend fun showEffectsLoading() {
        // If the coroutine is cancelled within this delay, the loading state is never shown.
        delay(EFFECTS_LOADING_NOTIFY_DELAY_MS)
        _waitingState.value = WaitingState.EffectsLoading
    }

    internal suspend fun restoreEffects(
        serializedEditorEffects: SessionJsonSerializer.SerializedEditorEffects
    ) {
        // The repository, object effects and history stacks are cleared first, so a restore
        // replaces the current state and does not add to it.
        effectsRepository.reset()
        removeAllObjectEffects()
        clearEffectsHistoryStack()

        serializedEditorEffects.color?.let { params ->
            restoredColorEffectData.postValue(Event(params.title))
        }

        setVideoVolume(serializedEditorEffects.videoVolume)

        val responseVisualEffects = serializedEditorEffects.visualEffects

        // Type 4 effects are masks and are restored separately
        val restoredMaskEffects = responseVisualEffects.filter { it.type == 4 }
        // Masks need the AR mask list, which may not be loaded yet, so they go to the
        // deserialization LiveData and are not converted here.
        maskEffectsDeserialization.setEffects(restoredMaskEffects)

        // Every other timed effect is converted; ones without a provider or history stack are
        // dropped.
        val restoredVisualEffects = responseVisualEffects.subtract(restoredMaskEffects.toSet()).mapNotNull { effectParams ->
            convertToTypedEffect(effectParams)
        }

        val restoredObjectEffects = serializedEditorEffects.objectEffects
            .sortedBy { it.creationTimestampMs }
            .mapNotNull { objectEffectParams ->
                when (objectEffectParams) {
                    is SerializableObjectEffectParams.Sticker -> {
                        putStickerEffect(
                            uuid = objectEffectParams.uuid,
                            stickerUri = objectEffectParams.uri,
                            coordinatesParams = objectEffectParams.coordinatesParams,
                            title = objectEffectParams.title,
                            effectStartIntervalMs = objectEffectParams.startOnTimelineMs,
                            effectDurationMs = objectEffectParams.effectDurationMs,
                            priority = objectEffectParams.timelineIndex,
                            createTimeMs = objectEffectParams.creationTimestampMs,
                            isHiRes = objectEffectParams.isHiRes,
                            hiResUrl = objectEffectParams.hiResUrl,
                        )
                    }

                    is SerializableObjectEffectParams.Text -> {
                        restoreTextEffect(objectEffectParams)
                    }

                    is SerializableObjectEffectParams.Blur -> {
                        // A blur whose mask cannot be read or rebuilt is left out.
                        getBlurMaskBitmap(objectEffectParams)?.let { blurMaskBitmap ->
                            putBlurEffect(
                                parcelUuid = objectEffectParams.uuid,
                                maskBitmap = blurMaskBitmap,
                                coordinatesParams = objectEffectParams.coordinatesParams,
                                startOnTimelineMs = objectEffectParams.startOnTimelineMs,
                                effectDurationMs = objectEffectParams.effectDurationMs,
                                timelineIndex = objectEffectParams.timelineIndex,
                                creationTimestampMs = objectEffectParams.creationTimestampMs,
                                title = objectEffectParams.title,
                                titleIndex = objectEffectParams.titleIndex,
                                type = objectEffectParams.type,
                                squareSize = objectEffectParams.squareSize,
                            )
                        }
                    }
                }
            }

        val restoredMusicEffects = serializedEditorEffects.musicEffects.toEditorMusicEffect()
        // Replaces all music effects at once with the restored list.
        effectsRepository.musicEffects = restoredMusicEffects

        val restoredEffects = (restoredVisualEffects + restoredObjectEffects)
        // Drawable types 3 and 1 are registered with the action effects helper
        restoredEffects
            .filter { it.drawable.type == 3 || it.drawable.type == 1 }
            .forEach { timedEffect ->
                actionEffectsHelper?.put(timedEffect.drawable, timedEffect.drawable.type)
            }

        // All restored timed effects go into the repository in one call, after the object effects
        // have been published.
        effectsRepository.addEffects(restoredEffects)
        // The flag is cleared before notifying, so this notify is the one that posts.
        isEffectRestorationInProgress.set(false)
        notifyAppliedEffectStatesChanged()

        // A restore faster than the notify delay never shows EffectsLoading.
        effectsWaitLoadingJob?.cancel()

        _waitingState.value = WaitingState.EffectsLoaded
    }

    internal fun removeAllObjectEffects() {
        (objectsEffectsData.value ?: setOf())
            .filter { it !is ObjectEffect.InteractionEffect }
            .forEach { effect -> removeObjectEffect(effect) }
    }

    internal fun setVideoVolume(videoVolume: Float) {
        // Saved in the repository and applied to the player when one is attached.
        effectsRepository.videoVolume = videoVolume
        videoPlayer?.setVolume(videoVolume)
    }

    internal fun convertToTypedEffect(effectInfo: SerializableTimedEffectParams): TypedTimedEffect<*>? {
        val typedEffectData = getEffectProvider(effectInfo)
        val historyStack = getEffectsHistoryStack(effectInfo.type)

        // Unknown types, and providers no longer present, give null.
        if (typedEffectData == null || historyStack == null) return null

        val effect = when (val drawable = typedEffectData.provide()) {
            is VisualEffectDrawable -> createVisualTypedEffect(
                drawable = drawable,
                startMs = effectInfo.startOnTimelineMs.toInt(),
                durationMs = effectInfo.effectDurationMs.toInt()
            )

            is SpeedEffectDrawable -> createSpeedTypedEffect(
                drawable = drawable,
                startMs = effectInfo.startOnTimelineMs.toInt(),
                durationMs = effectInfo.effectDurationMs.toInt()
            )

            else -> return null
        }

        // Type 8 effects are converted but get no history entry.
        if (effect.drawable.type != 8) {
            // Entries use fractions of the total duration; example: start 2000 and duration 3000
            // on a 10000 ms video give 0.2 to 0.5.
            val start = effect.startTotal.toFloat() / durationHelper.getTotalDuration()
            val end = (effectInfo.startOnTimelineMs + effectInfo.effectDurationMs).toFloat() / durationHelper.getTotalDuration()
            // Effects with a video provider use its color resource, masks get a color generated
            // from their uri, and anything else is transparent.
            val color = if (typedEffectData is VideoEffectProvider) {
                ContextCompat.getColor(context, typedEffectData.colorRes)
            } else {
                val appliedEffect = typedEffectData.provide()
                if (appliedEffect is MaskDrawable) {
                    colorGenerator.generateColor(appliedEffect.effectUri.toString())
                } else {
                    ContextCompat.getColor(context, R.color.transparent)
                }
            }
            val newEntry = TimeLineEntryPosition(start, end, color)
            // Each new history level copies the previous top and adds one entry, so undo can pop
            // one level at a time.
            val list = if (historyStack.isEmpty()) ArrayList<TimeLineEntryPosition>()
                       else historyStack.peek()
            historyStack.add(list.deepCopy().also { it.add(newEntry) })
        }

        return effect
    }

    internal fun clearEffectsHistoryStack() {
        // Cancelling the helper leaves its snapshot unused; the returned codes are ignored here.
        actionEffectsHelper?.cancel()
        timeEffectsHistoryStack.clear()
        visualEffectsHistoryStack.clear()
        maskEffectsHistoryStack.clear()
    }

    // Asks the draft manager whether the current draft is one being edited.
    internal fun shouldUpdateCurrentDraft() = isCurrentDraftInEdit(draftManager)

    // Drafts handling

    fun closeDraft(update: Boolean = false) {
        if (update) {
            // The saving notification is scheduled only when the draft will be updated.
            launchDraftSavingNotifyJob()
        }
        closeDraftJob = viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            closeDraftCoroutine(update)
        }
    }

    private fun closeDraftCoroutine(update: Boolean) {
        // Runs after the draft is saved, or at once when no update is needed.
        val reset = {
            effectsRepository.reset()
            draftManager.resetPreviousDraft()
            _waitingState.value = WaitingState.DraftClosed
        }
        // The player is emptied of effects and ranges before the draft closes.
        videoPlayer?.apply {
            setEffects(emptyList())
        }
        videoPlayer?.apply {
            setVideoRanges(emptyList())
        }

        if (update) {
            // The draft is updated only after the latest effects are written, and the reset
            // follows it.
            serializeAllEffects {
                updateCurrentDraft()
                reset()
            }
        } else {
            reset.invoke()
        }
    }

    internal fun updateCurrentDraft(): Draft {
        val current = draftManager.current.value
        // A draft without a parent is returned unchanged; otherwise the link is dropped, the old
        // parent deleted, and the draft saved again.
        val parent = current.parent ?: return current
        draftManager.update(current.copy(parent = null))
        draftManager.delete(parent)
        return saveCurrentDraft()
    }

    internal fun saveCurrentDraft(): Draft {
        launchDraftSavingNotifyJob()
        // The Draft that draftManager.copy returns becomes the saved parent with no parent of its
        // own, and the working draft then points to it.
        val parent = draftManager.copy()
        draftManager.update(parent.copy(parent = null))
        val current = draftManager.current.value
        draftManager.update(current.copy(parent = parent))
        // The parent is made current while updateParentEffects copies the session params file, so
        // the parent keeps the saved effects.
        draftManager.setCurrentDraft(parent)
        sessionProvider.updateParentEffects(sessionHelper.sessionParamsFile)
        // The working draft returns; the flag is true when its preview file is empty or its uri is
        // not a file uri.
        draftManager.setCurrentDraft(
            current,
            try { current.preview.uri.toFile().isEmpty() } catch (e: IllegalArgumentException) { true }
        )
        // Cancelling the delayed job keeps DraftSaving from appearing after saving has finished.
        draftWaitSavingJob?.cancel()
        _waitingState.value = WaitingState.DraftSaved
        return parent
    }

    // Back, next and drafts

    fun shouldClearData(): Boolean = clearDataJob == null && !isDraftsMode

    // True only in drafts mode with no close already in progress.
    fun shouldCloseDraft(): Boolean = closeDraftJob == null && isDraftsMode

    // Same check as containEffects.
    fun containsChanges(): Boolean = containEffects()

    fun containsDraftChanges(): Boolean {
        // check parentEffects
        val parentEffects = sessionProvider.currentSession.parentEffects
        // Current effects are prepared the same way as for serialization, so they compare field by
        // field with the saved parent effects.
        val currentMusicEffects =
            SessionJsonSerializerHelper.prepareMusicEffectsForSerialization(
                effectsRepository.musicEffects
            )
        val currentObjectEffects =
            SessionJsonSerializerHelper.prepareObjectEffectsForSerialization(
                objectsEffectsData.value ?: emptySet(), sessionHelper
            ).sortedBy { it.uuid.toString() }
        val currentTimedEffects =
            SessionJsonSerializerHelper.prepareTimedEffectsForSerialization(
                effectsRepository.effects
            )
        // this is new draft, everything has changed
        if (parentEffects == null) {
            return true
        }
        //check color effect
        if (parentEffects.color?.title?.lowercase() != arEffectHandler.lastLutEffect.name.lowercase()) {
            return true
        }
        // check video volume
        if (parentEffects.videoVolume != effectsRepository.videoVolume) {
            return true
        }
        // check music effects
        if (!compareAllListsProperties(
                parentEffects.musicEffects,
                currentMusicEffects,
                SerializableMusicEffectParams::class
            )
        ) return true
        // check object effects (text, sticker, interaction)
        if (!compareAllListsProperties(
                parentEffects.objectEffects.sortedBy { it.uuid.toString() },
                currentObjectEffects,
                SerializableObjectEffectParams::class
            )
        ) return true
        // check visual effects
        if (!compareAllListsProperties(
                parentEffects.visualEffects.sorted(),
                currentTimedEffects.sorted(),
                SerializableTimedEffectParams::class
            )
        ) return true
        return false
    }

    // Lists are equal when they have the same size and every pair of items has equal
    // member properties; Uri values are compared by their last path segment only
    private fun <T : Any> compareAllListsProperties(
        first: List<T>,
        second: List<T>,
        kClass: KClass<T>
    ): Boolean {
        // Lists of different sizes are never equal.
        if (first.size != second.size) {
            return false
        }
        val properties = kClass.memberProperties
        // Items are compared in pairs in list order. Uris count as equal when their last path
        // segments match, so one file name in two folders compares equal.
        return first.zip(second).all { (firstItem, secondItem) ->
            properties.all { property ->
                val firstValue = property.get(firstItem)
                val secondValue = property.get(secondItem)
                if (firstValue is Uri && secondValue is Uri) {
                    firstValue.lastPathSegment == secondValue.lastPathSegment
                } else {
                    firstValue == secondValue
                }
            }
        }
    }

    fun clearCurrentSession() {
        // Runs on the IO dispatcher; clearDataJob also blocks a second clear through
        // shouldClearData.
        clearDataJob = viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            clearCurrentSessionBody()
        }
    }

    private fun clearCurrentSessionBody() {
        // Serialization is disabled first, so no save can rewrite the session being cleared.
        effectsSerializationEnabled = false
        if (containEffects()) {
            resetEffects()
        }

        // Preserve camera audio track in session
        val cameraAudioEffects: List<SerializableMusicEffectParams> = sessionProvider
            .getMusicEffects()
            .filter { it.type == MusicEffectType.CAMERA_TRACK }

        // Outside drafts mode the editor's session data is also cleared.
        if (!isDraftsMode) {
            sessionHelper.clearEditorSession()
        }
        sessionProvider.clearSession()

        sessionProvider.setMusicEffects(cameraAudioEffects)
    }

    fun selectEffect(effect: ObjectEffect?) {
        // The blur effect with a matching UUID is marked selected and every other blur unselected;
        // null unselects them all.
        val currentBlurEffects = getCurrentBlurEffects()
        // The flag is set on the stored instances themselves, which are then published again in a
        // new set.
        val deselectedEffects = currentBlurEffects.map {
            it.selected = it.uuid == effect?.uuid
            it
        }

        objectsEffectsData.value =
            getCurrentObjectEffects().subtract(currentBlurEffects.toSet()) + deselectedEffects
    }

    // Next
    fun onNext(
        videoRanges: VideoRangeList,
        saveDrafts: Boolean,
        onActionNext: (skipExport: Boolean, draft: Draft?) -> Unit
    ) {
        // Without enough space only NotEnoughSpaceEvent is sent.
        if (hasEnoughSpaceForExport(videoRanges)) {
            // Both actions write all effects first and then continue on the main dispatcher; they
            // differ only in whether a draft is passed on.
            val noDraftAction: (Boolean) -> Unit = { shouldShowExport: Boolean ->
                serializeAllEffects {
                    onNextSaveByPreference(
                        videoRanges,
                        onActionNext,
                        null,
                        shouldShowExport
                    )
                }
            }
            val updateDraft: (Boolean) -> Unit = { shouldShowExport: Boolean ->
                serializeAllEffects {
                    onNextSaveByPreference(
                        videoRanges,
                        onActionNext,
                        getCurrentDraft(),
                        shouldShowExport
                    )
                }
            }
            if (saveDrafts) {
                when (draftConfig) {
                    // Both ask-modes show a dialog. Saving shows export unless the config is
                    // ENABLED_ASK_IF_SAVE_NOT_EXPORT; declining skips the draft and shows export.
                    DraftConfig.ENABLED_ASK_IF_SAVE_NOT_EXPORT,
                    DraftConfig.ENABLED_ASK_TO_SAVE -> {
                        _nextActionData.value = Event(
                            EditorNextAction.ShowDialog(
                                if (shouldUpdateCurrentDraft()) DraftAlertType.UPDATE
                                else DraftAlertType.SAVE,
                                { updateDraft(draftConfig != DraftConfig.ENABLED_ASK_IF_SAVE_NOT_EXPORT) },
                                { noDraftAction(true) }
                            )
                        )
                    }
                    // Saves the draft without asking, and shows export.
                    DraftConfig.ENABLED_SAVE_BY_DEFAULT -> {
                        _nextActionData.value = Event(
                            EditorNextAction.DoActionNext {
                                updateDraft(true)
                            }
                        )
                    }
                    // Drafts disabled: no draft is saved, export is shown.
                    DraftConfig.DISABLED -> {
                        _nextActionData.value = Event(
                            EditorNextAction.DoActionNext {
                                noDraftAction(true)
                            }
                        )
                    }
                }
            } else {
                // Callers that do not save drafts get the same action as DISABLED.
                _nextActionData.value = Event(
                    EditorNextAction.DoActionNext {
                        noDraftAction(true)
                    }
                )
            }
        } else {
            actionEventData.value = Event(NotEnoughSpaceEvent)
        }
    }

    // The draft currently held by the draft manager.
    private fun getCurrentDraft(): Draft = draftManager.current.value

    /**
     * With a draft, the draft is updated or saved before the export params are set, so
     * onActionNext always gets the draft persisted in this call. Export is skipped when it is not
     * to be shown.
     */
    private fun onNextSaveByPreference(
        videoRanges: VideoRangeList,
        onActionNext: (Boolean, Draft?) -> Unit,
        draft: Draft?,
        shouldShowExport: Boolean
    ) {
        // A draft being edited is updated; otherwise a new parent draft is saved. Without a draft
        // nothing is saved and null is passed on.
        val savedDraft = draft?.let {
            if (shouldUpdateCurrentDraft()) {
                updateCurrentDraft()
            } else {
                saveCurrentDraft()
            }
        }
        setExportParams(videoRanges)
        // skipExport is the inverse of shouldShowExport.
        onActionNext(!shouldShowExport, savedDraft)
    }

    // debug
    val formattedConfig: String
        get() = "EditorConfig {" +
                "\n        minTotalVideoDurationMs: ${editorConfig.minTotalVideoDurationMs}" +
                "\n        maxTotalVideoDurationMs: ${editorConfig.maxTotalVideoDurationMs}" +
                "\n        trimmerMaxVideoSources: ${editorConfig.maxMediaSources}" +
                "\n        trimmerMinSourceVideoDurationMs: ${editorConfig.trimmerMinSourceVideoDurationMs}" +
                "\n        slideShowSourceVideoDurationMs: ${editorConfig.slideShowSourceVideoDurationMs}" +
                "\n        editorSupportsTimeEffects: ${editorConfig.editorSupportsTimeEffects}" +
                "\n        editorSupportsVisualEffects: ${editorConfig.editorSupportsVisualEffects}" +
                "\n        editorSupportsMusicMixer: ${editorConfig.editorSupportsMusicMixer}" +
                "\n        editorFenriroColorEffectsAssetsPath: ${editorConfig.editorFenriroColorEffectsAssetsPath}" +
                "\n        textOnVideoMaxSymbols: ${editorConfig.textOnVideoMaxSymbols}" +
                "\n        hasQuestionOnVideo: ${editorConfig.supportsInteractionQuestion}" +
                "\n        hasQuizOnVideo: ${editorConfig.supportsInteractionQuiz}" +
                "\n        hasInterestOnVideo: ${editorConfig.supportsInteractionInterest}" +
                "\n        hasPollOnVideo: ${editorConfig.supportsInteractionPoll}" +
                "\n}"

    // Hi-res stickers
    private fun loadHiResGif(effectUuid: ParcelUuid, sourceUri: Uri, url: String) {
        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            try {
                // The download writes into the sticker's existing file; only
                // StickerLoadingException is caught and logged.
                stickerLoader.loadStickerFile(sourceUri.toFile(), url)
                // The result is applied on the main dispatcher, and only after the file has
                // loaded.
                withContext(CoroutineDispatcherProvider.main) {
                    handleLoadHiResStickerResult(effectUuid)
                }
            } catch (e: StickerLoadingException) {
                Log.w(TAG, e)
            }
        }
    }

    @VisibleForTesting
    internal fun handleLoadHiResStickerResult(
        effectUuid: ParcelUuid,
    ) {
        // Does nothing when the sticker was removed or replaced by another kind while downloading.
        val objectEffects = objectsEffectsData.value.orEmpty().toMutableSet()
        val effect = findObjectEffectByUuid(effectUuid) as? ObjectEffect.StickerEffect
            ?: return
        objectEffects.replace(effect.copy(isHiRes = true))
        objectsEffectsData.value = objectEffects
    }

    private fun notifyAppliedEffectsChanged() {
        // Same value startApplyingEffect sets; false without a helper.
        effectsAppliedData.value = actionEffectsHelper?.containsAppliedEffects() ?: false
    }

    private fun notifyAppliedEffectStatesChanged() {
        // Returns without posting during a restore; restoreEffects posts once when it ends.
        if (isEffectRestorationInProgress.get()) {
            return
        }
        val postValue = appliedEffectsStateData
        val isColorEffectApplied = effectsRepository.containsColorEffect()
        val isMaskEffectApplied =  effectsRepository.containsMaskEffect()
        val isVisualEffectApplied = effectsRepository.containsVisualEffect()
        val isTimeEffectApplied = effectsRepository.containsTimeEffect()
        val isAudioVolumeEffectApplied =
            getAppliedMusicEffects().isNotEmpty() || effectsRepository.videoVolumeHasChanged()
        val isTextEffectApplied = effectsRepository.containsTextEffect()
        val isStickerEffectApplied = effectsRepository.containsStickerEffect()
        val isInteractionEffectApplied = containsInteractionEffect()
        val isBlurEffectApplied = effectsRepository.containsBlurEffect()
        val isCaptionsEffectApplied = effectsRepository.containsCaptionsEffect()

        // Posted, so this is callable from any thread; captions are the only state with a default
        // in the data class.
        postValue.postValue(
            AppliedEffectsState(
                isColorEffectApplied,
                isTimeEffectApplied,
                isVisualEffectApplied,
                isMaskEffectApplied,
                isAudioVolumeEffectApplied,
                isTextEffectApplied,
                isStickerEffectApplied,
                isInteractionEffectApplied,
                isBlurEffectApplied,
                isCaptionsEffectApplied,
            )
        )
    }

    @VisibleForTesting
    internal fun containsInteractionEffect(): Boolean {
        // Interaction effects exist only in objectsEffectsData, so this set is checked and not the
        // repository.
        val objectEffects = objectsEffectsData.value ?: return false
        return objectEffects.any { it is ObjectEffect.InteractionEffect }
    }

    private fun checkForAppliedEffectsOfType(effectType: Int) {
        // False when no helper exists.
        effectsAppliedData.value = actionEffectsHelper?.containsAppliedEffectsOfType(effectType) ?: false
    }

    private fun resetLastColorEffect() {
        arEffectHandler.resetLastLutEffect()
    }

    private fun getCurrentEffectsByType(effectTypeId: Int): Stack<TypedTimedEffect<*>> {
        // Unknown ids give an empty stack, which makes a helper with no current effects.
        return when (effectTypeId) {
            MASK_EFFECT_ID -> effectsRepository.maskEffects()
            VISUAL_EFFECT_ID -> effectsRepository.visualEffects()
            TIME_EFFECT_ID -> effectsRepository.timeEffects()
            else -> Stack()
        }
    }

    // Restore helpers

    private inline fun findEffectToRestore(uuid: UUID, block: (TypedTimedEffect<*>) -> Unit) {
        // Looks in the helper's snapshot, since the effect may already be gone from the
        // repository.
        actionEffectsHelper?.currentEffects
            ?.findEffectByUuid(uuid)
            ?.let(block)
    }

    // Effect type ids: 1001 - AR masks, 2001 - visual effects, 2002 - time effects
    private fun getEffectsHistory(effectTypeId: Int): Stack<ArrayList<TimeLineEntryPosition>> {
        // Copies are returned, so the UI cannot change the stored stacks except through
        // handleAppliedEffects.
        return when (effectTypeId) {
            MASK_EFFECT_ID -> maskEffectsHistoryStack.deepCopy()
            VISUAL_EFFECT_ID -> visualEffectsHistoryStack.deepCopy()
            TIME_EFFECT_ID -> timeEffectsHistoryStack.deepCopy()
            else -> Stack()
        }
    }

    private fun notifyPlayState(state: PlayState) {
        // Sets playState directly, so it must run on the main thread.
        playState.value = state
    }

    private fun stopVideoThumbsThread() {
        // Stops only the current handler's collection; the handler itself stays in the cache.
        thumbsCollectorHandler?.thread?.stopCollection()
    }

    // Effect types: 1 - visual, 8 - transition, 3 - time, 4 - AR mask
    private fun getEffectProvider(effectInfo: SerializableTimedEffectParams): EffectProvider<EffectDrawable>? {
        return when (effectInfo.type) {
            // Providers are matched by the simple class name of the drawable each one provides,
            // compared with the saved name; provide runs for each candidate.
            1 -> editorEffects.visual
                .firstOrNull {
                    (it as VideoEffectProvider<*>).provide()?.javaClass?.simpleName == effectInfo.drawableClassName
                }

            8 -> editorEffects.transitions
                .firstOrNull {
                    (it as TransitionEffectProvider<*>).provide()?.javaClass?.simpleName == effectInfo.drawableClassName
                }

            3 -> editorEffects.time
                .firstOrNull {
                    (it as VideoEffectProvider<*>).provide()?.javaClass?.simpleName == effectInfo.drawableClassName
                }

            // Masks are found by uri in the handler's current list, so none are found before that
            // list is loaded.
            4 -> arEffectHandler.arMasksData.value
                ?.firstOrNull { it.effectUri.toString() == effectInfo.additionalInfo }
                ?.let { effect ->
                    object : EffectProvider<EffectDrawable> {
                        // The wrapper builds a new mask drawable on each provide call.
                        override fun provide(): EffectDrawable = VideoEffectsHelper.createMaskEffect(effect.effectUri)
                    }
                }

            else -> null
        }
    }

    private fun getEffectsHistoryStack(type: Int): Stack<ArrayList<TimeLineEntryPosition>>? {
        // Type 8 gets a fresh stack, so its effects convert but their history is thrown away.
        return when (type) {
            1 -> visualEffectsHistoryStack
            3 -> timeEffectsHistoryStack
            4 -> maskEffectsHistoryStack
            8 -> Stack()
            else -> null
        }
    }

    private fun getCurrentObjectEffects(): Collection<ObjectEffect> {
        // Empty when nothing has been published.
        return objectsEffectsData.value ?: emptyList()
    }

    private fun getCurrentBlurEffects(): List<ObjectEffect.BlurEffect> {
        return getCurrentObjectEffects().filterIsInstance<ObjectEffect.BlurEffect>()
    }

    internal fun putBlurEffect(
        parcelUuid: ParcelUuid,
        maskBitmap: Bitmap,
        coordinatesParams: ObjectEffectCoordinatesParams,
        startOnTimelineMs: Long,
        effectDurationMs: Long,
        timelineIndex: Int,
        creationTimestampMs: Long,
        title: String,
        titleIndex: Int,
        type: String,
        squareSize: Int
    ): VisualTimedEffect? {
        // Types that are neither circle nor square give null, and nothing is published.
        val generatedShapeType = when {
            ObjectEffect.BlurEffect.ShapeType.isCircle(type) -> ObjectEffect.BlurEffect.ShapeType.Circle
            ObjectEffect.BlurEffect.ShapeType.isSquare(type) -> ObjectEffect.BlurEffect.ShapeType.Square
            else -> return null
        }
        val effect = ObjectEffect.BlurEffect(
            parcelUuid,
            startOnTimelineMs,
            effectDurationMs,
            timelineIndex,
            coordinatesParams,
            creationTimestampMs,
            false,
            title,
            titleIndex,
            generatedShapeType,
            maskBitmap,
            squareSize
        )
        // This local shadows the property; the next line uses this to reach the LiveData.
        val objectsEffectsData = objectsEffectsData.value?.plus(effect) ?: setOf(effect)
        this.objectsEffectsData.value = objectsEffectsData

        // The rect params are filled before the drawable is built from them, unlike the text and
        // sticker paths.
        val rectParams = RectParams()
        rectParams.setCoordinates(
            coordinatesParams.x,
            coordinatesParams.y,
            coordinatesParams.width,
            coordinatesParams.height,
            coordinatesParams.scale,
            coordinatesParams.rotation,
            transformationMatrix
        )

        // Not added to the repository here; restoreEffects adds what it returns.
        return createVisualTypedEffect(
            VideoEffectsHelper.createBlurEffect(
                parcelUuid.uuid,
                maskBitmap,
                rectParams,
                squareSize
            ),
            startOnTimelineMs.toInt(),
            effectDurationMs.toInt()
        )
    }

    internal suspend fun getBlurMaskBitmap(effectParams: SerializableObjectEffectParams.Blur): Bitmap? {
        return withContext(CoroutineDispatcherProvider.IO) {
            try {
                // When reading the saved mask fails, a new one is drawn at the preferred video
                // size from the saved coordinates and shape.
                sessionHelper.getBlurMaskBitmap(effectParams.bitmapUri)
            } catch (e: Exception) {
                Log.w(TAG, e)
                val type = when {
                    ObjectEffect.BlurEffect.ShapeType.isCircle(effectParams.type) -> ObjectEffect.BlurEffect.ShapeType.Circle
                    ObjectEffect.BlurEffect.ShapeType.isSquare(effectParams.type) -> ObjectEffect.BlurEffect.ShapeType.Square
                    else -> return@withContext null
                }
                createBlurMaskBitmap(
                    preferredVideoSize.width,
                    preferredVideoSize.height,
                    effectParams.coordinatesParams,
                    type
                )
            }
        }
    }

    internal fun List<SerializableMusicEffectParams>.toEditorMusicEffect(): List<EditorMusicEffect> {
        return map { musicParams ->
            val equalizer =
                editorEffects.equalizer.firstOrNull {
                    // provide() runs for each candidate, and the first filter graph equal to the
                    // saved one is used. The equalizer is null when none matches.
                    val timedEffect = it as VideoEffectProvider<EqualizerEffect>
                    // Equalizers are matched by their filter graph string.
                    timedEffect.provide().filterGraph == musicParams.equalizerEffectFilter
                }?.provide()
            with(musicParams) {
                // Fields are passed by position, so this order has to match the EditorMusicEffect
                // constructor; one position is always null.
                EditorMusicEffect(
                    uuid,
                    sourceUri,
                    effectDurationMs,
                    startOnSourceMs,
                    startOnTimelineMs,
                    volume,
                    timelineIndex,
                    playUri,
                    normalSpeedEffectDurationMs,
                    equalizer,
                    fadeEffect,
                    sourceTitle,
                    sourceDurationMs,
                    null,
                    type,
                    sourceArtist,
                    initialUri
                )

            }
        }
    }

    private fun ObjectEffect.BlurEffect.updateMaskBitmap() {
        // Redraws the mask into the existing bitmap for the new coordinates and shape.
        maskBitmap.drawBlurMask(coordinatesParams, type)
    }

    private fun ObjectEffect.BlurEffect.updateInRepository() {
        // Only drawables that implement MaskReloader are asked to reload; the entry is then
        // updated in the repository.
        effectsRepository.findEffect(uuid.uuid)
            ?.takeIf {
                it.drawable is MaskReloader
            }?.also { typedEffect ->
                (typedEffect.drawable as MaskReloader).requestMaskReload()
                effectsRepository.updateEffect(typedEffect)
            }
    }

    private inline fun <reified T : SerializableEffectParams> List<T>.sameAs(other: List<T>): Boolean {
        // Lists of different sizes differ; otherwise the first property mismatch at any index
        // returns false. Uris compare by last path segment.
        if (size != other.size) return false

        T::class.memberProperties.forEach { property ->
            forEachIndexed { index, _ ->
                val firstResult = property.get(this[index])
                val secondResult = property.get(other[index])
                val result = if (firstResult is Uri && secondResult is Uri) {
                    firstResult.lastPathSegment == secondResult.lastPathSegment
                } else {
                    firstResult == secondResult
                }

                if (!result) return false
            }
        }
        return true
    }

    fun loadThumbs(params: ThumbnailsView.ThumbParams, videoRanges: List<VideoRecordRange>) {
        // Any earlier collection is stopped before a new request.
        stopVideoThumbsThread()

        // The total duration comes from durationHelper, so onOpen must have set the ranges first.
        val durationMs = durationHelper.getTotalDuration()
        val thumbParams = ThumbRequestParams(
            ThumbRequestParams.ThumbsConfig(
                params.imageWidth,
                params.imageHeight,
                params.numPerScreen.toInt(),
                durationMs.toLong()
            ),
            videoRanges.map {
                // One request per range, covering its played part from playFromMs to playToMs with
                // its rotation.
                ThumbRequestParams.ThumbVideoRequestParams(
                    it.mediaId,
                    it.sourceUri,
                    (it.playFromMs..it.playToMs),
                    it.rotation
                )
            }
        )

        // The handler comes from the cache under this class's tag, and its results go to
        // thumbsMessageHandler.
        thumbsCollectorHandler = thumbCollectorsCache.getCollectorHandler(
            TAG,
            thumbsMessageHandler
        )
        // The parameters are sent before the request to collect everything.
        thumbsCollectorHandler?.sendRequestParams(thumbParams)
        thumbsCollectorHandler?.sendCollectAll()
    }

    val thumbAspect: Float
        get() = when (val provide = thumbAspectProvider.provide()) {
            is ThumbAspect.Fixed -> provide.aspectRatio.aspect
            is ThumbAspect.ByVideo -> getAspectRatio().aspect
        }.toFloat()

    // Colour, captions, fonts and effect loading

    fun setLutIntensity(intensity: Float) {
        // Passed straight to the player; ignored when none is attached.
        videoPlayer?.setLutIntensity(intensity)
    }

    fun resetWaitingState() {
        // Returns the shared waiting state to Idle so the UI stops showing earlier states.
        _waitingState.value = WaitingState.Idle
    }

    private fun prepareInitialCaptions(
        listOfVideoRecords: List<VideoRecordRange>
    ) {
        // Captions start only when the license allows them and no picture-in-picture was found.
        if (supportsCaptionFeature) {
            viewModelScope.launch {
                initialCaptionsCoroutine(listOfVideoRecords)
            }
        }
    }

    /**
     * Prepare initial captions when editor opens
     *
     * Clean previous captions and audio. Upload captions.
     */
    private suspend fun initialCaptionsCoroutine(listOfVideoRecords: List<VideoRecordRange>) {
        // Old caption audio files are deleted on the IO dispatcher before the upload starts.
        clearPreviousCaptionsAudioAsync().await()
        Log.d("EditorViewModel", "Prepare initial captions")
        // The upload runs in viewModelScope, in the language stored in the captions preference.
        captionsProcess.upload(
            viewModelScope,
            captionsPreference.getCaptionsLanguage(),
            listOfVideoRecords
        )
    }

    internal fun clearPreviousCaptionsAudioAsync(): Deferred<Unit> {
        // Returns a Deferred, so callers can wait for the cleanup to finish.
        return viewModelScope.async(CoroutineDispatcherProvider.IO) { clearCaptionsAudio() }
    }

    private fun clearCaptionsAudio() {
        Log.d("EditorViewModel", "Clear previous captions audio files")
        // The filter keeps only files with the captions prefix, so other session files stay.
        sessionHelper.clearFiles(clearCaptionsAudioFileEntry)
    }

    private fun destroyCaptions() {
        // Follows the same rule as prepareInitialCaptions, so only a started process is stopped.
        if (supportsCaptionFeature) {
            Log.d(TAG, "Destroy captions")
            viewModelScope.launch {
                destroyCaptionsCoroutine()
            }
        }
    }

    private fun destroyCaptionsCoroutine() {
        captionsProcess.stop()
    }

    private fun launchDraftSavingNotifyJob() {
        // Any earlier notify job is cancelled, so only one can publish DraftSaving.
        draftWaitSavingJob?.cancel()
        draftWaitSavingJob = viewModelScope.launch {
            draftSavingNotifyCoroutine()
        }
    }

    /**
     * Shows the draft saving state when saving takes longer than a short delay.
     */
    private suspend fun draftSavingNotifyCoroutine() {
        // If saving ends within this delay, the job is cancelled and DraftSaving is never
        // published.
        delay(DRAFT_SAVING_NOTIFY_DELAY_MS)
        _waitingState.value = WaitingState.DraftSaving
    }

    // Where a timed effect ends on the timeline
    private val SerializableTimedEffectParams.endOnTimelineMs: Long
        get() = startOnTimelineMs + effectDurationMs

    // Orders timed effects by three keys in turn
    private fun List<SerializableTimedEffectParams>.sorted(): List<SerializableTimedEffectParams> {
        // Example: effects starting at 0 with ends 3000 and 2000 sort by end first; equal ends
        // then sort by type.
        return this.sortedWith(
            compareBy(
                { it.startOnTimelineMs },
                { it.endOnTimelineMs },
                { it.type }
            )
        )
    }

    fun downloadEffect(effect: Effect) {
        viewModelScope.launch {
            // Started in viewModelScope, so the download is cancelled when the view model is
            // cleared.
            downloadEffectCoroutine(effect)
        }
    }

    private suspend fun downloadEffectCoroutine(effect: Effect) {
        // The handler finds the effect by its title and downloads it in the given scope.
        arEffectHandler.downloadEffect(effect.title, viewModelScope)
    }

    fun loadTextFonts() {
        // Fonts are read on the IO dispatcher and set on the main thread.
        viewModelScope.launch {
            loadTextFontsCoroutine()
        }
    }

    private suspend fun loadTextFontsCoroutine() {
        textFontsData.value = withContext(CoroutineDispatcherProvider.IO) {
            fetchTextFonts()
        }
    }

    private fun fetchTextFonts(): List<TextOnVideoTypeface> = typefaceProvider.textOnVideoTypefaceResources

    internal fun buildVisualEffects(): List<Effect> =
        editorEffects.visual.map {
            Effect(
                title = context.getString(it.nameRes),
                typeId = VISUAL_EFFECT_ID,
                colorRes = it.colorRes,
                previewUri = context.buildResourceUri(it.iconRes),
                provider = it
            )
        }

    internal fun buildTimeEffects(): List<Effect> =
        editorEffects.time.map {
            Effect(
                title = context.getString(it.nameRes),
                typeId = TIME_EFFECT_ID,
                colorRes = it.colorRes,
                previewUri = context.buildResourceUri(it.iconRes),
                provider = it
            )
        }

    // Posted by notifyAppliedEffectStatesChanged; each flag tells whether that kind is present.
    data class AppliedEffectsState(
        val containsColor: Boolean,
        val containsTime: Boolean,
        val containsVisual: Boolean,
        val containsMask: Boolean,
        val containsMusic: Boolean,
        val containsText: Boolean,
        val containsSticker: Boolean,
        val containsInteraction: Boolean,
        val containsBlur: Boolean,
        val containsCaptions: Boolean = false
    )

    // What onNext asks the UI to do next.
    sealed class EditorNextAction {

        /**
         * Dialog with a positive and a negative action; onNext gives it draft saving and plain
         * continuing.
         */
        data class ShowDialog(
            val alertType: AlertType,
            val positiveBlock: () -> Unit = {},
            val negativeBlock: () -> Unit = {}
        ) : EditorNextAction()

        /**
         * Continues without a dialog by running the given action.
         */
        data class DoActionNext(
            val onActionNext: () -> Unit
        ) : EditorNextAction()

    }

    // States shared through waitingState: draft saving and closing, effect loading, and mask
    // activation. Idle is the start and reset value.
    sealed class WaitingState {
        object Idle : WaitingState()

        object DraftSaving : WaitingState()
        object DraftSaved : WaitingState()

        object DraftClosed : WaitingState()

        object EffectsLoading : WaitingState()
        object EffectsLoaded : WaitingState()

        object EffectActivation : WaitingState()
        object EffectActivated : WaitingState()
    }
}
