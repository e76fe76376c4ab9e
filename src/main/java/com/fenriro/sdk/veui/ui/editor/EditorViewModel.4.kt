package com.fenriro.sdk.veui.ui.editor

import android.view.SurfaceHolder
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.calculateDuration
import com.fenriro.sdk.ve.domain.isPipApplied
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.ActionEffectsHelper
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import com.fenriro.sdk.veui.ui.PlayState
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Stack
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.EmptyCoroutineContext

class EditorViewModel(
    private val arEffectHandler: EditorAREffectHandler,
    private val sessionHelper: EditorSessionHelper,
    private val videoPlayerProvider: VideoPlayerProvider,
    val effectsRepository: EffectsRepository,
    private val playerScaleType: PlayerScaleType
) : EditorBaseViewModel(), VideoThumbsMessageConsumer {

    companion object {
        /**
         * Lut effect id
         */
        private const val COLOR_EFFECT_ID = 1000

        private const val VISUAL_EFFECT_ID = 1001

        private const val MUSIC_EFFECT_ID = 2001

        private const val TIME_EFFECT_ID = 2002
    }

    internal var effectsSerializationEnabled = false

    internal val isEffectRestorationInProgress = AtomicBoolean(false)

    val appliedEffectsStateData = MutableLiveData<AppliedEffectsState>()

    private val editorApplyingEffect = MutableLiveData<UUID?>()
    private val editorTotalDurationData = MutableLiveData<Int>()
    private val effectsAppliedData = MutableLiveData<Boolean>(false)
    private val playerExceptionData = MutableLiveData<Event<PlaybackError>>()
    val playState = MutableLiveData<PlayState>()
    private val effectHistoryData = MutableLiveData<Stack<ArrayList<TimeLineEntryPosition>>>()
    private val objectsEffectsData = MutableLiveData<Set<ObjectEffect>>()


    private var isPipApplied: Boolean = false

    /**
     * Current player
     */
    var videoPlayer: VideoPlayer? = null

    var actionEffectsHelper: ActionEffectsHelper? = null

    //stacks for storing position of the added effects for undo action
    private var visualEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var maskEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var timeEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()


    private var lastColorEffect: ArEffect? = null

    private val durationHelper = DurationHelper()

    private val videoPlayerCallback = object : VideoPlayer.Callback {

        override fun onTotalDurationChanged(milliTotalDuration: Float) {
            // The float duration is truncated, so 1234.9 ms becomes 1234.
            editorTotalDurationData.postValue(milliTotalDuration.toInt())
        }

        override fun onPositionChanged(playedDuration: Int) {
            // Positions are only forwarded while playing, so seeks made while paused or while the
            // user is dragging the timeline are not posted.
            if (playState.value == PlayState.PLAYING) {
                durationHelper.post(playedDuration)
            }
        }

        override fun onEndPlayback() {
            // Reaching the end pauses playback and sets the state to PAUSED through pauseVideo.
            pauseVideo()
        }

        override fun onEffectsError(t: Throwable) {
        }

        override fun onEffectsReady() {
        }

        override fun onPlayerError(t: Throwable?) {
            playerExceptionData.value = Event(PlaybackError.Playback)
        }
    }

    private val maskEffectsListener = object : VideoPlayer.MaskEffectsListener {
        override fun onMaskRequested(maskToBeLoadedChangedCallback: BooleanConsumer?) {
            // Reports that no mask model has to be loaded
            maskToBeLoadedChangedCallback?.onChanged(false)
        }

        override fun onMaskDownloadFailed(errorMessage: String?) {
        }
    }

    /**
     * Passes effects changed in the repository to the video player.
     */
    private val onEffectsChangedCallback: (Effects) -> Unit =
        { effects ->
            videoPlayer?.setEffects(effects.toList())
        }

    private val onMusicEffectsChangedCallback: (List<MusicEffect>) -> Unit =
        { effects ->
            videoPlayer?.setMusicEffects(effects)
        }

    fun onOpen(surfaceHolder: SurfaceHolder, videoRanges: List<VideoRecordRange>) {
        isPipApplied = videoRanges.isPipApplied()

        prepareInitialCaptions(videoRanges)

        videoPlayer = videoPlayerProvider.getInstance(preferredVideoSize).apply {

            // If the player is not prepared, nothing is configured and no callbacks are
            // registered. Only the Init error is reported.
            if (isPrepared) {
                enableObjectEffects(false)
                setScaleType(playerScaleType)
                setCallback(videoPlayerCallback)
                setSurfaceHolder(surfaceHolder)

                // Setup playlist
                setVideoRanges(videoRanges, 0)

                // The current repository contents are pushed once here. Later changes reach the
                // player through the callbacks registered below.
                setEffects(effectsRepository.effects.toList())
                setMusicEffects(effectsRepository.musicEffects.toList())

                setMaskEffectsListener(maskEffectsListener)

                effectsRepository.addEffectsCallback(onEffectsChangedCallback)
                effectsRepository.addMusicEffectsCallback(onMusicEffectsChangedCallback)

                durationHelper.setVideoRanges(videoRanges)
                val duration = calculateDuration(videoRanges)
                editorTotalDurationData.value = duration.toInt()
            } else {
                playerExceptionData.value =
                    Event(PlaybackError.Init)
            }
        }
    }

    /**
     * Unlike onOpen, this does not recompute the pip flag or captions, and does not reset
     * durationHelper or the total duration. Those keep their earlier values.
     */
    fun onReOpen(surfaceHolder: SurfaceHolder, videoRanges: List<VideoRecordRange>) {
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

        effectsSerializationEnabled = true

        viewModelScope.launch(EmptyCoroutineContext) {
            if (needRestoreEffects) {
                val appliedEffectsState = AppliedEffectsState(
                    effectsRepository.containsColorEffect(),
                    effectsRepository.containsTimeEffect(),
                    effectsRepository.containsVisualEffect(),
                    effectsRepository.containsMaskEffect(),
                    getAppliedMusicEffects().isNotEmpty() || effectsRepository.videoVolumeHasChanged(),
                    effectsRepository.containsTextEffect(),
                    effectsRepository.containsStickerEffect(),
                    containsInteractionEffect(),
                    effectsRepository.containsBlurEffect(),
                    effectsRepository.containsCaptionsEffect()
                )

                // While this flag is set, onDetach and removeLutEffect skip posting their own
                // applied-effects state. It is cleared right after postValue returns, so it only
                // covers the posting call itself.
                isEffectRestorationInProgress.set(true)

                appliedEffectsStateData.postValue(appliedEffectsState)

                isEffectRestorationInProgress.set(false)
            }
            if (restartPlayback) {
                playVideo()
            }
        }
    }

    fun onDetach() {
        // Music effects are cleared before the state below is built, so its music flag is computed
        // after clearing.
        effectsRepository.setMusicEffects(emptyList())

        if (!isEffectRestorationInProgress.get()) {
            appliedEffectsStateData.postValue(
                AppliedEffectsState(
                    effectsRepository.containsColorEffect(),
                    effectsRepository.containsTimeEffect(),
                    effectsRepository.containsVisualEffect(),
                    effectsRepository.containsMaskEffect(),
                    getAppliedMusicEffects().isNotEmpty() || effectsRepository.videoVolumeHasChanged(),
                    effectsRepository.containsTextEffect(),
                    effectsRepository.containsStickerEffect(),
                    containsInteractionEffect(),
                    effectsRepository.containsBlurEffect(),
                    effectsRepository.containsCaptionsEffect()
                )
            )
        }
        destroyCaptions()
    }

    fun releaseResources(surfaceHolder: SurfaceHolder) {
        // The callbacks are removed before the player is released so that repository changes stop
        // reaching that player. The same lambda instances are passed here as in onOpen and
        // onReOpen, so removal matches them.
        effectsRepository.removeEffectsCallback(onEffectsChangedCallback)
        effectsRepository.removeMusicEffectsCallback(onMusicEffectsChangedCallback)

        stopVideoThumbsThread()

        videoPlayer?.clearSurfaceHolder(surfaceHolder)
        videoPlayer?.let { videoPlayerProvider.releaseInstance(it) }
        // After this, calls through videoPlayer?. do nothing until onOpen or onReOpen sets a new
        // player.
        videoPlayer = null
    }

    fun onStop() {
        videoPlayer?.pause()
        // The state is set to PAUSED even when no player exists.
        playState.value = PlayState.PAUSED
    }

    fun saveEffects() {
        serializeAllEffects()
    }

    /**
     * True if there are editor effects, object effects, applied music or a changed video volume.
     */
    internal fun containEffects() =
        effectsRepository.containsEditorEffects() || !objectsEffectsData.value.isNullOrEmpty()
                || getAppliedMusicEffects().isNotEmpty() || effectsRepository.videoVolumeHasChanged()

    /**
     * Returns a [Boolean] indicating whether any changes has been recorded since
     * Effects Controls has been opened.
     */
    fun containsVisualOrTimeEffectChanges() = actionEffectsHelper?.containsChanges() ?: false

    internal fun resetEffects() {
        effectsRepository.reset()
        timeEffectsHistoryStack.clear()
        visualEffectsHistoryStack.clear()
        maskEffectsHistoryStack.clear()
        // Every object effect must be a TimedEffect here, or the cast throws. Files are deleted
        // from the current value before the empty set is posted, because postValue applies later.
        objectsEffectsData.value?.forEach { deleteEffectFile(it as TimedEffect) }
        objectsEffectsData.postValue(emptySet())
        effectHistoryData.postValue(Stack())
        arEffectHandler.resetLastLutEffect()
    }

    /**
     * Any state other than PAUSED, including null and USER_TRACKING_TIMELINE, pauses.
     */
    fun togglePlay() = when (playState.value) {
        PlayState.PAUSED -> playVideo()
        else -> pauseVideo()
    }

    fun removeLutEffect() {
        // State is reposted only when removeLut reports that a LUT was actually removed.
        if (effectsRepository.removeLut()) {
            resetLastColorEffect()
            if (!isEffectRestorationInProgress.get()) {
                appliedEffectsStateData.postValue(
                    AppliedEffectsState(
                        effectsRepository.containsColorEffect(),
                        effectsRepository.containsTimeEffect(),
                        effectsRepository.containsVisualEffect(),
                        effectsRepository.containsMaskEffect(),
                        getAppliedMusicEffects().isNotEmpty() || effectsRepository.videoVolumeHasChanged(),
                        effectsRepository.containsTextEffect(),
                        effectsRepository.containsStickerEffect(),
                        containsInteractionEffect(),
                        effectsRepository.containsBlurEffect(),
                        effectsRepository.containsCaptionsEffect()
                    )
                )
            }
        }
    }

    fun userSeeksTo(progress: Int) {
        videoPlayer?.seekTo(progress)
        // While in this state, onPositionChanged does not forward positions.
        playState.value = PlayState.USER_TRACKING_TIMELINE
    }

    fun userStoppedTrackingTimeline() {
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
        // With no helper, this returns without changes. Code 10 removes the effect and 11 restores
        // it; other codes are ignored.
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
        // If the undone effect is no longer in the repository, nothing happens. Otherwise the
        // player seeks to the effect's start and pauses before the effect is removed.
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
        // The effect is removed only if it is the one currently being applied. Any other id is
        // ignored.
        if (editorApplyingEffect.value == effectId) {
            effectsRepository.removeEffect(effectId)
            editorApplyingEffect.postValue(null)
        }
    }

    /**
     * Visual maps to helper type 4, music to 1 and time to 3. Unknown ids do nothing.
     */
    fun prepareEditorEffects(effectTypeId: Int) = when (effectTypeId) {
        VISUAL_EFFECT_ID -> {
            loadPreviousEffects(effectTypeId, 4)
            checkForAppliedEffectsOfType(4)
            rewindPlayer()
        }
        MUSIC_EFFECT_ID -> {
            loadPreviousEffects(effectTypeId, 1)
            checkForAppliedEffectsOfType(1)
            rewindPlayer()
        }
        TIME_EFFECT_ID -> {
            loadPreviousEffects(effectTypeId, 3)
            checkForAppliedEffectsOfType(3)
            rewindPlayer()
        }
        COLOR_EFFECT_ID -> {
            lastColorEffect = arEffectHandler.getLastLutEffect()
            // With no helper, containsVisualOrTimeEffectChanges returns false, and undo and cancel
            // do nothing.
            actionEffectsHelper = null
            effectHistoryData.value = Stack()
        }
        else -> {

        }
    }

    /**
     * Sums playback durations and takes the highest speed. For example, ranges of 3000 ms at speed
     * 1 and 2000 ms at speed 2 give 5000 and 2. maxOf throws if the list is empty.
     */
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
        // The helper is built from the effects present before loadEffects runs, so later changes
        // can be compared against that snapshot.
        actionEffectsHelper = ActionEffectsHelper(getCurrentEffectsByType(menuId), type)
        loadEffects(menuId)
        effectHistoryData.value = getEffectsHistory(menuId)
    }

    /**
     * Seeks to the start, then pauses and marks the state as paused.
     */
    fun rewindPlayer() {
        videoPlayer?.seekTo(0)
        videoPlayer?.pause()
        playState.value = PlayState.PAUSED
    }
}
