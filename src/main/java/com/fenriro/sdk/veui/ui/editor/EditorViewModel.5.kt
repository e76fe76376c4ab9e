package com.fenriro.sdk.veui.ui.editor

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.ParcelUuid
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.core.effects.SpeedEffectDrawable
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.effects.VisualMaskEffectDrawable
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.ext.setCoordinates
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.ActionEffectsHelper
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.StickerEffectCreationParams
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.getCenterEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import com.fenriro.sdk.veui.ui.PlayState
import java.util.Stack
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Methods that assign LiveData values with setValue must run on the main thread; only
 * handleAppliedEffects uses postValue and can be called from another thread.
 */
internal class EditorViewModel : EditorBaseViewModel(), VideoThumbsMessageConsumer {

    private var actionEffectsHelper: ActionEffectsHelper? = null
    private var applyingEffectToStop: UUID? = null
    private val sessionHelper: EditorSessionHelper
    val effectsRepository: EffectsRepository
    private val durationHelper: DurationHelper

    private val editorPositionUpdateData = MutableLiveData<Int>()
    private val editorApplyingEffect = MutableLiveData<UUID?>()
    private val editorTotalDurationData = MutableLiveData<Int>()
    private val effectsAppliedData = MutableLiveData<Boolean>()
    private val objectsEffectsData = MutableLiveData<Set<ObjectEffect>>()
    private var visualEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var maskEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var timeEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private val actionEventData = MutableLiveData<Event<NotEnoughSpaceEvent>>()
    private val playerState = MutableStateFlow(PlayerState.IDLE)
    private val isEffectRestorationInProgress = AtomicBoolean(false)
    /**
     * One matrix is shared by every setCoordinates call in this class, so those calls must not run
     * concurrently.
     */
    private val transformationMatrix = Matrix()
    internal var videoPlayer: VideoPlayer? = null
    val appliedEffectsStateData = MutableLiveData<AppliedEffectsState>()

    object NotEnoughSpaceEvent

    /**
     * Only visual, speed and mask drawables produce an effect; any other drawable leaves every
     * state unchanged.
     */
    fun startApplyingEffect(drawable: EffectDrawable) {
        // Speed effects stay off while an effect is being recorded and are turned back on in
        // stopApplyingEffectInternal.
        videoPlayer?.enableSpeedEffects(false)
        // With no position update received yet, recording starts at 0.
        val position = editorPositionUpdateData.value ?: 0
        val timeBundlePosition = durationHelper.getTimeBundleFromTotalPosition(position)
        val duration = durationHelper.totalDuration
        val timeBundleDuration = durationHelper.getTimeBundleFromTotalPosition(durationHelper.totalDuration)
        val effect: TypedTimedEffect? = when (drawable) {
            is VisualEffectDrawable -> VisualTimedEffect(drawable)
            is SpeedEffectDrawable -> SpeedTimedEffect(drawable)
            is VisualMaskEffectDrawable -> VisualTimedEffect(drawable)
            else -> null
        }?.apply {
            // The effect is open-ended: it runs from the current position to the end of the video
            // until the stop trims it. For example, a start at 5000 with a total of 12000 spans
            // 5000..12000 until the stop sets the end.
            setStart(timeBundlePosition, position)
            setEnd(timeBundleDuration, duration)
        }
        effect?.let {
            actionEffectsHelper?.put(drawable, drawable.type)
            effectsRepository.addEffect(it)
            editorApplyingEffect.value = it.provideUuid()
            videoPlayer?.play(false)
            effectsAppliedData.value = actionEffectsHelper?.containsAppliedEffects()?: false
        }
    }

    fun stopApplyingEffect() {
        // Returns when no effect is being recorded, so repeated stops do nothing.
        val uuid = editorApplyingEffect.value ?: return
        // While the player is still running the effect is finished later
        if (playerState.value == PlayerState.FINISHED || playerState.value == PlayerState.IDLE) {
            stopApplyingEffectInternal(uuid)
        } else {
            // Kept until the player reports a state that allows the stop to finish.
            applyingEffectToStop = uuid
        }
        // Playback pauses whether the stop happened now or was deferred.
        videoPlayer?.pause()
        playState.value = PlayState.PAUSED
    }

    fun restartVideo() {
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
        playState.value = PlayState.PLAYING_ALONG_WITH_EFFECT
    }

    fun handleAppliedEffects(effectTypeId: Int, history: Stack<ArrayList<TimeLineEntryPosition>>) {
        // Effect type ids: 2001 visual, 1001 mask, 2002 time
        when (effectTypeId) {
            // The history stack is replaced before the restoration check, so it is updated even
            // during restoration; only the state publication is skipped.
            2001 -> visualEffectsHistoryStack = history
            1001 -> maskEffectsHistoryStack = history
            2002 -> timeEffectsHistoryStack = history
        }
        if (isEffectRestorationInProgress.get()) return

        // An unknown type id changes no stack but still republishes the state.
        val filter = effectsRepository.containsColorEffect()
        val adjustment = effectsRepository.containsVisualEffect()
        val speed = effectsRepository.containsTimeEffect()
        // Music counts as applied when a track is present or the video volume differs from its
        // default.
        val music = getAppliedMusicEffects().isNotEmpty() || effectsRepository.videoVolumeHasChanged()
        val text = effectsRepository.containsTextEffect()
        val sticker = effectsRepository.containsStickerEffect()
        val interaction = containsInteractionEffect()
        val mask = effectsRepository.containsMaskEffect()
        val blur = effectsRepository.containsBlurEffect()
        val captions = effectsRepository.containsCaptionsEffect()
        appliedEffectsStateData.postValue(
            AppliedEffectsState(
                filter,
                speed,
                adjustment,
                mask,
                music,
                text,
                sticker,
                interaction,
                blur,
                captions,
            )
        )
    }

