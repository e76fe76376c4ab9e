/*
 * Drives the object-effect editor for text, sticker, blur and caption effects on a video timeline,
 * on top of ObjectTimelineBaseViewModel, which holds the effect list, the selection and the player
 * state. prepare stores the video ranges and restores effects from the session file on IO. The
 * restored list becomes the initial snapshot that saveEffects, discardChanges, containsChanges and
 * shouldDeleteEffectFile compare against. Captions move from the captionsProcess status and
 * progress flows into the preview list, the bottom sheet state and caption TextEffects. A
 * player-position observer either follows the playing caption segment or holds playback inside the
 * caption being edited. The number of timeline rows lives in _timelineCount: it grows when a new
 * effect finds no free row and shrinks in updateTimelineCount.
 */
package com.fenriro.android.sdk.ve.timeline.`object`

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.veui.data.StickerLoadingException
import androidx.core.net.toFile
import android.text.TextPaint
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import com.fenriro.android.sdk.ve.timeline.ObjectTimelineBaseViewModel
import com.fenriro.android.sdk.ve.timeline.captions.data.CaptionsBottomSheetState
import com.fenriro.android.sdk.ve.timeline.captions.data.CaptionsEditingData
import com.fenriro.android.sdk.ve.timeline.captions.data.CaptionsLanguageSelectionItem
import com.fenriro.android.sdk.ve.timeline.captions.data.CaptionsStyle
import com.fenriro.android.sdk.ve.timeline.captions.data.DiscardCaptionsEvent
import com.fenriro.android.sdk.ve.timeline.captions.data.PlayableCaptionSegment
import com.fenriro.android.sdk.ve.timeline.captions.data.defaultPlayableCaptionSegment
import com.fenriro.android.sdk.ve.timeline.domain.EffectError
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorActionButton
import com.fenriro.android.sdk.ve.timeline.`object`.data.ActionProviderParams
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorConfig
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorFlowAction
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.ext.replaceWith
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.utils.multipleTextAsBitmap
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.effects.ve.blur.MaskReloader
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.isPipApplied
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.ext.setCoordinates
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.veui.captions.CaptionsData
import com.fenriro.sdk.veui.captions.CaptionsLanguage
import com.fenriro.sdk.veui.captions.CaptionsProcessStatus
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.SessionJsonSerializerHelper
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.captions.CaptionProcessingValidationType
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import com.fenriro.sdk.veui.data.captions.CaptionsProcess
import com.fenriro.sdk.veui.data.captions.CaptionsUtils
import com.fenriro.sdk.veui.data.captions.calculateRightCorner
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.StickerEffectCreationParams
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.isCaptionEffect
import com.fenriro.sdk.veui.domain.getCenterEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface
import com.fenriro.sdk.veui.ext.drawBlurMask
import com.fenriro.sdk.veui.ui.TextOnVideoAlignment
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider

import java.util.UUID

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The class keeps a Context field for its whole lifetime; createCaptionsBitmap uses it to resolve
 * color resources, and the base class also receives it.
 */
