package com.fenriro.sdk.veui.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelUuid
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.PopUpDialogProvider
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.export.data.ExportTaskParams
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.data.ObjectEffectEditorFeatureProvider
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.InteractionOnVideoType
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import com.fenriro.sdk.veui.ui.EffectsData
import com.fenriro.sdk.veui.ui.PlayState
import java.util.Stack
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EditorViewModel(
    private val context: Context,
    private val arEffectHandler: EditorAREffectHandler,
    private val sessionHelper: EditorSessionHelper,
    val editorConfig: EditorConfig,
    val stickerKeyProvider: StickerKeyProvider,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    val objectEffectEditorFeatureProvider: ObjectEffectEditorFeatureProvider,
    val effectsRepository: EffectsRepository,
    private val exportParamsHolder: ExportParamsHolder,
    val confirmationDialogProvider: ConfirmationDialogProvider,
    private val sessionProvider: EditorSessionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    val backDialogProvider: PopUpDialogProvider
) : EditorBaseViewModel(), VideoThumbsMessageConsumer {

    object NotEnoughSpaceEvent

    private var isPipApplied: Boolean = false
    private var putLutJob: Job? = null

    private val _nextActionData = MutableLiveData<Event<EditorNextAction>>()
    private val _waitingState = MutableStateFlow<WaitingState>(WaitingState.None)

    val supportsVisualEffects: Boolean = false
    val supportsTimeEffects: Boolean = false
    val supportsMaskEffects: Boolean = false

    /**
     * Evaluated on every read, so it turns false as soon as PiP is applied, even when the license
     * allows captions.
     */
    val supportsCaptionFeature: Boolean
        get() = FenriroLicenseManager.license.supportsClosedCaptions && !isPipApplied

    /**
     * Each lazy Deferred starts on first access, and later reads share the same result.
     */
    internal val visualEffectsAsync: Deferred<List<Effect>> by lazy { visualEffectsAsync() }
    internal val timeEffectsAsync: Deferred<List<Effect>> by lazy { timeEffectsAsync() }

    val effectErrorData: LiveData<Event<Exception>> = arEffectHandler.errorData

    val appliedEffectsStateData = MutableLiveData<AppliedEffectsState>()
    val editorPositionUpdateData = MutableLiveData<Int>()
    val editorApplyingEffect = MutableLiveData<UUID>()
    val editorTotalDurationData = MutableLiveData<Int>()
    val effectsAppliedData = MutableLiveData<Boolean>()
    val playerExceptionData = MutableLiveData<Event<PlaybackError>>()

    /**
     * Both sources feed update(). A pending LUT is matched only once the color list and the name
     * are both known. The name match ignores case.
     */
    val colorEffectData = MediatorLiveData<List<CheckableArEffect>>().apply {
        var colorEffects: List<CheckableArEffect>? = null
        var pendingLutName: String? = null

        // Applies the pending LUT once it is found in the loaded list, otherwise publishes the list
        fun update() {
            val effects = colorEffects
            val name = pendingLutName
            if (effects != null && name != null) {
                val effect = effects.firstOrNull {
                    it.arEffect.name.contentEquals(name, ignoreCase = true)
                }
                // On a match the pending name is cleared and the method returns early, so this
                // call does not publish the list. The list is published on the next emission from
                // either source. An unmatched name stays pending and is retried against every new
                // list.
                if (effect != null) {
                    pendingLutName = null
                    // The found effect is re-wrapped with both flags false before it becomes the
                    // last LUT and is applied.
                    val checkableEffect = CheckableArEffect(effect.arEffect, false, false)
                    setLastLutEffect(checkableEffect)
                    putLutEffect(checkableEffect.arEffect)
                    return
                }
            }
            value = effects
        }

        addSource(arEffectHandler.colorEffectsData) { effects ->
            colorEffects = effects
            update()
        }
        addSource(sessionHelper.lutEffectNameData) { name ->
            pendingLutName = name
            update()
        }
    }

    val effectsData = MediatorLiveData<EffectsData>()
    val textFontsData = MutableLiveData<List<TextOnVideoTypeface>>()
    val playState = MutableLiveData<PlayState>()
    val effectHistoryData = MutableLiveData<Stack<ArrayList<TimeLineEntryPosition>>>()
    val objectsEffectsData = MutableLiveData<Set<ObjectEffect>>()
    val interactionOnVideoJustAdded = MutableLiveData<Event<InteractionOnVideoType>>()
    val actionEventData = MutableLiveData<Event<NotEnoughSpaceEvent>>()

    lateinit var lastColorEffect: ArEffect

    private val _screenViewportData = MutableLiveData<GlViewport>()
    val screenViewportData: LiveData<GlViewport>
        get() = _screenViewportData

    var objectEffectAreaSize: Size = Size(0, 0)

    val thumbsMetaData = MutableLiveData<ThumbCollectorThread.ResultVideoThumbsMeta>()
    /**
     * Assigned only in handleVideoThumbsMeta. Reading it before the first thumbs result throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var thumbnailsStartIndices: Map<ParcelUuid, Int>
    private val _thumbnailsBitmapData = MutableSharedFlow<List<Bitmap>>()
    val thumbnailsBitmapData: SharedFlow<List<Bitmap>>
        get() = _thumbnailsBitmapData.asSharedFlow()

    val nextActionData: LiveData<Event<EditorNextAction>>
        get() = _nextActionData

    val waitingState: StateFlow<WaitingState>
        get() = _waitingState.asStateFlow()

    fun setLastLutEffect(checkableEffect: CheckableArEffect) {
        arEffectHandler.toggleLastLutEffect(checkableEffect)
    }

    private fun getAspectRatio(): AspectRatio {
        // The session's aspect settings take precedence. The provider's ratio is used only when
        // the session has none.
        return sessionHelper.getAspectSettings()?.aspectRatio ?: aspectRatioProvider.provide()
    }

    fun getPreferredVideoSize(): Size {
        return mediaSizeResolver.resolveSize(
            mediaResolutionProvider.provideOptimalEditorVideoSize(),
            getAspectRatio()
        )
    }

    fun isDraftsMode(): Boolean = sessionProvider.currentSession.isDraftsMode.value

    /**
     * Both checks read the current waiting state once and are not updated as it changes.
     */
    fun isDraftSaving(): Boolean = waitingState.value == WaitingState.DraftSaving

    fun isEffectsLoading(): Boolean = waitingState.value == WaitingState.EffectsLoading

    override fun onCleared() {
        // The AR handler is released before the base class clears, and the thumbs thread is
        // stopped last.
        arEffectHandler.release()
        super.onCleared()
        stopVideoThumbsThread()
    }

    /**
     * Start offsets for range thumbnail counts 3, 5, 2: dropLast gives [3, 5], runningReduce gives
     * [3, 8], and prepending 0 gives [0, 3, 8]. With no ranges the offsets are [0], but zip yields
     * an empty map.
     */
    override fun handleVideoThumbsMeta(result: ThumbCollectorThread.ResultVideoThumbsMeta) {
        // Index of the first thumbnail of every range in the flattened thumbnails list
        val startIndices = listOf(0) + result.videoRangesThumbsMeta
            .dropLast(1)
            .map { it.thumbsCount }
            .runningReduce { acc, count -> acc + count }
        thumbnailsStartIndices = result.videoRangesThumbsMeta
            .map { it.uuid }
            .zip(startIndices)
            .toMap()
        thumbsMetaData.value = result
    }

    override fun handleThumbnails(data: Map<ParcelUuid, List<Bitmap>>) {
        _thumbnailsBitmapData.tryEmit(data.values.flatten())
    }

    internal fun setExportParams(videoRanges: VideoRangeList) {
        // Every music effect must be an EditorMusicEffect, or this cast throws ClassCastException.
        val musicEffects = effectsRepository.getMusicEffects().map { (it as EditorMusicEffect).copy() }
        // Effects and music are copied into the export params, so later edits in the repository
        // are kept out of the export.
        exportParamsHolder.setExportTaskParams(
            ExportTaskParams(
                videoRanges,
                effectsRepository.getEffects().deepCopy(),
                musicEffects,
                effectsRepository.getVideoVolume(),
                videoSize = getPreferredVideoSize(),
                aspectRatio = getAspectRatio(),
                mediaResolutionInfo = mediaResolutionProvider.provideOptimalEditorVideoSize()
            )
        )
    }

    fun getAspectSetting(): AspectSettings? {
        return sessionHelper.getAspectSettings()
    }

    private fun loadEffects(effectTypeId: Int) {
        // Publishes an empty, not-loaded state first, so observers drop the previous list before
        // the coroutine delivers the new one.
        effectsData.value = EffectsData(emptyList(), false)
        viewModelScope.launch {
            effectsData.value = EffectsData(loadEffectsByType(effectTypeId), true)
        }
    }

    fun applyInteractionEffect(interactionType: InteractionOnVideoType) {
        interactionOnVideoJustAdded.value = Event(interactionType)
    }

    fun putLutEffect(effect: ArEffect) {
        // Cancels an unfinished apply so an older LUT cannot land after a newer request.
        if (putLutJob?.isActive == true) {
            putLutJob?.cancel()
        }
        // An effect with an empty uri means "no LUT". It is removed right away instead of being
        // applied in a coroutine.
        if (effect.uri.isEmpty()) {
            removeLutEffect()
        } else {
            putLutJob = viewModelScope.launch {
                arEffectHandler.putLutEffect(effect)
            }
        }
    }

    fun prepareStartEffect(): Boolean {
        // Returns false without touching playState while the total duration is unknown. An unknown
        // position counts as 0.
        val totalDuration = editorTotalDurationData.value ?: return false
        val position = editorPositionUpdateData.value ?: 0
        // Playback starts only if there is time left. At or past the end, nothing changes and
        // false is returned.
        if (totalDuration > position) {
            playState.value = PlayState.PLAYING_ALONG_WITH_EFFECT
            return true
        }
        return false
    }
}