    private fun getAppliedMusicEffects() = effectsRepository.musicEffects

    private fun stopApplyingEffectInternal(effectUuid: UUID) {
        effectsRepository.findEffect(effectUuid)?.let { effect ->
            val position = max(editorPositionUpdateData.value ?: 0, 0)
            val timeStart = durationHelper.getTimeBundleFromTotalPosition(position)
            // Replaces the end set at start time with the position where recording stopped. For
            // example, an end of 12000 becomes 8000.
            effect.setEnd(timeStart, position)
            effectsRepository.updateEffect(effect)
        }

        // These run even when the effect is no longer in the repository, so the recording state is
        // always cleared.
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
        // Each call creates a new id, so the same bitmap added twice gives two separate effects.
        val uuid = ParcelUuid(UUID.randomUUID())

        // Starts at 0 with the total duration as its length and priority 0. If the total duration
        // is not known yet, the length is 0.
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

    /**
     * Registers the object effect, but the caller must add the returned effect to the repository.
     */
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
        val captionsFenriroEffect = VideoEffectsHelper.createCaptionsEffect(
            uuid = uuid.uuid,
            bitmap = bmp,
            rectParams = rectEffect
        )
        val effect = ObjectEffect.TextEffect(
            id = uuid,
            effectStartIntervalMs,
            effectDurationMs,
            priority,
            coordinatesParams,
            createTimeMs,
            appearanceParams,
            bmp,
            isCaptions = true
        )
        // The rect is filled after the effect has been created from it.
        setCoordinates(
            rect = rectEffect,
            x = coordinatesParams.x,
            y = coordinatesParams.y,
            w = coordinatesParams.width,
            h = coordinatesParams.height,
            s = coordinatesParams.scale,
            r = coordinatesParams.rotation,
            matrix = transformationMatrix
        )
        // With no set yet, the set holds only this effect. An equal effect is not added twice.
        objectsEffectsData.value = objectsEffectsData.value?.plus(effect) ?: setOf(effect)
        // Long to Int keeps only the low 32 bits, so this depends on millisecond values staying
        // below Int.MAX_VALUE.
        return createVisualTypedEffect(
            captionsFenriroEffect,
            effectStartIntervalMs.toInt(),
            effectDurationMs.toInt()
        )
    }

    /**
     * Same as putCaptionsEffect but with isCaptions false. The caller must add the returned effect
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
            id = uuid,
            effectStartIntervalMs,
            effectDurationMs,
            priority,
            coordinatesParams,
            createTimeMs,
            appearanceParams,
            bmp,
            isCaptions = false
        )
        setCoordinates(
            rect = rectEffect,
            x = coordinatesParams.x,
            y = coordinatesParams.y,
            w = coordinatesParams.width,
            h = coordinatesParams.height,
            s = coordinatesParams.scale,
            r = coordinatesParams.rotation,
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
        val list = objectsEffectsData.value?.toMutableSet() ?: mutableSetOf()
        // No scale is passed, so the helper's default scale is used.
        val posParams = getCenterEffectCoordinatesParams(
            width = params.width,
            height = params.height,
            videoSize = preferredVideoSize
        )
        val rectEffect = RectParams()
        val uuid = ParcelUuid(UUID.randomUUID())

        // If the GIF cannot be saved, NotEnoughSpaceEvent is raised and nothing is registered.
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
        setCoordinates(
            rect = rectEffect,
            x = posParams.x,
            y = posParams.y,
            w = posParams.width,
            h = posParams.height,
            s = posParams.scale,
            r = posParams.rotation,
            matrix = transformationMatrix
        )
        list.add(effect)
        // The repository effect is added before the object set is published.
        effectsRepository.addEffect(VisualTimedEffect(stickerFenriroEffect))
        objectsEffectsData.value = list

        // Runs only after the sticker has been registered with its saved URI.
        loadHiResGif(uuid, stickerUri, params.hiResUrl)
    }

    /**
     * Unlike putFullRangedStickerEffect, this does not add to the repository; the caller adds the
     * returned effect.
     */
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
        setCoordinates(
            rect = rectEffect,
            x = coordinatesParams.x,
            y = coordinatesParams.y,
            w = coordinatesParams.width,
            h = coordinatesParams.height,
            s = coordinatesParams.scale,
            r = coordinatesParams.rotation,
            matrix = transformationMatrix
        )
        list.add(effect)

        objectsEffectsData.value = list

        // A sticker that is already hi-res does not start another hi-res load.
        if (!isHiRes) loadHiResGif(uuid, stickerUri, hiResUrl)

        return createVisualTypedEffect(
            stickerFenriroEffect,
            effectStartIntervalMs.toInt(),
            effectDurationMs.toInt()
        )
    }

}