@SuppressLint("StaticFieldLeak")
internal class ObjectEffectEditorViewModel constructor(
    private val context: Context,
    videoPlayerProvider: VideoPlayerProvider,
    maskRenderFactory: IMaskRendererFactory,
    effectsRepository: EffectsRepository,
    mediaSizeResolver: MediaSizeResolver,
    vibrationManager: VibrationManager,
    timelineDurationFormatter: DurationFormatter,
    sessionHelper: EditorSessionHelper,
    mediaResolutionProvider: MediaResolutionProvider,
    playerScaleType: PlayerScaleType,
    aspectRatioProvider: AspectRatioProvider,
    thumbAspectProvider: ThumbAspectProvider,
    private val editorConfig: EditorConfig,
    private val actionsProvider: ObjectEditorActionProvider,
    private val objectEditorConfig: ObjectEditorConfig,
    private val stickerLoader: StickerLoader,
    val confirmationDialogProvider: ConfirmationDialogProvider,
    thumbCollectorsCache: ThumbCollectorsCache,
    private val colorProvider: TextOnVideoColorProvider,
    private val typefaceProvider: TextOnVideoTypefaceProvider,
    private val captionsProcess: CaptionsProcess,
    private val captionsPreference: CaptionsPreference,
    private val captionsUtils: CaptionsUtils
) : ObjectTimelineBaseViewModel(
    context,
    videoPlayerProvider,
    maskRenderFactory,
    effectsRepository,
    sessionHelper,
    mediaSizeResolver,
    vibrationManager,
    timelineDurationFormatter,
    mediaResolutionProvider,
    playerScaleType,
    aspectRatioProvider,
    thumbAspectProvider,
    thumbCollectorsCache
) {

    companion object {
        /**
         * Serves as a log tag and also as thumbCollectorName further down.
         */
        private const val TAG = "EffectEditorViewModel"
    }

    /**
     * Stays 0x0 until the UI calls the setter; this class only stores and returns it and does not
     * read it anywhere else.
     */
    private var objectEffectAreaSize: Size = Size(0, 0)

    fun getObjectEffectAreaSize() = objectEffectAreaSize
    fun setObjectEffectAreaSize(value: Size) {
        objectEffectAreaSize = value
    }

    /**
     * A null uuid means the editor opened without a target, so restoreEffects may ask the UI to
     * create an effect; a non-null uuid makes restoreEffects select that existing effect. type
     * limits which effects count when object effects are not shown together.
     */
    data class ObjectEffectData(val uuid: ParcelUuid?, val type: Class<out ObjectEffect>)

    /**
     * Must be assigned before prepare launches restoreEffects, because restoreEffects reads type
     * and uuid without an isInitialized check; only getInitEffectDataType guards against the unset
     * case.
     */
    lateinit var initEffectData: ObjectEffectData
    /**
     * Snapshot of the effects read from the session; saveEffects, discardChanges, containsChanges
     * and shouldDeleteEffectFile all diff the current list against it.
     */
    private var initialObjectEffects: List<ObjectEffect> = emptyList()
    /**
     * Read only by containsEffect: when true, a text editor counts only caption text effects as
     * existing, not plain text ones.
     */
    var isCaptions = false

    /**
     * Checkpoint of the caption effects that discardCaptionChanges rolls back to; restoreEffects
     * fills it first, and keepCurrentCaptionEffects replaces it.
     */
    private var savedCaptionsEffects: List<ObjectEffect.TextEffect> = emptyList()

    /**
     * Tells restoreEffects whether an effect of the editor's kind is already present. Any type
     * other than sticker or text yields false, so for such an editor opened without a uuid the
     * CreateEffect action is always posted.
     */
    private fun containsEffect(effectList: List<ObjectEffect>) = when (initEffectData.type) {
        ObjectEffect.StickerEffect::class.java -> effectList.any { it is ObjectEffect.StickerEffect }
        ObjectEffect.TextEffect::class.java -> {
            if (isCaptions) effectList.any { it.isCaptionEffect() } else effectList.any { it is ObjectEffect.TextEffect }
        }
        else -> false
    }

    /**
     * Starts at the configured initial row count; restoreEffects later resets it to the larger of
     * that count and the highest restored row index plus one.
     */
    private var _timelineCount = objectEditorConfig.objectInitialTimelineCount
    override val timelineCount: Int
        get() = _timelineCount

    /**
     * Adds one row. With topIncrement the new row goes on top, so each text, sticker and
     * interaction effect moves one index down, e.g. index 0 becomes 1. Blur effects map to null,
     * so the list handed on holds none of them.
     */
    fun incrementTimelineCount(topIncrement: Boolean) {
        _timelineCount++

        if (topIncrement) {
            val effects = currentEffects.mapNotNull {
                when (it) {
                    is ObjectEffect.BlurEffect -> null
                    is ObjectEffect.TextEffect -> it.copy(timelineIndex = it.timelineIndex + 1)
                    is ObjectEffect.StickerEffect -> it.copy(timelineIndex = it.timelineIndex + 1)
                    is ObjectEffect.InteractionEffect -> it.copy(timelineIndex = it.timelineIndex + 1)
                }
            }
            setEffectListInternal(effects, true)
        }
    }

    fun getEditorConfig() = editorConfig

    fun getObjectEditorConfig() = objectEditorConfig

    /**
     * Posted at most once per restore, from restoreEffects, and only when no uuid was given and no
     * effect of the editor's kind exists; the Event wrapper lets the UI handle it a single time.
     */
    private val _initialObjectEditorFlowAction = MutableLiveData<Event<ObjectEditorFlowAction>>()
    val initialObjectEditorFlowAction: LiveData<Event<ObjectEditorFlowAction>>
        get() = _initialObjectEditorFlowAction

    /**
     * Latest value from captionsProcess.statusFlow; selectLanguage reads it to choose the sheet
     * state, and the progress collector reads it to drop late progress ticks.
     */
    private var lastCaptionProcessStatus: CaptionsProcessStatus? = null

    val selectedCaptionsLanguage: LiveData<CaptionsLanguage>
        get() = _selectedCaptionsLanguage
    /**
     * Starts from the stored preference; selectLanguage changes it only when the picked language
     * differs, and prepare resets it from the preference.
     */
    private val _selectedCaptionsLanguage = MutableLiveData(captionsPreference.getCaptionsLanguage())

    val discardCaptionsEvent: SharedFlow<DiscardCaptionsEvent>
        get() = _discardCaptionsEvent
    /**
     * Created with no replay, so a DiscardCaptionsEvent emitted while nothing collects is not kept
     * for later collectors.
     */
    private val _discardCaptionsEvent: MutableSharedFlow<DiscardCaptionsEvent> = MutableSharedFlow()

    val listOfLanguages: LiveData<List<CaptionsLanguageSelectionItem>>
        get() = _listOfLanguages
    /**
     * Filled in prepare with exactly two items; changeLanguageSelection moves the isSelected flag,
     * and selectLanguage applies it.
     */
    private val _listOfLanguages: MutableLiveData<List<CaptionsLanguageSelectionItem>> = MutableLiveData()

    val listOfCaptionsPreview: LiveData<List<CheckableData<CaptionsData>>>
        get() = _listOfCaptionsPreview
    private val _listOfCaptionsPreview = MutableLiveData<List<CheckableData<CaptionsData>>>()

    val listOfCaptionsForEditing: LiveData<List<CheckableData<CaptionsEditingData>>>
        get() = _listOfCaptionsForEditing
    /**
     * Fed in init from two sources, the preview list and playState, so each caption item carries a
     * playing flag that only the checked item can set.
     */
    private val _listOfCaptionsForEditing = MediatorLiveData<List<CheckableData<CaptionsEditingData>>>()

    val currentCaptionsSegment: LiveData<PlayableCaptionSegment>
        get() = _currentCaptionsSegment
    /**
     * Starts at defaultPlayableCaptionSegment, and releaseCaptions puts it back there.
     */
    private val _currentCaptionsSegment: MutableLiveData<PlayableCaptionSegment> = MutableLiveData(defaultPlayableCaptionSegment)

    /**
     * Replaced in prepare; the caption validation checks and captionsProcess.upload read it, so
     * before prepare they see an empty list.
     */
    private val videoRanges = mutableListOf<VideoRecordRange>()

    val captionsBottomSheetState: LiveData<CaptionsBottomSheetState>
        get() = _captionsBottomSheetState
    private val _captionsBottomSheetState = MutableLiveData<CaptionsBottomSheetState>(CaptionsBottomSheetState.Default)

    val textFontsData: LiveData<List<TextOnVideoTypeface>>
        get() = _textFontsData
    private val _textFontsData = MutableLiveData<List<TextOnVideoTypeface>>()

    val captionsPreviewScrollerAvailableData: LiveData<Boolean>
        get() = _captionsPreviewScrollerAvailableData
    /**
     * False until captions exist; set true on a Success status, on restore and in
     * clearEditingCaption, and set false while a single caption is being edited.
     */
    private val _captionsPreviewScrollerAvailableData = MutableLiveData(false)

    /**
     * Assigned by a coroutine in init; createCaptionTextEffect reads fonts.first() and
     * createCaptionsBitmap indexes into it, so both need this to be loaded first.
     */
    private lateinit var fonts: List<TextOnVideoTypeface>

    private var currentCaptionsStyle: CaptionsStyle? = null
    private var isPipApplied: Boolean = false
    /**
     * Must be set through setInitialCaptionStyle before revertCaptionStyleChanges or
     * updateAllCaptionsStyle runs; reading it unset throws UninitializedPropertyAccessException.
     */
    private lateinit var initialCaptionStyle: CaptionsStyle

    /**
     * All three checks must pass: the license flag, no picture-in-picture among the ranges stored
     * by prepare, and an AVAILABLE validation result for those ranges. Before prepare the ranges
     * are empty and isPipApplied is false.
     */
    fun getSupportsCaptionFeature() = FenriroLicenseManager.license.supportsClosedCaptions &&
            !isPipApplied &&
            captionsProcess.captionsProcessor.getCaptionsProcessingValidationType(videoRanges) == CaptionProcessingValidationType.AVAILABLE

    /**
     * Changes the captions bottom sheet state.
     * @see CaptionsBottomSheetState
     */
    fun changeCaptionsBottomSheetState(captionsBottomSheetState: CaptionsBottomSheetState) {
        // Set with value rather than postValue, so observers see the new state before the seek
        // below, and the call has to come from the main thread.
        _captionsBottomSheetState.value = captionsBottomSheetState

        // Moving the player onto a caption lets getCurrentCaptionsEffect find a caption under the
        // player, which updateCurrentCaptionEffect needs before it can restyle anything.
        if (captionsBottomSheetState is CaptionsBottomSheetState.ChangeStyle) {
            // update selected caption / editing section
            seekToClosestCaptionEffect()
        }
    }

    fun setInitialCaptionStyle(captionsStyle: CaptionsStyle) {
        initialCaptionStyle = captionsStyle
    }

    /**
     * Reverts changes made to caption preview when a user exits caption styling mode
     *
     * @param currentCaptionsStyle current caption style. If preview style is the same as original caption style no need to revert.
     */
    fun revertCaptionStyleChanges(currentCaptionsStyle: CaptionsStyle) {
        // Only the caption under the player is put back, since updateCurrentCaptionEffect touches
        // that one alone and only while the sheet is in ChangeStyle.
        if (currentCaptionsStyle != initialCaptionStyle) {
            updateCurrentCaptionEffect(initialCaptionStyle)
        }
    }

    /**
     * Updates style of all captions and keeps it as the current captions style.
     *
     * @param captionsStyle updated caption style. If it equals the initial style there is no need to update captions.
     */
    fun updateAllCaptionsStyle(captionsStyle: CaptionsStyle) {
        // When the style equals the initial one, currentCaptionsStyle keeps its earlier value, so
        // later text edits in applyCaptionTextChanges go on using the earlier or the default
        // style.
        if (captionsStyle != initialCaptionStyle) {
            currentCaptionsStyle = captionsStyle
            // Each caption is re-rendered on its own, and each one goes through updateTextEffect,
            // which saves a new bitmap file and updates the list.
            currentEffects
                .filter { it.isCaptionEffect() }
                .forEach { updateCaptionEffect(it as ObjectEffect.TextEffect, captionsStyle) }
        }
    }

    /**
     * Publishes the preview index of the caption being edited with the flag set to true, stopping
     * at the first uuid match; with no editing caption or no match, nothing is published.
     */
    fun syncCaptionPreviewAndEditingPosition() {
        editingCaption?.let { editableCaption ->
            listOfCaptionsPreview.value?.forEachIndexed { index, captionsData ->
                if (captionsData.data.uuid == editableCaption.uuid) {
                    notifyPlayableCaptionSegment(PlayableCaptionSegment(index, true))
                    return
                }
            }
        }
    }

    /**
     * Both bounds are inclusive and the first hit wins: with A at 0..1000 and B at 1000..2000,
     * position 1000 resolves to A. The flag is the opposite of isCurrentCaptionSegmentLast,
     * whatever the found index.
     */
    private fun findPlayableCaptionSegmentByTime(currentPlayerTime: Int): PlayableCaptionSegment? {
        listOfCaptionsPreview.value?.forEachIndexed { index, captionsData ->
            if (captionsData.data.startTime <= currentPlayerTime && captionsData.data.endTime >= currentPlayerTime) {
                return PlayableCaptionSegment(index, !isCurrentCaptionSegmentLast())
            }
        }

        return null
    }

    /**
     * True only when the last preview item is the checked one; an empty or unset list gives false.
     */
    private fun isCurrentCaptionSegmentLast(): Boolean {
        return listOfCaptionsPreview.value?.lastOrNull()?.checked ?: false
    }

    /**
     * Registered with observeForever in init and removed in onCleared. A null position is ignored.
     */
    private val captionPlayerPositionObserver = Observer<Int?> { position ->
        position ?: return@Observer

        // With no caption being edited, the observer follows playback and posts a segment only
        // when it differs from the current one, so ticks inside the same caption cause no updates.
        editingCaption.let { caption ->
            if (caption == null) {
                findPlayableCaptionSegmentByTime(position)?.let { playableCaptionSegment ->
                    val currentPlayableSegment = currentCaptionsSegment.value
                    if (currentPlayableSegment != playableCaptionSegment) {
                        Log.d("CaptionsProcessor", "Playable segment is changed: position = $position ms, new = $playableCaptionSegment, previous = $currentPlayableSegment")
                        _currentCaptionsSegment.postValue(playableCaptionSegment)
                    }
                }
            } else {
                // While a caption is being edited, playback pauses at its end. If a tick
                // overshoots, e.g. the caption ends at 3000 and the position is 3040, the player
                // is paused and sent back to 3000 so it stays within the caption.
                val captionEndPosition = caption.endTime.toInt()
                if (position == captionEndPosition) {
                    playCaptions(play = false)
                }
                // ensure to not overlap caption
                if (position > captionEndPosition) {
                    playCaptions(play = false)
                    seekToCaptionByTime(captionEndPosition)
                }
            }
        }
    }

    /**
     * Updates style of the caption effect at the current player position while captions style is being changed
     *
     * @param captionsStyle current caption style based on selected style item from caption collector in style mode
     */
    fun updateCurrentCaptionEffect(captionsStyle: CaptionsStyle) {
        // Acts only while the sheet is in ChangeStyle and a caption lies under the player;
        // otherwise the call does nothing.
        val currentCaptionsEffect = getCurrentCaptionsEffect()
        if (captionsBottomSheetState.value == CaptionsBottomSheetState.ChangeStyle &&
            currentCaptionsEffect != null &&
            currentCaptionsEffect.isCaptionEffect()
        ) {
            updateCaptionEffect(currentCaptionsEffect as ObjectEffect.TextEffect, captionsStyle)
        }
    }


    /**
     * Update caption effect in accordance to the caption style config and user selected style.
     *
     * @param updatedCaptionStyle style selected by user on either selected caption segment or when applying style to all captions.
     * @param captionEffect caption effect whose style will be updated
     */
    private fun updateCaptionEffect(captionEffect: ObjectEffect.TextEffect, updatedCaptionStyle: CaptionsStyle) {
        // The pair is (text color, background color). With fill background the chosen color is the
        // background and the text color is looked up; without it the roles swap.
        val (textColorRes, bgColorRes) = getCurrentTextColorRes(updatedCaptionStyle.isTextFillBackground, updatedCaptionStyle.selectedColorRes)
        // The bitmap is rendered again because alignment, typeface and fill change its size; width
        // and height below take the new bitmap size, while position, scale and rotation are kept.
        val bitmap = createCaptionsBitmap(
            captionText = captionEffect.appearanceParams.text,
            textAlignment = updatedCaptionStyle.alignment,
            typeFaceIndex = updatedCaptionStyle.typeFaceIndex,
            isTextFillBackground = updatedCaptionStyle.isTextFillBackground,
            currentForegroundTextColorRes = textColorRes,
            currentBackgroundTextColorRes = bgColorRes
        )
        val oldParams = captionEffect.appearanceParams
        val coordinates = captionEffect.coordinatesParams

        val appearanceParams = oldParams.copy(
            alignmentType = updatedCaptionStyle.alignment.index,
            foregroundColorRes = textColorRes,
            backgroundColorRes = bgColorRes,
            typefaceIndex = updatedCaptionStyle.typeFaceIndex,
            isTextFillBackground = updatedCaptionStyle.isTextFillBackground,
        )
        // updateTextEffect saves the new bitmap under the same uuid before the list update, so the
        // stored file matches the effect.
        updateTextEffect(
            captionEffect.copy(
                coordinatesParams = coordinates.copy(
                    width = bitmap.width.toFloat(),
                    height = bitmap.height.toFloat()
                ), appearanceParams = appearanceParams, bitmap = bitmap
            )
        )
    }

    /**
     * A missing player position counts as 0; when captionsUtils finds no caption, the player does
     * not move.
     */
    private fun seekToClosestCaptionEffect() {
        val currentPosition = playerPositionMsData.value ?: 0
        val closestCaptionEffect = captionsUtils.findClosestSeekPosition(currentPosition, currentEffects)
        if (closestCaptionEffect != null) {
            seekToCaptionByTime(closestCaptionEffect.startOnTimelineMs.toInt())
        }
    }

    /**
     * Returns the first caption whose span, from its start up to calculateRightCorner inclusive,
     * contains the player position; a missing position counts as 0.
     */
    private fun getCurrentCaptionsEffect(): ObjectEffect? {
        val currentPosition = playerPositionMsData.value ?: 0
        currentEffects.forEach { effect ->
            if (effect.isCaptionEffect() && currentPosition.toLong() >= effect.startOnTimelineMs && currentPosition.toLong() <= effect.calculateRightCorner()) {
                return effect
            }
        }
        return null
    }

    /**
     * A position of -1 selects the last preview item, and an out-of-range index finds nothing, so
     * the player does not move.
     */
    fun seekToSelectedPreviewCaptionsListItem(captionsPreviewListItemPosition: Int) {
        val uiListPosition = calculatePreviewCaptionsListItemPosition(captionsPreviewListItemPosition)
        listOfCaptionsPreview.value?.getOrNull(uiListPosition)?.let { captionsItem ->
            seekToCaptionByTime(captionsItem.data.startTime.toInt())
        }
    }

    fun togglePlayEditableCaption() {
        // The default of -1 lies outside any caption, so with no known position the player jumps
        // to the caption start and plays.
        val currentPosition = playerPositionMsData.value ?: -1
        editingCaption?.let { caption ->
            if (currentPosition >= caption.startTime && currentPosition < caption.endTime) {
                playCaptions(play = playState.value == false)
            } else {
                seekToCaptionByTime(caption.startTime.toInt())
                playCaptions(play = true)
            }
        }
    }

    /**
     * Keys are matched to preview items by CaptionsData equality. Changes are applied only when
     * the map has entries and the preview list is not empty; otherwise the call only logs.
     */
    fun applyCaptionTextChanges(changesMap: Map<CaptionsData, String>) {
        val listOfCaptions = listOfCaptionsPreview.value ?: emptyList()

        if (!changesMap.isEmpty() && listOfCaptions.isNotEmpty()) {
            val debugMessage = changesMap.map { "${it.key.text} -> ${it.value}" }.joinToString("\n")
            Log.d("CaptionsProcessor", "Apply caption changes = \n$debugMessage")

            // Reads the effect list from mutableEffectListData rather than currentEffects and
            // finds the effect by the caption's uuid.
            val localEffectsList = mutableEffectListData.value ?: emptyList()
            val updatedCaptionItemsList = listOfCaptions.map { captionsCheckableData ->
                val changedCaptionText = changesMap[captionsCheckableData.data]
                // A null or empty new text counts as no change: the effect stays as it is and the
                // preview keeps its old text.
                if (!changedCaptionText.isNullOrEmpty()) {
                    (localEffectsList.firstOrNull { it.isCaptionEffect() && it.uuid.uuid == captionsCheckableData.data.uuid } as? ObjectEffect.TextEffect)
                        ?.let { textEffect ->
                            val updatedEffectParams = textEffect.appearanceParams.copy(text = changedCaptionText)
                            val updatedCaption = textEffect.copy(appearanceParams = updatedEffectParams)
                            // Falls back to the default style when no style was restored or
                            // applied to all captions.
                            val currentStyle = currentCaptionsStyle ?: buildDefaultCaptionStyle()
                            // Goes through updateCaptionEffect so that the bitmap is rendered
                            // again and its size is updated for the new text.
                            updateCaptionEffect(updatedCaption, currentStyle)
                        }
                } else {
                    Log.d("CaptionsProcessor", "Cannot find new edited caption text")
                }

                // Rebuilds each preview item with its old checked flag and, when there is a
                // change, the new text.
                captionsCheckableData.copy(
                    data = captionsCheckableData.data.copy(text = changedCaptionText?.takeUnless { it.isEmpty() } ?: captionsCheckableData.data.text),
                    checked = captionsCheckableData.checked
                )
            }

            notifyCheckableCaptions(updatedCaptionItemsList)
        } else {
            Log.d("CaptionsProcessor", "Captions have no changes")
        }
    }

    /**
     * When non-null, the position observer switches to editing mode; seekToEditingCaption sets it
     * and clearEditingCaption resets it.
     */
    private var editingCaption: CaptionsData? = null

    fun clearEditingCaption() {
        Log.d("CaptionsProcessor", "Clear editing caption")
        editingCaption = null
        enableCaptionPreviewScroller(true)
    }

    fun seekToEditingCaption(caption: CaptionsData) {
        Log.d("CaptionsProcessor", "Seek to editing caption = $caption")
        enableCaptionPreviewScroller(false)
        // Set before the seek, so the position update caused by the seek is handled in editing
        // mode and does not move the preview segment.
        editingCaption = caption
        playCaptions(play = false)
        seekToCaptionByTime(caption.startTime.toInt())
    }

    private fun enableCaptionPreviewScroller(enable: Boolean) {
        Log.d("CaptionsProcessor", "Enable captions preview scroller = $enable")
        // postValue lets this run from any thread, but the new value reaches observers later on
        // the main thread.
        _captionsPreviewScrollerAvailableData.postValue(enable)
    }

    internal fun playCaptions(play: Boolean) {
        Log.d("CaptionsProcessor", "Play captions = $play")
        // Controls the shared player, not a separate caption player.
        setPlayState(play)
    }

    private fun seekToCaptionByTime(position: Int) {
        Log.d("CaptionsProcessor", "Seek to caption = $position ms")
        seekToPlayerPosition(position)
    }

    /**
     * Posts the list, so reading listOfCaptionsPreview.value straight after this may still give
     * the previous list.
     */
    private fun notifyCheckableCaptions(listOfCheckableCaptionData: List<CheckableData<CaptionsData>>) {
        val debugMessage = listOfCheckableCaptionData.joinToString("\n", transform = DebugMessageTransform)
        Log.d("CaptionsProcessor", "Notify checkable captions = \n$debugMessage")
        _listOfCaptionsPreview.postValue(listOfCheckableCaptionData)
    }

    private fun notifyPlayableCaptionSegment(playableCaptionSegment: PlayableCaptionSegment) {
        Log.d("CaptionsProcessor", "Playable caption segment is changed = $playableCaptionSegment")
        // Set with value, so the change is seen at once and the call has to run on the main
        // thread.
        _currentCaptionsSegment.value = playableCaptionSegment
    }

    /**
     * Called from release after the base release; it resets the sheet, the playing segment and the
     * preview list.
     */
    private fun releaseCaptions() {
        Log.d("CaptionsProcessor", "Release captions")
        changeCaptionsBottomSheetState(CaptionsBottomSheetState.Default)
        notifyPlayableCaptionSegment(defaultPlayableCaptionSegment)
        notifyCheckableCaptions(emptyList())
    }

    /**
     * Does nothing when the caption is already the checked one; otherwise each preview item equal
     * to the caption is checked and every other item is unchecked.
     */
    fun selectPreviewCaptions(caption: CaptionsData) {
        val listOfCaptions = listOfCaptionsPreview.value ?: emptyList()
        val currentCheckedCaption = listOfCaptions.find { it.checked }
        if (caption != currentCheckedCaption?.data) {
            notifyCheckableCaptions(listOfCaptions.map { captionsCheckableData ->
                captionsCheckableData.copy(
                    checked = caption == captionsCheckableData.data
                )
            })
        }
    }

    fun selectCaptionByVisiblePosition(captionPosition: Int) {
        val uiListPosition = calculatePreviewCaptionsListItemPosition(captionPosition)
        listOfCaptionsPreview.value?.getOrNull(uiListPosition)?.let { captionsData ->
            selectPreviewCaptions(captionsData.data)
        }
    }

    /**
     * Maps -1 to the last index, e.g. 4 for a list of five; with no list it stays -1, which
     * getOrNull turns into no item. Other positions pass through unchanged.
     */
    private fun calculatePreviewCaptionsListItemPosition(captionPosition: Int): Int {
        var uiListPosition = captionPosition
        if (captionPosition == -1) {
            val listOfCaptionsPreview = listOfCaptionsPreview.value
            uiListPosition = if (listOfCaptionsPreview != null) listOfCaptionsPreview.size - 1 else -1
        }
        return uiListPosition
    }

    /**
     * Only moves the isSelected flag in the local list; nothing is applied or stored until
     * selectLanguage or keepCurrentCaptionEffects runs.
     */
    fun changeLanguageSelection(language: CaptionsLanguage) {
        _listOfLanguages.value = _listOfLanguages.value?.map { item ->
            item.copy(isSelected = language == item.captionsLanguage)
        }
    }

    /**
     * Applies selected language and updates captions bottom sheet state
     *
     */
    fun selectLanguage() {
        // Leaving the picker goes back to NoSpeechRecognized when the last result was a failure or
        // no speech, and to Default otherwise.
        _captionsBottomSheetState.value = if (lastCaptionProcessStatus == CaptionsProcessStatus.NoSpeechRecognized ||
            lastCaptionProcessStatus == CaptionsProcessStatus.Failure
        ) {
            CaptionsBottomSheetState.NoSpeechRecognized
        } else CaptionsBottomSheetState.Default

        listOfLanguages.value?.let { listOfLanguages ->
            val revalidatedLanguagePosition =
                listOfLanguages.find { it.isSelected }

            // Captions restart only when the selected language actually changed; picking the
            // current language just closes the picker.
            if (revalidatedLanguagePosition != null) {
                if (_selectedCaptionsLanguage.value != revalidatedLanguagePosition.captionsLanguage) {
                    // set selected language
                    _selectedCaptionsLanguage.value = revalidatedLanguagePosition.captionsLanguage
                    Log.d(TAG, "Language changed to = ${revalidatedLanguagePosition.captionsLanguage}")
                    // reset caption data
                    restartCaptions()
                }
            }
        }
    }

    init {
        // Paired with removeObserver in onCleared, since observeForever has no lifecycle to detach
        // it.
        playerPositionMsData.observeForever(captionPlayerPositionObserver)
        viewModelScope.launch {
            captionsProcess.statusFlow.collect { value ->
                Log.d("CaptionsProcessor", "Received new status = $value")

                // Stored before the branch so that the progress collector's isFinished check
                // already sees this status.
                lastCaptionProcessStatus = value

                when (value) {

                    CaptionsProcessStatus.Failure,
                    CaptionsProcessStatus.NoSpeechRecognized -> {
                        // An open language picker is not replaced by the error state.
                        if (_captionsBottomSheetState.value != CaptionsBottomSheetState.ChangeLanguage) {
                            _captionsBottomSheetState.postValue(CaptionsBottomSheetState.NoSpeechRecognized)
                        }
                    }

                    is CaptionsProcessStatus.InProgress -> {
                        Log.d("EffectEditorViewModel", "Captions processing is in progress")
                    }

                    CaptionsProcessStatus.Canceled -> {
                        Log.d("EffectEditorViewModel", "Caption processing canceled")
                    }

                    is CaptionsProcessStatus.Success -> {

                        // On success the scroller is enabled and the preview list is posted with
                        // nothing checked, before the caption effects are built.
                        enableCaptionPreviewScroller(true)

                        _listOfCaptionsPreview.postValue(value.captions.map { CheckableData(it, false) })
                        if (_captionsBottomSheetState.value != CaptionsBottomSheetState.ChangeLanguage) {
                            _captionsBottomSheetState.postValue(CaptionsBottomSheetState.Default)
                        }

                        // Builds and adds one TextEffect per caption in the background.
                        addCaptionsEffects(value.captions)
                    }

                    else -> Log.w("EffectEditorViewModel", "Unhandled state - $value")
                }
            }
        }
        viewModelScope.launch {
            captionsProcess.animatedProgressFlow.collect { value ->
                Log.d("EffectEditorViewModel", "New state received progress = $value")
                // Progress updates are dropped while the sheet shows ChangeLanguage, so a late
                // progress value never replaces the language picker, and once the process has
                // finished, so a tick queued behind the result never replaces it.
                val isFinished = lastCaptionProcessStatus is CaptionsProcessStatus.Success ||
                    lastCaptionProcessStatus == CaptionsProcessStatus.NoSpeechRecognized ||
                    lastCaptionProcessStatus == CaptionsProcessStatus.Failure
                if (_captionsBottomSheetState.value != CaptionsBottomSheetState.ChangeLanguage && !isFinished) {
                    _captionsBottomSheetState.postValue(
                        CaptionsBottomSheetState.Progress(
                            value
                        )
                    )
                }
            }
        }
        // Mirrors each preview item into an editing item; only a checked item takes the playing
        // flag from playState, with an unset playState treated as false.
        _listOfCaptionsForEditing.addSource(listOfCaptionsPreview) {
            _listOfCaptionsForEditing.value = it.map { captionCheckable ->
                CheckableData(
                    CaptionsEditingData(
                        captionCheckable.data,
                        if (captionCheckable.checked) playState.value ?: false else false
                    ),
                    captionCheckable.checked
                )
            }
        }
        // A play-state change rewrites the playing flag of the checked item; before any preview
        // list has arrived the result is an empty list.
        _listOfCaptionsForEditing.addSource(playState) {
            _listOfCaptionsForEditing.value = _listOfCaptionsForEditing.value?.map { captionEditingCheckable ->
                CheckableData(
                    CaptionsEditingData(
                        captionEditingCheckable.data.captionsData,
                        if (captionEditingCheckable.checked) playState.value ?: false else false
                    ),
                    captionEditingCheckable.checked
                )
            } ?: emptyList()
        }
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so fonts is assigned on the main thread
            // before being posted.
            fonts = typefaceProvider.textOnVideoTypefaceResources
            _textFontsData.postValue(fonts)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the observer added in init so that it no longer holds this view model after it
        // is cleared.
        playerPositionMsData.removeObserver(captionPlayerPositionObserver)
    }

    override fun shouldDeleteEffectFile(effect: ObjectEffect): Boolean {
        // Files of effects present in the initial snapshot are kept, since discardChanges may need
        // them; the check uses list equality.
        return !initialObjectEffects.contains(effect)
    }

    override fun prepare(surfaceHolder: SurfaceHolder, videoRanges: List<VideoRecordRange>) {
        // The ranges and the PiP flag are stored before the base prepare, and durationHelper gets
        // the ranges before restoreEffects runs, which needs them for blur time bundles.
        videoRanges.toMutableList().let { this.videoRanges.replaceWith(it) }
        isPipApplied = videoRanges.isPipApplied()
        super.prepare(surfaceHolder, videoRanges)
        durationHelper.setVideoRanges(videoRanges)
        viewModelScope.launch {
            // Runs in the background; the language list below is therefore set before the restored
            // effects arrive.
            restoreEffects()
        }
        // Exactly one item is selected: English when the preference is English, and Mandarin for
        // any other stored value.
        _listOfLanguages.value = listOf(
            CaptionsLanguageSelectionItem(
                CaptionsLanguage.ENGLISH,
                captionsPreference.getCaptionsLanguage() == CaptionsLanguage.ENGLISH
            ),
            CaptionsLanguageSelectionItem(
                CaptionsLanguage.MANDARIN,
                captionsPreference.getCaptionsLanguage() != CaptionsLanguage.ENGLISH
            )
        )
        _selectedCaptionsLanguage.value = captionsPreference.getCaptionsLanguage()
    }

    override fun release() {
        super.release()
        releaseCaptions()
    }

    /**
     * Falls back to TextEffect when initEffectData has not been set yet.
     */
    private fun getInitEffectDataType(): Class<out ObjectEffect> =
        if (::initEffectData.isInitialized) initEffectData.type else ObjectEffect.TextEffect::class.java

    override fun calculateTimelineIndex(
        currentEffects: List<ObjectEffect>,
        startPositionMs: Long,
        minDurationMs: Long
    ): Int {
        // The base class sees only effects of the editor's type, unless all are shown together.
        // When it finds no free row, a row is appended and its index returned, e.g. count 3
        // becomes 4 and index 3 is returned.
        return (super.calculateTimelineIndex(currentEffects.filterType(getInitEffectDataType()), startPositionMs, minDurationMs)
            ?: run {
                _timelineCount++
                timelineCount - 1
            })
    }

    override fun updateTimelineCount(effects: List<ObjectEffect>, withNewTimeline: Boolean): ExcessLines {
        // Rows are trimmed only when there are more than the initial count. Example with count 5,
        // used indices {1, 2} and no new timeline: ExcessLines(1, 2), and the count drops to 3.
        val excessLines = if (timelineCount > objectEditorConfig.objectInitialTimelineCount) {
            val indices = effects.map { it.timelineIndex }
            val minIndex = when (withNewTimeline) {
                // With a new timeline the free row above the top effect is kept, so one less is
                // counted as excess at the top; the result is clamped at 0 below.
                true -> indices.minOrNull()?.minus(1) ?: 0
                false -> indices.minOrNull() ?: 0
            }
            // With no effects, maxIndex is the last initial row, so the count falls back to the
            // initial count.
            val maxIndex = indices.maxOrNull() ?: objectEditorConfig.objectInitialTimelineCount - 1
            val newTimelineCount = maxIndex + 1

            ExcessLines(
                max(minIndex, 0),
                timelineCount - newTimelineCount
            )
        } else ExcessLines(0, 0)
        // Only the count part changes the row total here; the first value is returned to the
        // caller.
        _timelineCount -= excessLines.count
        return excessLines
    }

    /**
     * Moves each effect up by topOffset, e.g. offset 1 turns index 3 into 2. Blur effects map to
     * null and are left out of the result.
     */
    override fun updateEffectsIndexes(topOffset: Int, effects: List<ObjectEffect>): List<ObjectEffect> {
        return effects.mapNotNull {
            val timelineIndex = it.timelineIndex

            when (it) {
                is ObjectEffect.BlurEffect -> null
                is ObjectEffect.TextEffect -> {
                    it.copy(timelineIndex = timelineIndex - topOffset)
                }
                is ObjectEffect.StickerEffect -> {
                    it.copy(timelineIndex = timelineIndex - topOffset)
                }
                is ObjectEffect.InteractionEffect -> it.copy(timelineIndex = timelineIndex - topOffset)
            }
        }
    }

    override fun selectEffect(effect: ObjectEffect) {
        // A non-blur effect is selected only when all types are shown together or its class
        // matches the editor's type.
        if (objectEditorConfig.showObjectEffectsTogether || getInitEffectDataType() == effect::class.java) {
            setSelectedEffect(effect)
        }
        // deselect mask
        val blurEffectList = currentBlurEffects.map {
            // Blur flags are changed in place on the existing objects: the blur with the same uuid
            // becomes selected and is passed to setSelectedEffect, and every other blur is
            // unselected.
            if (it.uuid == effect.uuid) {
                it.selected = true
                if (it.selected) {
                    setSelectedEffect(it)
                }
            } else {
                it.selected = false
            }

            it
        }
        // subtract keeps the order of currentEffects but drops duplicates by equality; the blur
        // effects are appended after the rest.
        setEffectListInternal(currentEffects.subtract(currentBlurEffects).toList() + blurEffectList)
    }

    /**
     * Removes from both caption lists every entry whose start and end match the selected effect,
     * e.g. an effect starting at 2000 with duration 1500 removes captions spanning 2000..3500, and
     * then deletes the effect.
     */
    fun deleteSelectedCaption() {
        selectedEffect.value?.let { effect ->
            _listOfCaptionsForEditing.value = _listOfCaptionsForEditing.value?.filter { captionsItem ->
                // delete all captions on effect start point and duration
                captionsItem.data.captionsData.endTime != (effect.startOnTimelineMs + effect.effectDurationMs)
                        || captionsItem.data.captionsData.startTime != effect.startOnTimelineMs
            }
            notifyCheckableCaptions(
                listOfCaptionsPreview.value?.filter { captionsItem ->
                    captionsItem.data.endTime != (effect.startOnTimelineMs + effect.effectDurationMs)
                            || captionsItem.data.startTime != effect.startOnTimelineMs
                } ?: emptyList()
            )
        }
        deleteSelectedEffect()
    }

    fun deleteAllCaptions() {
        // The editing list is cleared at once, while the preview list is posted empty inside
        // deleteCaptionsEffects.
        _listOfCaptionsForEditing.value = emptyList()
        deleteCaptionsEffects()
    }

    private fun deleteCaptionsEffects() {
        notifyCheckableCaptions(emptyList())
        // Picks all caption effects from mutableEffectListData; with an unset list nothing is
        // deleted.
        mutableEffectListData.value?.filter { it.isCaptionEffect() }?.let {
            deleteEffects(it)
        }
    }

    override fun deleteSelectedEffect() {
        // With no selection nothing happens; otherwise the effect leaves the player's repository
        // before the base class removes it from the list.
        val effect = selectedEffect.value ?: return
        // delete effect from player
        effectsRepository.removeEffect(effect.uuid.uuid)
        super.deleteSelectedEffect()
    }

    override fun removeEffectSelection() {
        super.removeEffectSelection()
        // Blur selection flags are cleared in place, and the list is rebuilt with blur effects
        // last, as in selectEffect.
        val blurEffectList = currentBlurEffects.onEach { it.selected = false }
        setEffectListInternal(currentEffects.subtract(currentBlurEffects).toList() + blurEffectList)
    }

    override fun updateEffect(effect: ObjectEffect): Boolean {
        // For blur the player mask is reloaded first, so the repository matches the updated
        // coordinates.
        if (effect is ObjectEffect.BlurEffect) {
            updateInRepository(effect)
        }

        return super.updateEffect(effect)
    }

    override fun getPossibleAddEffectError(): EffectError? {
        val currentPosition = playerPositionMsData.value ?: 0
        // Adding is refused when less than the minimum duration remains after the player, e.g.
        // total 10000, position 9500 and minimum 1000 give 500 < 1000, an InvalidDurationError.
        return if (totalDurationMs - currentPosition < objectEditorConfig.objectEffectMinDurationMs) EffectError.InvalidDurationError
        else null
    }

    override val thumbCollectorName: String = TAG

    fun saveEffects() {
        // runBlocking holds the calling thread until the removed effects' files are deleted and
        // the session file is written.
        runBlocking {
            val deletedEffects = initialObjectEffects.subtract(currentEffects)
            deletedEffects.forEach {
                deleteEffectFile(it)
            }
            serializeEffects(currentEffects)
        }
    }

    fun keepCurrentCaptionEffects() {
        // Stores the selected language as the new preference, then checkpoints the current caption
        // effects for discardCaptionChanges.
        _listOfLanguages.value?.firstOrNull { it.isSelected }?.let {
            captionsPreference.setCaptionsLanguage(it.captionsLanguage)
        }
        savedCaptionsEffects = getCaptionsEffects(currentEffects)
        playCaptions(play = false) // ensure that captions are not playing anymore
        seekToCaptionByTime(0)
    }

    /**
     * Discard captions changes made after captions state was saved
     */
    fun discardCaptionChanges() {
        viewModelScope.launch {
            // The preview list is rebuilt from the checkpoint, so captions added after it
            // disappear from the list at once.
            _listOfCaptionsPreview.postValue(createCheckableEffectsList(savedCaptionsEffects))
            // Captions not in the checkpoint, compared by equality, lose their bitmap file and are
            // removed from the list.
            currentEffects
                .subtract(savedCaptionsEffects)
                .filter { it.isCaptionEffect() }.forEach { effect ->
                    deleteEffectFile(effect)
                    deleteEffect(effect)
                }
            savedCaptionsEffects.forEach {
                updateOrAddCaptionEffect(it)
            }

            // The event tells the UI whether the checkpoint held no captions at all.
            _discardCaptionsEvent.emit(DiscardCaptionsEvent(savedCaptionsEffects.isEmpty()))
        }
    }

    private fun updateOrAddCaptionEffect(effect: ObjectEffect.TextEffect) {
        // Matches by uuid; an identical effect is left alone. A changed effect is removed at once
        // and added back only after its bitmap is saved on IO, and addObjectEffect then also
        // selects it.
        val currentEffect = currentEffects.find { it.uuid == effect.uuid }
        if (effect != currentEffect) {
            if (currentEffect != null) {
                deleteEffect(currentEffect)
            }

            viewModelScope.launch(Dispatchers.IO) {
                sessionHelper.saveTextBitmap(effect.uuid, effect.bitmap, true)
                withContext(Dispatchers.Main) {
                    addObjectEffect(effect)
                }
            }
        }
    }

    fun discardChanges() {
        // Blocks the caller until done: files of effects added since the snapshot are deleted, and
        // each initial effect is written back, text effects through updateTextEffect so their
        // bitmap files are saved again.
        runBlocking {
            val addedEffects = currentEffects.subtract(initialObjectEffects)
            addedEffects.forEach {
                deleteEffectFile(it)
            }

            initialObjectEffects.forEach {
                if (it is ObjectEffect.TextEffect) {
                    updateTextEffect(it)
                } else {
                    updateEffect(it)
                }
            }
        }
    }

    fun containsChanges(): Boolean {
        val currentList = currentEffects
        // A different size means a change. Otherwise effects are compared pairwise by identity, so
        // a copy equal in value still counts as a change, e.g. after discardChanges restores
        // copies.
        if (currentList.size != initialObjectEffects.size) {
            return true
        }

        return currentList.zip(initialObjectEffects)
            .any { (old, new) -> old !== new }
    }

    fun getEffectListDataForType(effectType: Class<out ObjectEffect>): LiveData<List<ObjectEffect>> {
        // The mapped LiveData recomputes on each list change; with all types shown together it
        // passes the list through unfiltered.
        return effectListData.map { list -> list.filterType(effectType) }
    }

    fun containsCaptionsEffects(): Boolean {
        // Gives false while the effect list has no value yet.
        this.effectListData.value?.let {
            return it.any { effect -> effect.isCaptionEffect() }
        }
        return false
    }

    fun getMaxVisibleTimelineCount() = objectEditorConfig.objectMaxVisibleTimelineCount

    val minEffectDurationMs: Long
        get() = objectEditorConfig.objectEffectMinDurationMs

    fun handleCanceledCaptionsState() {
        // Restarts only when the previous captions run was canceled; otherwise nothing happens.
        if (captionsProcess.isCanceled) {
            Log.d(TAG, "Previous captions process was canceled. Restart!")
            restartCaptions()
        }
    }

    /**
     * Restart transcribe captions process
     *
     */
    fun restartCaptions() {
        // Order: pause, jump to 0, remove old caption effects, stop the running process, upload
        // with the selected language and the stored ranges, then transcribe.
        Log.d("CaptionsProcessor", "Restart captions")
        playCaptions(play = false)
        seekToCaptionByTime(0)
        deleteCaptionsEffects()
        captionsProcess.stop()
        captionsProcess.upload(
            viewModelScope,
            requireNotNull(selectedCaptionsLanguage.value),
            videoRanges
        )
        transcribeCaptions()
    }

    fun transcribeCaptions() {
        captionsProcess.transcribe(viewModelScope)
    }

    /**
     * Stops the base player work first, then the captions process when the feature is supported.
     */
    override fun stop() {
        super.stop()

        stopCaptions()
    }

    /**
     * Stops captions process if captions feature is supported.
     */
    fun stopCaptions() {
        // Skipped when captions are not supported, e.g. when picture-in-picture is applied.
        if (getSupportsCaptionFeature()) {
            Log.d(TAG, "Stop captions")
            viewModelScope.launch {
                captionsProcess.stop()
            }
        }
    }

    private fun addCaptionsEffects(captions: List<CaptionsData>) {
        // Effects are built on IO because each caption renders a bitmap and saves it to a file;
        // the list update then runs on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // currentEffects does not change until the whole batch is built, so every caption in
            // the batch gets the same row from calculateTimelineIndexForCaptions.
            val effects = captions.map { createCaptionTextEffect(it) }
            withContext(Dispatchers.Main) {
                setEffectListInternal(currentEffects + effects)
            }
            // Posted after the list update, rebuilt from the new effects so the preview matches
            // their uuids and times.
            notifyCheckableCaptions(createCheckableEffectsList(effects))
        }
    }

    fun onTimelineActionStarted() {
        makeOneShotVibration(objectEditorConfig.objectEditorVibrateActionDurationMs)
    }

    fun getAvailableActions(effectType: Class<out ObjectEffect>): List<TimelineEffectEditorActionButton> {
        // The provider is told whether caption processing is available for the current ranges, and
        // every returned action is wrapped as enabled.
        return actionsProvider
            .provide(
                effectType,
                ActionProviderParams(
                    captionsProcess.captionsProcessor
                        .getCaptionsProcessingValidationType(videoRanges) == CaptionProcessingValidationType.AVAILABLE
                )
            )
            .map { TimelineEffectEditorActionButton(it, true) }
    }

    /**
     * Create [ObjectEffect.TextEffect] with CaptionData params and default caption style.
     *
     * @param caption params to create text effect
     * @return instance of [ObjectEffect.TextEffect] with specified params and all of the rest default
     */
    private fun createCaptionTextEffect(caption: CaptionsData): ObjectEffect.TextEffect {
        // Captions share a single row; see calculateTimelineIndexForCaptions.
        val timelineIndex = calculateTimelineIndexForCaptions(currentEffects)

        // Without fill background, the default foreground color is the text color and the
        // background color is looked up from it.
        val (textColorRes, bgColorRes) = getCurrentTextColorRes(false, colorProvider.getDefaultForegroundColorResource())
        val textAlignment = TextOnVideoAlignment.DEFAULT
        // Typeface index 0 and the name of the first font match the bitmap rendered below with
        // typeface 0, so the stored params and the image agree.
        val preferredAppearanceParams = TextOnVideoAppearanceParams(
            caption.text,
            textAlignment.index,
            textColorRes,
            bgColorRes,
            0,
            false,
            fonts.first().name,
            true
        )
        val initialTextBitmap = createCaptionsBitmap(
            captionText = caption.text,
            textAlignment = textAlignment,
            typeFaceIndex = 0,
            isTextFillBackground = false,
            currentForegroundTextColorRes = textColorRes,
            currentBackgroundTextColorRes = bgColorRes
        )
        // The effect reuses the caption's uuid, which links preview items to effects in
        // applyCaptionTextChanges; the duration is end minus start, e.g. 1200..3400 gives 2200.
        val newCaptionsEffect = ObjectEffect.TextEffect(
            uuid = ParcelUuid(caption.uuid),
            startOnTimelineMs = caption.startTime,
            effectDurationMs = caption.endTime - caption.startTime,
            timelineIndex = timelineIndex,
            coordinatesParams = getCenterEffectCoordinatesParams(
                width = initialTextBitmap.width,
                height = initialTextBitmap.height,
                videoSize = getPreferredVideoSize(),
                scale = 1f
            ),
            appearanceParams = preferredAppearanceParams,
            bitmap = initialTextBitmap,
            isCaption = true
        )
        // Saves the bitmap synchronously; here it runs on the IO dispatcher from
        // addCaptionsEffects.
        sessionHelper.saveTextBitmap(newCaptionsEffect.uuid, newCaptionsEffect.bitmap, true)
        return newCaptionsEffect
    }

    // splits text into lines of at most 20 characters keeping words whole
    private fun splitLongText(text: String): List<String> {
        val words = text.split(" ")
        val stringBuilder = StringBuilder()
        val lines = mutableListOf<String>()
        for (word in words) {
            if (stringBuilder.isEmpty()) {
                stringBuilder.append(word)
                continue
            }
            if (stringBuilder.length + 1 + word.length > 20) {
                lines.add(stringBuilder.toString())
                stringBuilder.clear()
                stringBuilder.append(word)
                continue
            }
            stringBuilder.append(" $word")
        }
        lines.add(stringBuilder.toString())
        return lines
    }

    fun putTextEffect(
        bitmap: Bitmap,
        appearanceParams: TextOnVideoAppearanceParams,
        scale: Float
    ) {
        // The new text starts at the player position (0 if unknown) with the default duration,
        // centred in the video at the given scale.
        val currentPosition = (playerPositionMsData.value ?: 0).toLong()
        val timelineIndex = calculateTimelineIndex(
            currentEffects,
            currentPosition,
            newEffectMinDurationMs
        )
        val newTextEffect = ObjectEffect.TextEffect(
            uuid = ParcelUuid(UUID.randomUUID()),
            startOnTimelineMs = currentPosition,
            timelineIndex = timelineIndex,
            effectDurationMs = newEffectMinDurationMs,
            coordinatesParams = getCenterEffectCoordinatesParams(
                width = bitmap.width,
                height = bitmap.height,
                videoSize = getPreferredVideoSize(),
                scale = scale
            ),
            appearanceParams = appearanceParams,
            bitmap = bitmap
        )
        // Added and selected before the bitmap file is saved.
        addObjectEffect(newTextEffect)
        sessionHelper.saveTextBitmap(newTextEffect.uuid, newTextEffect.bitmap, true)
    }

    fun putStickerEffect(params: StickerEffectCreationParams) {
        val currentTime = (playerPositionMsData.value ?: 0).toLong()
        val timelineIndex = calculateTimelineIndex(
            currentEffects,
            currentTime,
            newEffectMinDurationMs
        )
        val stickerCoordinates = getCenterEffectCoordinatesParams(
            width = params.width,
            height = params.height,
            videoSize = getPreferredVideoSize()
        )
        val effectUuid = ParcelUuid(UUID.randomUUID())
        // When the GIF cannot be saved, nothing is added.
        val uri = sessionHelper.saveGif(
            effectUuid.toString(),
            params.stickerBuffer
        ) ?: return
        val stickerEffect = ObjectEffect.StickerEffect(
            uuid = effectUuid,
            startOnTimelineMs = currentTime,
            timelineIndex = timelineIndex,
            effectDurationMs = newEffectMinDurationMs,
            coordinatesParams = stickerCoordinates,
            uri = uri,
            isHiRes = false,
            title = params.title,
            hiResUrl = params.hiResUrl
        )
        addObjectEffect(stickerEffect)
        // The low-res sticker is shown at once; the hi-res file is loaded in the background and
        // marks the effect hi-res when done.
        loadHiResGif(effectUuid, uri, params.hiResUrl)
    }

    /**
     * Update [ObjectEffect] like sticker, text, blur [coordinatesParams] or captions.
     *
     * @param effect effect which should be updated
     * @param coordinatesParams new coordinates of [effect]
     */
    fun updateEffectCoordinates(
        effect: ObjectEffect,
        coordinatesParams: ObjectEffectCoordinatesParams
    ) {
        // Caption moves are passed to updateCaptionsCoordinates with both the old and the new
        // params, rather than being applied to this one effect.
        if (effect.isCaptionEffect()) {
            updateCaptionsCoordinates(
                effect.coordinatesParams,
                coordinatesParams
            )
        } else {
            updateCoordinatesParams(effect, coordinatesParams)?.let {
                updateEffect(it)
            }
        }
    }

    private fun updateCoordinatesParams(
        oldEffect: ObjectEffect,
        newCoordinatesParams: ObjectEffectCoordinatesParams
    ): ObjectEffect? {
        // Every copy gets a fresh creation timestamp along with the new coordinates.
        val currentTimeMs = System.currentTimeMillis()
        val changes = when (oldEffect) {
            is ObjectEffect.TextEffect -> {
                oldEffect.copy(
                    creationTimestampMs = currentTimeMs,
                    coordinatesParams = newCoordinatesParams
                )
            }
            is ObjectEffect.StickerEffect ->
                oldEffect.copy(
                    creationTimestampMs = currentTimeMs,
                    coordinatesParams = newCoordinatesParams
                )
            is ObjectEffect.BlurEffect -> {
                oldEffect.copy(
                    creationTimestampMs = currentTimeMs,
                    coordinatesParams = newCoordinatesParams
                )
                    .also {
                        // A blur copy shares the mask bitmap object, and the mask is redrawn in
                        // place for the new coordinates.
                        updateMaskBitmap(it)
                    }
            }
            else -> null
        }

        return changes
    }

    fun updateTextEffect(effect: ObjectEffect.TextEffect) {
        // The bitmap is saved before the list update, so the stored file matches the effect in the
        // list.
        sessionHelper.saveTextBitmap(effect.uuid, effect.bitmap, true)
        updateEffect(effect)
    }

    private fun addObjectEffect(effect: ObjectEffect) {
        setEffectListInternal(currentEffects + effect)
        // selectEffect applies its type rule, so the new effect may be added without being
        // selected.
        selectEffect(effect)
    }

    // initial default value for effect durations
    private val newEffectMinDurationMs
        get() = if (totalDurationMs != 0L) min(totalDurationMs, objectEditorConfig.objectEffectDefaultDuration) else {
            objectEditorConfig.objectEffectDefaultDuration
        }

    /**
     * Each preview item gets its end as start plus duration and starts unchecked.
     */
    private fun createCheckableEffectsList(effects: List<ObjectEffect.TextEffect>) = effects.map { effect ->
        CheckableData(
            CaptionsData(
                uuid = effect.uuid.uuid,
                startTime = effect.startOnTimelineMs,
                endTime = effect.startOnTimelineMs + effect.effectDurationMs,
                text = effect.appearanceParams.text
            ),
            false
        )
    }

    private fun restoreCaptionsListFromEffects(effects: List<ObjectEffect>) {
        // Fills the preview only when it is empty, so restoring does not overwrite captions
        // already delivered by the process.
        if (_listOfCaptionsPreview.value.isNullOrEmpty()) {
            val newCaptionsList = createCheckableEffectsList(getCaptionsEffects(effects))
            if (newCaptionsList.isNotEmpty()) {
                _captionsBottomSheetState.postValue(CaptionsBottomSheetState.Default)
                _listOfCaptionsPreview.postValue(newCaptionsList)
                enableCaptionPreviewScroller(true)
            }
        }
    }

    private fun restoreCaptionsCurrentStyle(effects: List<ObjectEffect>): CaptionsStyle? {
        // The style comes from the first caption only. selectedColorRes takes the background color
        // under fill and the text color otherwise, mirroring getCurrentTextColorRes.
        return effects.firstOrNull { it.isCaptionEffect() }?.let {
            it as ObjectEffect.TextEffect
            val params = it.appearanceParams

            CaptionsStyle(
                alignment = TextOnVideoAlignment.findByIndex(params.alignmentType),
                typeFaceIndex = params.typefaceIndex,
                isTextFillBackground = params.isTextFillBackground,
                selectedColorRes = if (params.isTextFillBackground) params.backgroundColorRes else params.foregroundColorRes
            )
        }
    }

    private suspend fun restoreEffects() = withContext(Dispatchers.IO) {
        val sessionFile = sessionHelper.sessionParamsFile
        // Runs on IO. Text bitmaps are read back from their stored files, and blur masks are drawn
        // again from the coordinates.
        val newEffects = SessionJsonSerializer.deserializeTypedEffects(sessionFile)
            .mapNotNull { serializableParams ->
                when (serializableParams) {
                    is SerializableObjectEffectParams.Text -> {
                        ObjectEffect.TextEffect(
                            bitmap = sessionHelper.getTextBitmap(serializableParams.bitmapUri),
                            uuid = serializableParams.uuid,
                            startOnTimelineMs = serializableParams.startOnTimelineMs,
                            effectDurationMs = serializableParams.effectDurationMs,
                            timelineIndex = serializableParams.timelineIndex,
                            coordinatesParams = serializableParams.coordinatesParams,
                            appearanceParams = serializableParams.appearanceParams,
                            creationTimestampMs = serializableParams.creationTimestampMs
                        )
                    }
                    is SerializableObjectEffectParams.Sticker -> {
                        ObjectEffect.StickerEffect(
                            uuid = serializableParams.uuid,
                            startOnTimelineMs = serializableParams.startOnTimelineMs,
                            effectDurationMs = serializableParams.effectDurationMs,
                            timelineIndex = serializableParams.timelineIndex,
                            coordinatesParams = serializableParams.coordinatesParams,
                            uri = serializableParams.uri,
                            isHiRes = serializableParams.isHiRes,
                            title = serializableParams.title,
                            hiResUrl = serializableParams.hiResUrl,
                            creationTimestampMs = serializableParams.creationTimestampMs
                        )
                    }
                    is SerializableObjectEffectParams.Blur -> {
                        val type = when {
                            ObjectEffect.BlurEffect.ShapeType.isCircle(serializableParams.type) -> ObjectEffect.BlurEffect.ShapeType.Circle
                            ObjectEffect.BlurEffect.ShapeType.isSquare(serializableParams.type) -> ObjectEffect.BlurEffect.ShapeType.Square
                            else -> return@mapNotNull null
                        }

                        ObjectEffect.BlurEffect(
                            uuid = serializableParams.uuid,
                            startOnTimelineMs = serializableParams.startOnTimelineMs,
                            effectDurationMs = serializableParams.effectDurationMs,
                            timelineIndex = serializableParams.timelineIndex,
                            coordinatesParams = serializableParams.coordinatesParams,
                            selected = false,
                            title = serializableParams.title,
                            titleIndex = serializableParams.titleIndex,
                            type = type,
                            squareSize = serializableParams.squareSize,
                            creationTimestampMs = serializableParams.creationTimestampMs,
                            maskBitmap = createMaskBitmap(
                                serializableParams.coordinatesParams,
                                type
                            )
                        )
                    }
                    else -> null
                }
            }

        restoreCaptionsListFromEffects(newEffects)
        currentCaptionsStyle = restoreCaptionsCurrentStyle(newEffects)

        // Takes the highest row among the editor's effects; with none it is -1, so the count stays
        // at the initial value.
        val currentEffectTimelineIndex = newEffects.filterType(initEffectData.type).maxByOrNull {
            it.timelineIndex
        }?.timelineIndex ?: -1

        _timelineCount = max(
            objectEditorConfig.objectInitialTimelineCount,
            currentEffectTimelineIndex + 1
        )

        // The main thread is needed for LiveData value writes, selection and the repository
        // updates below.
        withContext(Dispatchers.Main) {
            when (initEffectData.uuid) {
                // No effect to edit: ask to create one unless an effect is already there
                null -> if (!containsEffect(newEffects)) {
                    // Posted only when no uuid was given and no effect of the editor's kind
                    // exists.
                    _initialObjectEditorFlowAction.value = Event(ObjectEditorFlowAction.CreateEffect)
                }

                // Editor has opened to edit existing effect
                else -> selectInitialEffect(initEffectData.uuid!!)
            }

            // The snapshot and the caption checkpoint are taken from the same restored list that
            // is published next.
            initialObjectEffects = newEffects.toList()
            savedCaptionsEffects = getCaptionsEffects(initialObjectEffects)

            // Publishing the list also feeds the barrier set up in selectInitialEffect.
            setEffectListInternal(newEffects)

            // Check for sticker entries that needs to be replaced by its Hi-Res version
            newEffects.filterIsInstance<ObjectEffect.StickerEffect>().forEach { stickerEffect ->
                if (!stickerEffect.isHiRes) {
                    loadHiResGif(
                        stickerEffect.uuid,
                        stickerEffect.uri,
                        stickerEffect.hiResUrl
                    )
                }
            }

            // Restored blur effects are registered with the player repository so they render
            // during playback.
            newEffects.filterIsInstance<ObjectEffect.BlurEffect>().forEach { blurEffect ->
                addInRepository(blurEffect)
            }
        }
    }

    private suspend fun serializeEffects(sources: List<ObjectEffect>) =
        withContext(CoroutineDispatcherProvider.IO) {
            // Overwrites the same session file that restoreEffects reads from.
            val outFile = sessionHelper.sessionParamsFile
            val serializableEffects =
                SessionJsonSerializerHelper.prepareObjectEffectsForSerialization(sources, sessionHelper)

            SessionJsonSerializer.serializeObjectEffects(outFile, serializableEffects)
        }

    /**
     * toFile accepts only file-scheme URIs. On a StickerLoadingException the warning is logged and
     * the sticker stays low-res.
     */
    fun loadHiResGif(effectUuid: ParcelUuid, sourceUri: Uri, url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                stickerLoader.loadStickerFile(
                    sourceUri.toFile(),
                    url
                )
            } catch (e: StickerLoadingException) {
                Log.w("EffectEditorViewModel", e)
                return@launch
            }

            try {
                withContext(Dispatchers.Main) {
                    // Runs on the main thread because it changes the effect list.
                    handleLoadHiResStickerResult(effectUuid)
                }
            } catch (e: StickerLoadingException) {
                Log.w("EffectEditorViewModel", e)
            }
        }
    }

    private fun handleLoadHiResStickerResult(effectUuid: ParcelUuid) {
        // The sticker may have been deleted while loading; then nothing is updated.
        val stickerEffect = findEffectByUuid(effectUuid) as? ObjectEffect.StickerEffect ?: return
        updateEffect(stickerEffect.copy(isHiRes = true))
    }

    private fun selectInitialEffect(initialSelectedEffectUuid: ParcelUuid) {
        // Emits Event<Unit> when effects are not empty and thumbsMeta != null; the last value
        // seen from each source is kept, both are needed before emitting.
        var thumbsMeta: ThumbCollectorThread.ResultVideoThumbsMeta? = null
        var effects: List<ObjectEffect> = emptyList()
        val selectEffectBarrier = MediatorLiveData<Event<Unit>>()
        fun triggerEvent() {
            if (effects.isNotEmpty() && thumbsMeta != null) {
                selectEffectBarrier.value = Event(Unit)
            }
        }
        selectEffectBarrier.addSource(effectListData) {
            effects = it
            triggerEvent()
        }
        selectEffectBarrier.addSource(thumbsMetaData) {
            thumbsMeta = it
            triggerEvent()
        }

        // Removes itself right after the very first value, then selects the effect with the
        // initial uuid and moves the video to its start.
        selectEffectBarrier.observeForever(object : Observer<Event<Unit>> {
            override fun onChanged(value: Event<Unit>) {
                selectEffectBarrier.removeObserver(this)
                val selectedEffect = currentEffects.firstOrNull { it.uuid == initialSelectedEffectUuid }
                // With no effect matching the initial uuid, nothing is selected.
                if (selectedEffect != null) {
                    selectEffect(selectedEffect)
                    setVideoPosition(selectedEffect.startOnTimelineMs.toInt(), true, false)
                }
            }
        })
    }

    private val currentBlurEffects: List<ObjectEffect.BlurEffect>
        get() = currentEffects.filterIsInstance<ObjectEffect.BlurEffect>()

    private val durationHelper = DurationHelper()

    /**
     * Converts total-timeline positions into time bundles, e.g. start 1000 and duration 2000 give
     * an end of 3000, each turned into a bundle over the ranges given to durationHelper in
     * prepare.
     */
    private fun createVisualTypedEffect(
        effectDrawable: VisualEffectDrawable,
        startMs: Int,
        durationMs: Int
    ): VisualTimedEffect {
        val startBundle = durationHelper.getTimeBundleFromTotalPosition(startMs)
        val endMs = startMs + durationMs
        val endBundle = durationHelper.getTimeBundleFromTotalPosition(endMs)

        return VisualTimedEffect(
            effectDrawable,
            startBundle,
            startMs,
            endBundle,
            endMs
        )
    }

    private fun createMaskBitmap(
        coordinates: ObjectEffectCoordinatesParams,
        type: ObjectEffect.BlurEffect.ShapeType
    ): Bitmap {
        // The mask matches the preferred video size; ALPHA_8 keeps only an alpha channel.
        val bitmap = Bitmap.createBitmap(
            getPreferredVideoSize().width,
            getPreferredVideoSize().height,
            Bitmap.Config.ALPHA_8
        )
        bitmap.drawBlurMask(coordinates, type)

        return bitmap
    }

    /**
     * A single matrix is reused by each addInRepository call.
     */
    private val transformationMatrix = Matrix()

    // keeps only effects of the given type unless all object effects are shown together
    private fun List<ObjectEffect>.filterType(effectType: Class<out ObjectEffect>) =
        if (objectEditorConfig.showObjectEffectsTogether) {
            this
        } else {
            // Matches the exact class, so a subclass of effectType does not pass.
            filter { it::class.java == effectType }
        }

    private fun updateMaskBitmap(blurEffect: ObjectEffect.BlurEffect) {
        // Draws onto the existing mask bitmap rather than creating a new one.
        blurEffect.maskBitmap.drawBlurMask(blurEffect.coordinatesParams, blurEffect.type)
    }

    private fun addInRepository(blurEffect: ObjectEffect.BlurEffect) {
        val effectRect = RectParams()
        val coordinates = blurEffect.coordinatesParams

        effectRect.setCoordinates(
            coordinates.x,
            coordinates.y,
            coordinates.width,
            coordinates.height,
            coordinates.scale,
            coordinates.rotation,
            transformationMatrix
        )
        // Any old entry with the same uuid is removed first, so repeated calls keep one repository
        // entry per blur effect.
        effectsRepository.removeEffect(blurEffect.uuid.uuid)
        effectsRepository.addEffect(
            createVisualTypedEffect(
                VideoEffectsHelper.createBlurEffect(
                    blurEffect.uuid.uuid,
                    blurEffect.maskBitmap,
                    effectRect,
                    blurEffect.squareSize
                ),
                blurEffect.startOnTimelineMs.toInt(),
                blurEffect.effectDurationMs.toInt()
            )
        )
    }

    private fun getCaptionsEffects(effects: List<ObjectEffect>): List<ObjectEffect.TextEffect> {
        // The cast holds because only caption effects pass the filter before it.
        return effects.filter { it.isCaptionEffect() }.map { it as ObjectEffect.TextEffect }
    }

    private fun updateInRepository(blurEffect: ObjectEffect.BlurEffect) {
        effectsRepository.findEffect(blurEffect.uuid.uuid)?.let {
            val drawable = it.drawable
            // Only drawables that can reload their mask are updated; when no effect is found,
            // nothing happens.
            if (drawable is MaskReloader) {
                drawable.requestMaskReload()
                effectsRepository.updateEffect(it)
            }
        }
    }

    private fun createCaptionsBitmap(
        captionText: String,
        textAlignment: TextOnVideoAlignment,
        typeFaceIndex: Int,
        isTextFillBackground: Boolean,
        @ColorRes currentForegroundTextColorRes: Int,
        @ColorRes currentBackgroundTextColorRes: Int
    ): Bitmap {
        // Text is drawn at size 80 with the typeface at the given index; an index outside fonts
        // throws.
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 80f
            color = ContextCompat.getColor(context, currentForegroundTextColorRes)
            typeface = fonts[typeFaceIndex].typeface
        }
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, currentBackgroundTextColorRes)
        }
        val (leftMargin, rightMargin) = 15f to 15f
        // The text is first split into lines of at most 20 characters, then drawn with 15-pixel
        // side margins.
        return splitLongText(captionText).multipleTextAsBitmap(
            textPaint,
            backgroundPaint,
            isTextFillBackground,
            textAlignment.value,
            leftMargin,
            rightMargin
        )
    }

    /**
     * Returns (text color, background color); with fill background the chosen color is the
     * background, otherwise it is the text color, and the other color is looked up from it.
     */
    private fun getCurrentTextColorRes(isTextFillBackground: Boolean, selectedColor: Int): Pair<Int, Int> = if (isTextFillBackground)
        colorProvider.findColorResource(selectedColor, false) to selectedColor
    else selectedColor to colorProvider.findColorResource(selectedColor, true)

    private fun calculateTimelineIndexForCaptions(currentEffects: List<ObjectEffect>): Int {
        // Reuses the row of an existing caption. Otherwise it takes the row below the highest one:
        // count 3 and max index 1 give 2; when that max is already the last row, a row is added
        // first (count 2, max 1 gives count 3, index 2). No effects give 0.
        return currentEffects.firstOrNull { it.isCaptionEffect() }?.timelineIndex ?: (currentEffects.maxOfOrNull { it.timelineIndex } ?: -1).let { result ->
            if (result >= timelineCount - 1) {
                _timelineCount++
                timelineCount - 1
            } else result + 1
        }
    }

    /**
     * Build default captions style.
     *
     * @return default [CaptionsStyle] instance
     */
    private fun buildDefaultCaptionStyle() = CaptionsStyle(
        alignment = TextOnVideoAlignment.DEFAULT,
        typeFaceIndex = 0,
        isTextFillBackground = false,
        selectedColorRes = colorProvider.getDefaultForegroundColorResource()
    )
}
