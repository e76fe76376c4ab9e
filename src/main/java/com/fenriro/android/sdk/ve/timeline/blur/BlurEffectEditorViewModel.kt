/*
 * Edits blur regions on a video timeline, alongside the text and sticker object effects it loads
 * from the same editing session. prepare hands the video ranges to a DurationHelper and then
 * restores saved effects from the session params file on the IO dispatcher. On the main
 * dispatcher, the restored list becomes both the initialEffects snapshot and the current list, and
 * each blur is registered in effectsRepository as a timed visual effect. Coordinate and timing
 * edits on a blur redraw its mask bitmap, write new start and end time bundles into the repository
 * entry and ask its drawable to reload the mask. The row count lives in _timelineCount: it grows
 * when no existing row fits a new effect and shrinks through updateTimelineCount. saveEffects and
 * discardChanges diff the current list against initialEffects to decide which effect files to
 * delete before serializing or re-applying.
 */
package com.fenriro.android.sdk.ve.timeline.blur

import android.content.Context
import android.graphics.Matrix
import android.os.ParcelUuid
import android.util.Size
import android.view.SurfaceHolder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenriro.android.sdk.ve.timeline.ObjectTimelineBaseViewModel
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.TimelineBaseViewModel
import com.fenriro.android.sdk.ve.timeline.blur.data.BlurEditorActionProvider
import com.fenriro.android.sdk.ve.timeline.domain.EffectError
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorActionButton
import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorConfig
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.AspectRatioProvider
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.effects.ve.blur.MaskReloader
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.ext.setCoordinates
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.SessionJsonSerializerHelper
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableEffectParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.getCenterEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.isCaptionEffect
import com.fenriro.sdk.veui.ext.createBlurMaskBitmap
import com.fenriro.sdk.veui.ext.drawBlurMask
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Relies on the base class for currentEffects, selectedEffect, playerPositionMsData and
 * setEffectListInternal, and adds the blur-specific row handling and repository syncing on top of
 * them.
 */
