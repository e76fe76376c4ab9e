package com.fenriro.sdk.veui.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.ParcelUuid
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.DraftConfig
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.PopUpDialogProvider
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.ve.thumbs.ThumbCollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageHandler
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.data.ObjectEffectEditorFeatureProvider
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.ActionEffectsHelper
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
import java.util.ArrayList
import java.util.UUID
import java.util.Stack
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * View model of the video editor screen.
 */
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
    private val effectsRepository: EffectsRepository,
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
    private val supportsVisualEffects: Boolean,
    private val supportsTimeEffects: Boolean,
    private val supportsMaskEffects: Boolean
) : EditorBaseViewModel(), VideoThumbsMessageConsumer {

    companion object {
        const val TAG = "EditorViewModel"
        private const val DRAFT_SAVING_NOTIFY_DELAY_MS = 300L
        private const val EFFECTS_LOADING_NOTIFY_DELAY_MS = 100L
        private const val EFFECT_ACTIVATION_NOTIFY_DELAY_MS = 200L
    }

    object NotEnoughSpaceEvent

    private var serializedEffects: SessionJsonSerializer.SerializedEditorEffects? = null
    private var videoPlayer: VideoPlayer? = null
    private var actionEffectsHelper: ActionEffectsHelper? = null
    private var clearDataJob: Job? = null
    private var draftWaitSavingJob: Job? = null
    private var closeDraftJob: Job? = null
    private var putLutJob: Job? = null

    private var applyingEffectToStop: UUID? = null
    private var effectsWaitLoadingJob: Job? = null
    private var effectWaitActivationJob: Job? = null
    private var thumbsCollectorHandler: ThumbCollectorHandler? = null

    private var isPipApplied = false
    private var lastActivatedMaskEffect: String? = null

    // Starts the repository query on Dispatchers.IO only when this property is first read. Later
    // reads reuse the same Deferred and its result. Being in viewModelScope, the query is
    // cancelled when the view model is cleared.
    private val visualEffectsAsync by lazy {
        viewModelScope.async(Dispatchers.IO) { effectsRepository.getVisualEffects() }
    }
    // Same lazy one-shot loading as visual effects: the query runs at most once per view model.
    private val timeEffectsAsync by lazy {
        viewModelScope.async(Dispatchers.IO) { effectsRepository.getTimeEffects() }
    }

    private val effectErrorData: LiveData<Event<Exception>> = MutableLiveData()

    private var effectsSerializationEnabled = false

    private val isEffectRestorationInProgress = AtomicBoolean(false)

    private val appliedEffectsStateData = MutableLiveData<AppliedEffectsState>()
    private val restoredColorEffectData = MutableLiveData<Event<String>>()
    private val editorPositionUpdateData = MutableLiveData<Int>()
    private val editorApplyingEffect = MutableLiveData<UUID>()
    private val editorTotalDurationData = MutableLiveData<Int>()
    private val effectsAppliedData = MutableLiveData<Boolean>()
    private val playerExceptionData = MutableLiveData<Event<PlaybackError>>()

    private val colorEffectData = MediatorLiveData<List<CheckableArEffect>>()

    private val effectsData = MediatorLiveData<EffectsData>()

    private val textFontsData = MutableLiveData<List<TextOnVideoTypeface>>()
    private val playState = MutableLiveData<PlayState>()
    private val effectHistoryData = MutableLiveData<Stack<ArrayList<TimeLineEntryPosition>>>()
    private val objectsEffectsData = MutableLiveData<Set<ObjectEffect>>()

    // Visual, mask and time effects keep separate history stacks, so each kind has its own
    // entries. These are vars, so a whole stack can be replaced rather than only pushed or popped.
    private var visualEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var maskEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var timeEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()

    /**
     * Notifies about the type of interaction on video that has just been added
     */
    private val interactionOnVideoJustAdded = MutableLiveData<Event<InteractionOnVideoType>>()

    private val actionEventData = MutableLiveData<Event<NotEnoughSpaceEvent>>()

    // Android's Matrix starts as the identity, so nothing is transformed until it is set.
    private val transformationMatrix = Matrix()

    private var lastColorEffect: ArEffect? = null

    private val durationHelper = DurationHelper()

    private val _screenViewportData = MutableLiveData<GlViewport>()

    private var objectEffectAreaSize: Size? = null

    // This view model is the consumer, so thumbnail messages from the handler come back to it.
    private val thumbsMessageHandler: VideoThumbsMessageHandler = VideoThumbsMessageHandler(this)
    private val thumbsMetaData = MutableLiveData<ThumbCollectorThread.ResultVideoThumbsMeta>()
    // Empty until start indices are known, so lookups return null before that.
    private var thumbnailsStartIndices = mapOf<ParcelUuid, Int>()
    // No replay or buffer: emit suspends until every active collector has taken the list. Lists
    // emitted with no collector are lost.
    private val _thumbnailsBitmapData = MutableSharedFlow<List<Bitmap>>()
    // StateFlow keeps only the latest state and skips a value equal to the current one. It starts
    // from a default PlayerState.
    private val playerState: MutableStateFlow<PlayerState> = MutableStateFlow(PlayerState())

    private val videoPlayerCallback = object : PlayerCallback() {
        // postValue is used because the player may call back off the main thread. The generic
        // error is always posted. The out-of-space code also posts NotEnoughSpaceEvent.
        override fun onError(playerError: PlaybackError) {
            playerExceptionData.postValue(Event(playerError))

            // All other error codes are reported only through playerExceptionData.
            when (playerError.code) {
                PlaybackError.CODE_OUT_OF_SPACE_ON_DEVICE ->
                    actionEventData.postValue(Event(NotEnoughSpaceEvent))
            }
        }

        override fun onPlayerStateChanged(playerState: PlayerState) {
            // StateFlow.value may be set from any thread, unlike LiveData.setValue.
            this@EditorViewModel.playerState.value = playerState
        }

        // The position in milliseconds is narrowed to Int. Values above 2,147,483,647 ms, about
        // 24.8 days, would wrap.
        override fun onSelectedVideoPositionChanged(durationMs: Long) {
            editorPositionUpdateData.postValue(durationMs.toInt())
        }
    }

    // Keeps track of the last activated mask effect
    private val maskEffectsListener = object {
        // False while no mask effect is active. Otherwise the mask renderer factory decides for
        // the last activated effect's name.
        val requireMaskRender: Boolean
            get() = lastActivatedMaskEffect?.let { maskRenderFactory.isIdentificationRequired(it) } ?: false

        fun onMaskEffectActivated(effectName: String) {
            lastActivatedMaskEffect = effectName
        }

        fun onMaskEffectDeactivated() {
            lastActivatedMaskEffect = null
        }
    }

    // setValue must run on the main thread. If effectsData holds no value yet, the safe call
    // yields null, so the change is not kept.
    private val onEffectsChangedCallback: (Effects) -> Unit = { effects ->
        effectsData.value = effectsData.value?.copy(effects = effects)
    }

    // As with effects, music changes are dropped while effectsData has no value.
    private val onMusicEffectsChangedCallback: (List<MusicEffect>) -> Unit = { effects ->
        effectsData.value = effectsData.value?.copy(musicEffects = effects)
    }

    private val maskEffectsDeserialization = object {}

    private val _nextActionData = MutableLiveData<Event<EditorNextAction>>()

    // Starts in the effects-loading state before any other waiting state is set.
    private val _waitingState = MutableStateFlow<WaitingState>(EffectsLoadingWaitingState())
}
