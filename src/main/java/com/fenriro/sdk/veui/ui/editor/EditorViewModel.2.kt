package com.fenriro.sdk.veui.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.ParcelUuid
import android.util.Log
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.DraftConfig
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.PopUpDialogProvider
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageHandler
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.data.ObjectEffectEditorFeatureProvider
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.ColorGenerator
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.InteractionOnVideoType
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import com.fenriro.sdk.veui.ui.EffectsData
import com.fenriro.sdk.veui.ui.PlayState
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider
import java.util.Stack
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class EditorViewModel(
    private val context: Context,
    private val arEffectHandler: EditorAREffectHandler,
    private val sessionHelper: EditorSessionHelper,
    private val stickerLoader: StickerLoader,
    private val maskRenderFactory: IMaskRendererFactory,
    private val editorConfig: EditorConfig,
    private val editorEffects: EditorEffects,
    private val stickerKeyProvider: StickerKeyProvider,
    private val typefaceProvider: TextOnVideoTypefaceProvider,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val videoPlayerProvider: VideoPlayerProvider,
    private val objectEffectEditorFeatureProvider: ObjectEffectEditorFeatureProvider,
    val effectsRepository: EffectsRepository,
    private val exportParamsHolder: ExportParamsHolder,
    private val draftManager: DraftManager,
    private val confirmationDialogProvider: ConfirmationDialogProvider,
    private val colorGenerator: ColorGenerator,
    private val draftConfig: DraftConfig,
    private val playerScaleType: PlayerScaleType,
    private val sessionProvider: EditorSessionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val thumbCollectorsCache: ThumbCollectorsCache,
    private val thumbAspectProvider: ThumbAspectProvider,
    private val backDialogProvider: PopUpDialogProvider,
    private val captionsProcess: CaptionsProcess,
    private val captionsPreference: CaptionsPreference,
) : EditorBaseViewModel(), VideoThumbsMessageConsumer {

    internal var videoPlayer: VideoPlayer? = null
    // Requires both the config flag and a non-empty effect list.
    private val supportsVisualEffects =
        editorConfig.editorSupportsVisualEffects && editorEffects.visual.isNotEmpty()
    private val supportsTimeEffects =
        editorConfig.editorSupportsTimeEffects && editorEffects.time.isNotEmpty()
    // Also needs mask rendering to be supported by the renderer factory.
    private val supportsMaskEffects =
        editorConfig.editorSupportsMaskEffects && maskRenderFactory.supportsMaskRendering()

    // Loading starts on first access and runs on the IO dispatcher. It is tied to viewModelScope,
    // so it is cancelled when the view model is cleared.
    private val visualEffectsAsync: Deferred<List<Effect>> by lazy {
        viewModelScope.async(CoroutineDispatcherProvider.IO) {
            editorEffects.loadVisualEffects()
        }
    }

    private val timeEffectsAsync: Deferred<List<Effect>> by lazy {
        viewModelScope.async(CoroutineDispatcherProvider.IO) {
            editorEffects.loadTimeEffects()
        }
    }

    val effectErrorData: LiveData<Event<Exception>> = arEffectHandler.effectErrorData
    private var effectsSerializationEnabled = true
    private var effectWaitActivationJob: Job? = null
    // Path of the mask effect whose initial activation started last
    private var lastActivatedMaskEffect: String? = null
    private val isEffectRestorationInProgress = AtomicBoolean(false)

    //region Editor UI data
    val appliedEffectsStateData: MutableLiveData<AppliedEffectsState> = MutableLiveData()
    val restoredColorEffectData = MutableLiveData<Event<String>>()
    val editorPositionUpdateData = MutableLiveData<Int>()
    val editorApplyingEffect = MutableLiveData<UUID>()
    val editorTotalDurationData = MutableLiveData<Int>()
    val effectsAppliedData = MutableLiveData<Boolean>()
    val playerExceptionData = MutableLiveData<Event<PlaybackError>>()
    val colorEffectData = MediatorLiveData<List<CheckableArEffect>>().also { resultData ->
        var lastEffectsList: List<CheckableArEffect>? = null
        var lastEffectId: String? = null

        // Keeps the restored color effect and re-emits the last received list
        resultData.addSource(restoredColorEffectData) { event ->
            lastEffectId = event.peekContent()
            // Re-sends the last known list so observers can mark the restored effect. Nothing is
            // sent if no list has arrived yet; the next list update delivers it instead.
            lastEffectsList?.let { resultData.value = it }
        }

        // Emits the color effects after the list was updated
        resultData.addSource(arEffectHandler.checkableLutsData) { effects ->
            lastEffectsList = effects
            // A null list is passed on only once a restored color effect id exists; before that,
            // null updates from the handler are dropped while non-null lists always go through.
            if (lastEffectId != null || effects != null) {
                resultData.value = effects
            }
        }
    }
    val effectsData = MediatorLiveData<EffectsData>()
    val textFontsData = MutableLiveData<List<TextOnVideoTypeface>>()
    val playState = MutableLiveData<PlayState>()
    val effectHistoryData = MutableLiveData<Stack<ArrayList<TimeLineEntryPosition>>>()
    val objectsEffectsData = MutableLiveData<Set<ObjectEffect>>(emptySet())
    private var visualEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var maskEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var timeEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()

    /**
     * An event emitted when an interaction is just added on the video.
     */
    val interactionOnVideoJustAdded = MutableLiveData<Event<InteractionOnVideoType>>()
    //endregion

    private val actionEventData = MutableLiveData<Event<NotEnoughSpaceEvent>>()

    private val transformationMatrix = Matrix()
    // Starts at the normal LUT, meaning no color effect is applied.
    private var lastColorEffect: ArEffect? = arEffectHandler.normalLutEffect
    private val durationHelper = DurationHelper()

    private val _screenViewportData = MutableLiveData<GlViewport>()

    // Stays zero-sized until the object effect area is measured.
    private var objectEffectAreaSize = Size(0, 0)

    private val thumbsMessageHandler = VideoThumbsMessageHandler(this)
    private val thumbsMetaData = MutableLiveData<ThumbCollectorThread.ResultVideoThumbsMeta>()
    private var thumbnailsStartIndices: Map<ParcelUuid, Int> = mapOf()
    // With replay of 1, late collectors get the latest thumbnails. Because of DROP_OLDEST,
    // emitting never suspends and a newer list replaces an older unread one.
    private val _thumbnailsBitmapData = MutableSharedFlow<List<Bitmap>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    // StateFlow ignores a state equal to the current one, so the collector in init reacts only to
    // real transitions.
    private val playerState = MutableStateFlow(PlayerState.IDLE)

    private val videoPlayerCallback: VideoPlayer.Callback = object : VideoPlayer.Callback {
        override fun onVideoPositionChanged(positionMs: Int) {
            // postValue can be called from any thread. Several posts made before the main thread
            // runs collapse into the last one.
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

    private val maskEffectsListener: VideoPlayer.MaskEffectsListener =
        object : VideoPlayer.MaskEffectsListener {
            override fun onEffectInitialActivationStart(path: String) {
                // Recorded before the early return so the done callback always compares against
                // the latest activation, even when nothing is being applied.
                lastActivatedMaskEffect = path
                // Without an effect being applied, activation neither pauses playback nor shows
                // the waiting state.
                if (editorApplyingEffect.value == null) {
                    return
                }
                // Pause player while the effect is being activated
                videoPlayer?.pause()
                // Only one pending waiting-state job is kept; starting a new activation replaces
                // the previous one.
                effectWaitActivationJob?.cancel()
                effectWaitActivationJob = viewModelScope.launch {
                    _waitingState.value = WaitingState.Logo
                }
            }

            override fun onEffectInitialActivationDone(path: String) {
                // The waiting state is reset for any finished activation. Playback only resumes
                // below if this path is the most recently started one, so an earlier effect
                // finishing late does not restart the player.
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
            setEffects(effects.toList())
            // While effects are being restored, the player still gets every change, but the
            // applied-effects state is not posted until restoration ends.
            if (!isEffectRestorationInProgress.get()) {
                val containsColorEffect = effectsRepository.containsColorEffect()
                val containsVisualEffect = effectsRepository.containsVisualEffect()
                val containsTimeEffect = effectsRepository.containsTimeEffect()
                // Music counts as applied when music tracks exist or when only the original video
                // volume was changed.
                val containsMusicEffect =
                    getAppliedMusicEffects().isNotEmpty() || effectsRepository.videoVolumeHasChanged()
                val containsTextEffect = effectsRepository.containsTextEffect()
                val containsStickerEffect = effectsRepository.containsStickerEffect()
                val containsInteraction = containsInteractionEffect()
                val containsMaskEffect = effectsRepository.containsMaskEffect()
                val containsBlurEffect = effectsRepository.containsBlurEffect()
                val containsCaptionsEffect = effectsRepository.containsCaptionsEffect()
                appliedEffectsStateData.postValue(
                    AppliedEffectsState(
                        containsColorEffect,
                        containsTimeEffect,
                        containsVisualEffect,
                        containsMaskEffect,
                        containsMusicEffect,
                        containsTextEffect,
                        containsStickerEffect,
                        containsInteraction,
                        containsBlurEffect,
                        containsCaptionsEffect,
                    )
                )
            }
        }
    }

    private val onMusicEffectsChangedCallback: (List<MusicEffect>) -> Unit = { effects ->
        videoPlayer?.takeIf { it.isPrepared }?.apply {
            setMusicEffects(effects)
        }
    }

    private val maskEffectsDeserialization = object : MutableLiveData<Boolean>() {
        override fun onActive() {
            super.onActive()
            // Posts true on every activation, but only while serialization is enabled.
            if (effectsSerializationEnabled) {
                postValue(true)
            }
        }
    }.also { deserializationData ->
        // Handles only the first non-null value
        val nonNullData = deserializationData.nonNull()
        // observeForever keeps the LiveData active, so onActive posts true once. The observer
        // removes itself on the first non-null value, which lets the data go inactive again and
        // post once more on the next activation.
        nonNullData.observeForever(object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                nonNullData.removeObserver(this)
            }
        })
    }

    private val _nextActionData: MutableLiveData<Event<EditorNextAction>> = MutableLiveData()

    internal val _waitingState = MutableStateFlow<WaitingState>(WaitingState.Idle)

    init {
        // Collected on the main dispatcher because playState is set with value, which must be
        // called on the main thread.
        viewModelScope.launch(CoroutineDispatcherProvider.main) {
            playerState.collect { state ->
                when (state) {
                    PlayerState.READY -> {
                        updateThumbTiles()
                        videoPlayer?.setEffects(editorEffects.toList())
                        // Uses -1 when no player is attached.
                        editorTotalDurationData.postValue(videoPlayer?.durationMs ?: -1)
                        editorEffects.loadVideoSoundEffect()

                        // With export params present, media and meta state are not restored.
                        // return@collect only ends handling of this emission; collection keeps
                        // running.
                        if (exportParamsHolder.hasExportParams) {
                            playState.value = PlayState.Play
                            setRequestedPlayState()
                            applySharedPrefs()
                            return@collect
                        }

                        // A back navigation in progress is shown as the logo wait while the state
                        // is restored.
                        if (_waitingState.value is WaitingState.NavigationBack) {
                            _waitingState.value = WaitingState.Logo
                        }
                        restoreMediaState()
                        restoreMetaState()
                        setRequestedPlayState()
                        // Start playing when mask session is the only one (or none)
                        if (editorEffects.maskSessions.count() <= 1) {
                            videoPlayer?.play(false)
                        }
                    }
                    PlayerState.ENDED -> {
                        playState.value = PlayState.Pause
                        // Posts the final position so the timeline matches the end of playback.
                        editorPositionUpdateData.postValue(videoPlayer?.positionMs)
                    }
                    PlayerState.BUFFERING -> {
                        playState.value = PlayState.Pause
                    }
                    else -> {}
                }
            }
        }
    }
}