internal class BlurEffectEditorViewModel(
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
    val objectEditorConfig: ObjectEditorConfig,
    val confirmationDialogProvider: ConfirmationDialogProvider,
    private val actionsProvider: BlurEditorActionProvider,
    thumbCollectorsCache: ThumbCollectorsCache,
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
    /**
     * Uuid that restoreEffects prefers when choosing which restored blur to select. It is only
     * read in the main-dispatcher part of the restore, so it must be set before that part runs;
     * otherwise the first restored blur is selected.
     */
    private var initialSelectedEffect: ParcelUuid? = null

    /**
     * Row count of the timeline. It starts at the configured initial count, is raised by
     * calculateTimelineIndex, incrementTimelineCount and restoreEffects, and is lowered by
     * updateTimelineCount.
     */
    private var _timelineCount: Int = objectEditorConfig.objectInitialTimelineCount
    override val timelineCount: Int
        get() = _timelineCount

    /**
     * Posted by handleOnBackPressed and wrapped in Event so the observer can react to a single
     * press.
     */
    private val _backPressedData = MutableLiveData<Event<Boolean>>()
    val backPressedData: LiveData<Event<Boolean>>
        get() = _backPressedData

    var objectEffectAreaSize = Size(0, 0)

    /**
     * Converts total-timeline positions into TimeBundle values. It needs setVideoRanges from
     * prepare before any repository effect is created or updated.
     */
    private val durationHelper = DurationHelper()
    /**
     * One matrix is reused by every addInRepository call instead of allocating one per effect.
     */
    private val transformationMatrix = Matrix()

    /**
     * Effects as they were when the restore finished; it stays empty until then. containsChanges,
     * shouldDeleteEffectFile, saveEffects and discardChanges all diff against this list.
     */
    private var initialEffects: List<ObjectEffect> = emptyList()

    override val thumbCollectorName = TAG

    /**
     * Video ranges are set before the restore is launched, so the time bundles computed while
     * registering restored blurs use them. The restore runs in viewModelScope, so this method
     * returns before any effect is loaded.
     */
    override fun prepare(surfaceHolder: SurfaceHolder, videoRanges: List<VideoRecordRange>) {
        super.prepare(surfaceHolder, videoRanges)
        durationHelper.setVideoRanges(videoRanges)
        viewModelScope.launch {
            restoreEffects()
        }
    }

    /**
     * A file is deleted only for an effect that does not appear in initialEffects, so effects
     * loaded from the session keep their files.
     */
    override fun shouldDeleteEffectFile(effect: ObjectEffect) =
        effect !in initialEffects

    /**
     * Checks the time left between the playhead and the end of the video, with a null position
     * read as 0. Example: total 10000, position 9500 and minimum 1000 give 500 < 1000, so the
     * result is InvalidDurationError.
     */
    override fun getPossibleAddEffectError(): EffectError? {
        val minDurationMs = objectEditorConfig.objectEffectMinDurationMs
        val durationMs = totalDurationMs - (playerPositionMsData.value ?: 0)
        return when {
            durationMs < minDurationMs -> {
                EffectError.InvalidDurationError
            }

            else -> {
                null
            }
        }
    }

    /**
     * Shifts every effect up by topOffset rows, so index 3 with offset 2 becomes 1. Types other
     * than text, sticker and blur are dropped from the result.
     */
    override fun updateEffectsIndexes(
        topOffset: Int,
        effects: List<ObjectEffect>,
    ) = effects.mapNotNull { effect ->
        val index = effect.timelineIndex
        when (effect) {
            is ObjectEffect.TextEffect ->
                effect.copy(timelineIndex = index - topOffset)
            is ObjectEffect.StickerEffect ->
                effect.copy(timelineIndex = index - topOffset)
            is ObjectEffect.BlurEffect ->
                effect.copy(timelineIndex = index - topOffset)
            else -> null
        }
    }

    /**
     * Only the blur with the matching uuid is flagged and becomes the selected effect, and every
     * other blur is cleared. Passing a text or sticker effect therefore just clears all blurs. The
     * flags are changed on the existing instances rather than on copies, so the identity check in
     * containsChanges does not count a selection as an edit. The rebuilt list puts the non-blur
     * effects first, in their existing order, and the blurs after them.
     */
    override fun selectEffect(effect: ObjectEffect) {
        val blurEffects = currentBlurEffects
        // Blur effects are updated in place and moved after the other effects
        val updatedBlurEffects = blurEffects
            .map { currentBlurEffect ->
                when {
                    currentBlurEffect.uuid == effect.uuid -> {
                        currentBlurEffect.selected = true
                        if (currentBlurEffect.selected) {
                            setSelectedEffect(currentBlurEffect)
                        }
                    }

                    else -> {
                        currentBlurEffect.selected = false
                    }
                }
                currentBlurEffect
            }

        setEffectListInternal(currentEffects.subtract(blurEffects).toList() + updatedBlurEffects)
    }

    /**
     * Lets the base clear its selection first, then clears the flag on each blur in place and
     * rebuilds the list in the same non-blur-then-blur order.
     */
    override fun removeEffectSelection() {
        super.removeEffectSelection()

        val blurEffects = currentBlurEffects
        blurEffects.forEach { currentBlurEffect ->
            currentBlurEffect.selected = false
        }

        setEffectListInternal(currentEffects.subtract(blurEffects).toList() + blurEffects)
    }

    /**
     * When the base finds no free row (null), a row is appended at the bottom and its index
     * returned. Example: count 3 becomes 4 and the result is 3.
     */
    override fun calculateTimelineIndex(
        currentEffects: List<ObjectEffect>,
        startPositionMs: Long,
        minDurationMs: Long,
    ): Int {
        val newIndexOrNull = super.calculateTimelineIndex(currentEffects, startPositionMs, minDurationMs)

        return if (newIndexOrNull == null) {
            _timelineCount += 1
            timelineCount - 1
        } else {
            newIndexOrNull
        }
    }

    /**
     * Trims empty rows above the topmost effect and below the bottommost effect, but only once the
     * count exceeds the configured initial count. Example: count 6, indexes {2, 3} and no new
     * timeline give top 2 and bottom 4, so ExcessLines(2, 2). withNewTimeline keeps one extra row
     * above. An empty list yields ExcessLines(0, count minus the initial count).
     */
    override fun updateTimelineCount(
        effects: List<ObjectEffect>,
        withNewTimeline: Boolean,
    ): TimelineBaseViewModel.ExcessLines {
        val excessLines = if (timelineCount > objectEditorConfig.objectInitialTimelineCount) {
            val newEffectsIndexes = effects.map { it.timelineIndex }

            val topIncrement = if (withNewTimeline) {
                (newEffectsIndexes.minOrNull() ?: 0) - 1
            } else {
                newEffectsIndexes.minOrNull() ?: 0
            }
            val bottomIncrement =
                (newEffectsIndexes.maxOrNull() ?: (objectEditorConfig.objectInitialTimelineCount - 1)) + 1

            TimelineBaseViewModel.ExcessLines(
                max(topIncrement, 0),
                timelineCount - bottomIncrement
            )
        } else {
            TimelineBaseViewModel.ExcessLines(0, 0)
        }

        // In the else branch ExcessLines(0, 0) is used, so the count is reduced here only when
        // rows were actually trimmed.
        _timelineCount -= excessLines.count

        return excessLines
    }

    /**
     * When the row is added at the top, every blur is moved down one index so it stays on the same
     * visual row. Text and sticker indexes are left as they are.
     */
    fun incrementTimelineCount(topIncrement: Boolean) {
        _timelineCount += 1

        if (topIncrement) {
            val blurEffects = currentBlurEffects
            val updatedEffects = blurEffects.map { blurEffect ->
                blurEffect.copy(timelineIndex = blurEffect.timelineIndex + 1)
            }

            setEffectListInternal(currentEffects.subtract(blurEffects).toList() + updatedEffects, true)
        }
    }

    fun onTimelineActionStarted() {
        // Haptic feedback at the start of a timeline action, lasting the configured duration.
        makeOneShotVibration(objectEditorConfig.objectEditorVibrateActionDurationMs)
    }

    val maxVisibleTimelineCount: Int
        get() = objectEditorConfig.objectMaxVisibleTimelineCount

    val minEffectDurationMs: Long
        get() = objectEditorConfig.objectEffectMinDurationMs

    /**
     * Caption effects are skipped here because they go through updateCaptionsCoordinates. Other
     * supported types are copied with the new coordinates and a fresh creation timestamp, so the
     * new instance counts as a change in containsChanges. Unsupported types return without any
     * update.
     */
    fun updateEffectCoordinates(
        effect: ObjectEffect,
        coordinatesParams: ObjectEffectCoordinatesParams,
    ) {
        if (!effect.isCaptionEffect()) {
            val newEffect = when (effect) {
                is ObjectEffect.TextEffect -> effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                )

                is ObjectEffect.StickerEffect -> effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                )

                is ObjectEffect.BlurEffect -> effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                ).also {
                    // The mask is redrawn for the new coordinates before updateEffect runs, so the
                    // mask reload requested in updateInRepository picks up the new shape.
                    updateMaskBitmap(it)
                }

                else -> return
            }
            updateEffect(newEffect)
        }
    }

    /**
     * For a blur, the repository entry gets the new timing before the base updates the list. The
     * return value is whatever the base returns.
     */
    override fun updateEffect(effect: ObjectEffect): Boolean {
        if (effect is ObjectEffect.BlurEffect) {
            updateInRepository(effect)
        }
        return super.updateEffect(effect)
    }

    /**
     * With no selection nothing happens. Otherwise the repository entry is removed by uuid before
     * the base removes the effect from the list.
     */
    override fun deleteSelectedEffect() {
        val blurEffect = selectedEffect.value ?: return
        effectsRepository.removeEffect(blurEffect.uuid.uuid)

        super.deleteSelectedEffect()
    }

    fun handleOnBackPressed() {
        _backPressedData.value = Event(true)
    }

    /**
     * A size difference alone counts as a change. Otherwise the lists are compared pairwise in
     * order, so a reordering counts as well, while in-place flag changes such as selection do not.
     */
    fun containsChanges(): Boolean {
        if (currentEffects.size != initialEffects.size) {
            return true
        }

        // Effects are compared by identity
        return currentEffects.zip(initialEffects).any { (lhs, rhs) -> lhs !== rhs }
    }

    /**
     * Blocks the calling thread until the work finishes. First it deletes the files of effects
     * removed this session, then it writes the whole current list to the session params file on
     * the IO dispatcher.
     */
    fun saveEffects() = runBlocking {
        initialEffects.subtract(currentEffects).forEach { deletedEffect ->
            deleteEffectFile(deletedEffect)
        }
        serializeEffects(currentEffects)
    }

    /**
     * Deletes the files of effects added this session, then pushes each initial effect back
     * through updateEffect, which for blurs also rewrites their repository timing.
     */
    fun discardChanges() = runBlocking {
        currentEffects.subtract(initialEffects).forEach { addedEffect ->
            deleteEffectFile(addedEffect)
        }

        initialEffects.forEach { updateEffect(it) }
    }

    /**
     * The configured default length, capped at the video length. Example: total 3000 and default
     * 5000 give 3000. A total of 0 leaves the default uncapped.
     */
    private fun getNewEffectMinDurationMs(): Long =
        if (totalDurationMs != 0L) {
            min(totalDurationMs, objectEditorConfig.objectEffectDefaultDuration)
        } else {
            objectEditorConfig.objectEffectDefaultDuration
        }

    /**
     * Every action from the provider is wrapped as enabled.
     */
    fun getAvailableActions(): List<TimelineEffectEditorActionButton> {
        return actionsProvider.provide().map { action ->
            TimelineEffectEditorActionButton(action, true)
        }
    }

    /**
     * Order matters: the effect is registered in the repository and appended to the list before
     * selectEffect, which then moves it behind the non-blur effects and clears the flag on the
     * other blurs.
     */
    fun addBlurEffect(shapeType: ObjectEffect.BlurEffect.ShapeType) {
        val blurEffect = makeBlurEffect(shapeType)
        addInRepository(blurEffect)
        setEffectListInternal(currentEffects + blurEffect)
        selectEffect(blurEffect)
    }

    fun updateCaptionsCoordinates(
        effect: ObjectEffect,
        coordinatesParams: ObjectEffectCoordinatesParams,
    ) {
        // Only caption effects are handled here. They are forwarded to the base overload with the
        // old and new coordinates.
        if (effect.isCaptionEffect()) {
            updateCaptionsCoordinates(effect.coordinatesParams, coordinatesParams)
        }
    }

    fun setInitialSelectedEffect(effectUuid: ParcelUuid?) {
        initialSelectedEffect = effectUuid
    }

    /**
     * Entries of unknown type, and blurs with an unrecognized shape, are dropped by mapNotNull.
     * Blur masks are rebuilt from the preferred video size rather than loaded from the file.
     */
    private suspend fun restoreEffects() {
        withContext(CoroutineDispatcherProvider.IO) {
            val effectsParamsFile = sessionHelper.getSessionParamsFile()

            val deserializedEffects: List<SerializableEffectParams> =
                SessionJsonSerializer.deserializeTypedEffects(effectsParamsFile)
            val restoredEffects: List<ObjectEffect> = deserializedEffects.mapNotNull { params ->
                when (params) {
                    is SerializableObjectEffectParams.Blur ->
                        (params as SerializableObjectEffectParams.Blur).run {
                            when {
                                // The stored type value is matched against the known shapes. Any
                                // other value gives null, and that blur is skipped.
                                ObjectEffect.BlurEffect.ShapeType.isCircle(params.type) -> {
                                    ObjectEffect.BlurEffect.ShapeType.Circle
                                }

                                ObjectEffect.BlurEffect.ShapeType.isSquare(params.type) -> {
                                    ObjectEffect.BlurEffect.ShapeType.Square
                                }

                                else -> null
                            }
                                ?.let { shapeType ->
                                    ObjectEffect.BlurEffect(
                                        uuid = uuid,
                                        startOnTimelineMs = params.startOnTimelineMs,
                                        effectDurationMs = params.effectDurationMs,
                                        timelineIndex = timelineIndex,
                                        coordinatesParams = coordinatesParams,
                                        creationTimestampMs = creationTimestampMs,
                                        selected = false,
                                        title = title,
                                        titleIndex = titleIndex,
                                        type = shapeType,
                                        maskBitmap = createBlurMaskBitmap(
                                            getPreferredVideoSize().width,
                                            getPreferredVideoSize().height,
                                            coordinatesParams,
                                            shapeType
                                        ),
                                        squareSize = squareSize
                                    )
                                }
                        }

                    is SerializableObjectEffectParams.Text ->
                        (params as SerializableObjectEffectParams.Text).run {
                            ObjectEffect.TextEffect(
                                uuid = uuid,
                                startOnTimelineMs = params.startOnTimelineMs,
                                effectDurationMs = params.effectDurationMs,
                                timelineIndex = timelineIndex,
                                coordinatesParams = coordinatesParams,
                                creationTimestampMs = creationTimestampMs,
                                appearanceParams = appearanceParams,
                                bitmap = sessionHelper.getTextBitmap(bitmapUri)
                            )
                        }

                    is SerializableObjectEffectParams.Sticker ->
                        (params as SerializableObjectEffectParams.Sticker).run {
                            ObjectEffect.StickerEffect(
                                uuid = uuid,
                                startOnTimelineMs = params.startOnTimelineMs,
                                effectDurationMs = params.effectDurationMs,
                                timelineIndex = timelineIndex,
                                coordinatesParams = coordinatesParams,
                                creationTimestampMs = creationTimestampMs,
                                uri = uri,
                                isHiRes = isHiRes,
                                title = title,
                                hiResUrl = hiResUrl
                            )
                        }

                    else -> null
                }
            }

            // Only blur rows affect the row count.
            val restoredBlurEffects = restoredEffects.filterIsInstance<ObjectEffect.BlurEffect>()

            // With no blurs this is -1, which leaves the count at the configured initial value.
            // Example: initial count 3 and a highest blur index of 4 give a count of 5.
            val maxTimelineIndex = restoredBlurEffects.maxByOrNull { it.timelineIndex }?.timelineIndex ?: -1
            _timelineCount =
                max(objectEditorConfig.objectInitialTimelineCount, maxTimelineIndex + 1)

            // State is only assigned on the main dispatcher. The selected flag is set on the very
            // instance stored in both initialEffects and the list, so containsChanges reports
            // false right after the restore.
            withContext(CoroutineDispatcherProvider.main) {
                initialEffects = restoredEffects
                if (restoredBlurEffects.isNotEmpty()) {
                    val selectedBlurEffect = restoredBlurEffects
                        .firstOrNull { it.uuid == initialSelectedEffect }
                        ?: restoredBlurEffects.first()
                    setSelectedEffect(selectedBlurEffect)
                    selectedBlurEffect.selected = true
                }

                setEffectListInternal(restoredEffects)
                // Each restored blur is registered in the repository. addInRepository first
                // removes any entry with the same uuid, so a repeated restore does not add
                // duplicates.
                currentBlurEffects.forEach { blurEffect ->
                    addInRepository(blurEffect)
                }
            }
        }
    }

    /**
     * Converts the effects through the serializer helper and overwrites the session params file on
     * the IO dispatcher.
     */
    private suspend fun serializeEffects(sources: List<ObjectEffect>): Unit =
        withContext(CoroutineDispatcherProvider.IO) {
            val effectsParamsFile = sessionHelper.getSessionParamsFile()
            val serializableEffects =
                SessionJsonSerializerHelper.prepareObjectEffectsForSerialization(sources, sessionHelper)
            SessionJsonSerializer.serializeObjectEffects(effectsParamsFile, serializableEffects)
        }

    /**
     * Recomputed on every access, keeping the order of currentEffects.
     */
    private val currentBlurEffects: List<ObjectEffect.BlurEffect>
        get() = currentEffects.filterIsInstance<ObjectEffect.BlurEffect>()

    /**
     * The new blur starts at the playhead, has a square size taken from dimens and is centered in
     * the preferred video size. Its row is chosen among blur effects only, and the override above
     * always yields a row, adding one when needed. The title index is one past the highest
     * existing one, so {1, 3} gives 4 and an empty list gives 1; gaps are not reused.
     */
    private fun makeBlurEffect(type: ObjectEffect.BlurEffect.ShapeType): ObjectEffect.BlurEffect {
        val currentPositionMs = (playerPositionMsData.value ?: 0).toLong()
        val defaultBlurEffectSize =
            context.resources.getDimensionPixelSize(R.dimen.blur_effect_size).let { size ->
                size to size
            }
        val timelineIndex = calculateTimelineIndex(
            currentBlurEffects, currentPositionMs, getNewEffectMinDurationMs()
        )!!
        val maxTitleIndex = currentBlurEffects
            .maxOfOrNull { it.titleIndex }
            ?.let { it + 1 } ?: 1
        val effectName = context.getString(R.string.action_blur_effect_title, maxTitleIndex)
        val defaultSquareSize =
            context.resources.getDimensionPixelSize(R.dimen.blur_square_size)

        val coordinatesParams = getCenterEffectCoordinatesParams(
            width = defaultBlurEffectSize.first,
            height = defaultBlurEffectSize.second,
            videoSize = this.getPreferredVideoSize()
        )

        return ObjectEffect.BlurEffect(
            uuid = ParcelUuid(UUID.randomUUID()),
            startOnTimelineMs = currentPositionMs,
            effectDurationMs = getNewEffectMinDurationMs(),
            timelineIndex = timelineIndex,
            title = effectName,
            titleIndex = maxTitleIndex,
            coordinatesParams = coordinatesParams,
            creationTimestampMs = System.currentTimeMillis(),
            selected = true,
            type = type,
            maskBitmap = createBlurMaskBitmap(
                getPreferredVideoSize().width,
                getPreferredVideoSize().height,
                coordinatesParams,
                type
            ),
            squareSize = defaultSquareSize,
        )
    }

    /**
     * Converts the effect's coordinates into RectParams through the shared matrix and builds the
     * blur drawable. It then removes any entry with the same uuid and adds a timed effect, so
     * repeated calls replace the entry instead of stacking them. Start and duration are narrowed
     * to Int milliseconds.
     */
    private fun addInRepository(blurEffect: ObjectEffect.BlurEffect) {
        val coordinateParams = RectParams()
        coordinateParams.setCoordinates(
            blurEffect.coordinatesParams.x,
            blurEffect.coordinatesParams.y,
            blurEffect.coordinatesParams.width,
            blurEffect.coordinatesParams.height,
            blurEffect.coordinatesParams.scale,
            blurEffect.coordinatesParams.rotation,
            transformationMatrix
        )
        val blurEffectDrawable = VideoEffectsHelper.createBlurEffect(
            blurEffect.uuid.uuid,
            blurEffect.maskBitmap,
            coordinateParams,
            blurEffect.squareSize
        )

        effectsRepository.removeEffect(blurEffect.uuid.uuid)
        effectsRepository.addEffect(
            createVisualTypedEffect(
                blurEffectDrawable,
                blurEffect.startOnTimelineMs.toInt(),
                blurEffect.effectDurationMs.toInt()
            )
        )
    }

    /**
     * Does nothing when no entry exists for the uuid or when its drawable is not a MaskReloader.
     * Otherwise it rewrites the entry's start and end, for example start 2000 and duration 1500
     * give end 3500. It updates the repository and then asks the drawable to reload the redrawn
     * mask.
     */
    private fun updateInRepository(blurEffect: ObjectEffect.BlurEffect) {
        val effect =
            effectsRepository.findEffect(blurEffect.uuid.uuid) ?: return
        if (effect.drawable !is MaskReloader) {
            return
        }

        val startPositionMs = blurEffect.startOnTimelineMs.toInt()
        val endPositionMs = startPositionMs + blurEffect.effectDurationMs.toInt()
        val startTimeBundle =
            durationHelper.getTimeBundleFromTotalPosition(startPositionMs)

        val endTimeBundle =
            durationHelper.getTimeBundleFromTotalPosition(endPositionMs)

        effect.apply {
            setStart(startTimeBundle, startPositionMs)
            setEnd(endTimeBundle, endPositionMs)
        }

        effectsRepository.updateEffect(effect)
        (effect.drawable as MaskReloader).requestMaskReload()
    }

    /**
     * The end position is start plus duration, and both positions are converted to time bundles
     * through the video ranges set in prepare.
     */
    private fun createVisualTypedEffect(
        drawable: VisualEffectDrawable,
        startMs: Int,
        durationMs: Int,
    ): VisualTimedEffect {
        val startTimeBundle: TimeBundle =
            durationHelper.getTimeBundleFromTotalPosition(startMs)
        val endTimeBundle: TimeBundle =
            durationHelper.getTimeBundleFromTotalPosition(startMs + durationMs)

        return VisualTimedEffect(
            drawable,
            startTimeBundle,
            startMs,
            endTimeBundle,
            startMs + durationMs
        )
    }

    /**
     * Draws into the effect's existing bitmap rather than allocating a new one.
     */
    private fun updateMaskBitmap(blurEffect: ObjectEffect.BlurEffect) {
        blurEffect.maskBitmap.drawBlurMask(blurEffect.coordinatesParams, blurEffect.type)
    }

    companion object {
        /**
         * Also used as the thumb collector name.
         */
        private const val TAG = "BlurEditorViewModel"
    }
}
