package com.fenriro.sdk.veui.ui.editor

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.isCurrentDraftInEdit
import com.fenriro.sdk.core.effects.SpeedEffectDrawable
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.ui.ext.isEmpty
import com.fenriro.sdk.effects.ve.VideoEffectProvider
import com.fenriro.sdk.effects.ve.mask.MaskDrawable
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.ActionEffectsHelper
import com.fenriro.sdk.veui.domain.ColorGenerator
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import com.fenriro.sdk.veui.ext.deepCopy
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import java.util.Stack
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel : EditorBaseViewModel(),
    VideoThumbsMessageConsumer {

    // External dependencies:
    internal lateinit var context: Context
    internal lateinit var sessionHelper: EditorSessionHelper
    private lateinit var effectsRepository: EffectsRepository
    internal lateinit var draftManager: DraftManager
    private lateinit var colorGenerator: ColorGenerator
    internal var videoPlayer: VideoPlayer? = null
    internal var effectsSerializationEnabled: Boolean = true
    internal var actionEffectsHelper: ActionEffectsHelper? = null
    internal lateinit var sessionProvider: EditorSessionProvider

    // Object effects handling:
    private lateinit var objectsEffectsData: MutableLiveData<Set<ObjectEffect>>

    // History stacks of timeline entry positions per effect type:
    private var visualEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var timeEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()
    private var maskEffectsHistoryStack = Stack<ArrayList<TimeLineEntryPosition>>()

    private lateinit var durationHelper: DurationHelper

    // Drafts handling:
    internal lateinit var _waitingState: MutableStateFlow<WaitingState>

    private var draftWaitSavingJob: Job? = null
    private var closeDraftJob: Job? = null

    /**
     * A null type returns every music effect. The end is start plus duration, e.g. 1500 + 3000 =
     * 4500 ms.
     */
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
     * When serialization is disabled, the callback is never run.
     */
    internal fun serializeAllEffects(doAfterSerialization: () -> Unit = {}) {
        if (!effectsSerializationEnabled) return

        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            serializeAllEffectsCoroutine(doAfterSerialization)
        }
    }

    private fun serializeEffect(effect: ObjectEffect) {
        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            serializeEffectCoroutine(effect)
        }
    }

    private fun createVisualTypedEffect(drawable: VisualEffectDrawable, startMs: Int, durationMs: Int): VisualTimedEffect {
        val start = durationHelper.getTimeBundleFromTotalPosition(startMs)
        val end = durationHelper.getTimeBundleFromTotalPosition(startMs + durationMs)
        return VisualTimedEffect(drawable, start, startMs, end, startMs + durationMs)
    }

    private fun deleteEffectFile(effect: TimedEffect) {
        val stringUuid = effect.uuid.toString()
        // Deletes only the first file whose base name equals the UUID. Nothing happens if the
        // directory can't be listed.
        sessionHelper.moviesStorage.listFiles()?.firstOrNull {
            it.nameWithoutExtension == stringUuid
        }?.delete()
    }

    private fun createSpeedTypedEffect(drawable: SpeedEffectDrawable, startMs: Int, durationMs: Int): SpeedTimedEffect {
        val start = durationHelper.getTimeBundleFromTotalPosition(startMs)
        val end = durationHelper.getTimeBundleFromTotalPosition(startMs + durationMs)
        return SpeedTimedEffect(drawable, start, startMs, end, startMs + durationMs)
    }

    /**
     * The bitmap is loaded on IO. The effect is then put on the caller's dispatcher.
     */
    internal suspend fun restoreTextEffect(serializedEffect: SerializableObjectEffectParams.Text) =
        withContext(CoroutineDispatcherProvider.IO) {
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

    /**
     * Returns the launched Job without waiting for restoration to finish. Join it to wait.
     */
    internal suspend fun restoreEffects() = viewModelScope.launch(CoroutineDispatcherProvider.IO) {
        restoreEffectsCoroutine()
    }

    /**
     * Interaction effects are kept. All other object effects are removed.
     */
    internal fun removeAllObjectEffects() {
        (objectsEffectsData.value ?: setOf())
            .filter { it !is ObjectEffect.InteractionEffect }
            .forEach { effect -> removeObjectEffect(effect) }
    }

    /**
     * The volume is stored in the repository and also applied to the player when one is attached.
     */
    internal fun setVideoVolume(videoVolume: Float) {
        effectsRepository.setVideoVolume(videoVolume)
        videoPlayer?.setVolume(videoVolume)
    }

    internal fun convertToTypedEffect(effectInfo: SerializableTimedEffectParams): TypedTimedEffect<*>? {
        val typedEffectData = getEffectProvider(effectInfo)
        // Only these type codes are accepted. Type 8 gets a throwaway stack, so its effect is
        // still built but no timeline entry is kept for it.
        val historyStack = when (effectInfo.type) {
            3 -> timeEffectsHistoryStack
            1 -> visualEffectsHistoryStack
            4 -> maskEffectsHistoryStack
            8 -> Stack()
            else -> null
        }

        // An unknown type, or no provider for the effect, yields null and nothing is pushed.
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

        // Type 8 drawables add no timeline entry.
        if (effect.drawable.type != 8) {
            // Positions are fractions of total duration: start 2000 ms, duration 1000 ms, total
            // 10000 ms gives 0.2 to 0.3.
            val start = effect.startTotal.toFloat() / durationHelper.getTotalDuration()
            val end = (effectInfo.startOnTimelineMs + effectInfo.effectDurationMs).toFloat() / durationHelper.getTotalDuration()
            val color = if (typedEffectData is VideoEffectProvider) {
                ContextCompat.getColor(context, typedEffectData.colorRes)
            } else {
                // A mask's color is keyed on its effect URI. Other non-video providers get a
                // transparent entry.
                val appliedEffect = typedEffectData.provide()
                if (appliedEffect is MaskDrawable) {
                    colorGenerator.generateColor(appliedEffect.effectUri.toString())
                } else {
                    ContextCompat.getColor(context, R.color.transparent)
                }
            }
            val newEntry = TimeLineEntryPosition(start, end, color)
            // Each push is a full snapshot: a copy of the previous top plus the new entry. The top
            // therefore holds every entry, and popping restores the prior state.
            val list = if (historyStack.isEmpty()) ArrayList<TimeLineEntryPosition>()
                       else historyStack.peek()
            historyStack.add(list.deepCopy().also { it.add(newEntry) })
        }

        return effect
    }

    internal fun clearEffectsHistoryStack() {
        // Any pending action is cancelled before the history it relies on is cleared.
        actionEffectsHelper?.cancel()
        timeEffectsHistoryStack.clear()
        visualEffectsHistoryStack.clear()
        maskEffectsHistoryStack.clear()
    }

    internal fun shouldUpdateCurrentDraft() = isCurrentDraftInEdit(draftManager)

    // Drafts handling

    fun closeDraft(update: Boolean = false) {
        // The saving notification starts before the close coroutine, so waiting state is set
        // first.
        if (update) {
            launchDraftSavingNotifyJob()
        }
        closeDraftJob = viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            closeDraftCoroutine(update)
        }
    }

    internal fun updateCurrentDraft(): Draft {
        val current = draftManager.current.value
        // A draft without a parent is returned as is and not saved again.
        val parent = current.parent ?: return current
        // Detach the parent before deleting it, so current never refers to a deleted draft. Then
        // save a fresh copy.
        draftManager.update(current.copy(parent = null))
        draftManager.delete(parent)
        return saveCurrentDraft()
    }

    internal fun saveCurrentDraft(): Draft {
        launchDraftSavingNotifyJob()
        // The copy becomes the saved draft. It must not point to an older parent.
        val parent = draftManager.copy()
        draftManager.update(parent.copy(parent = null))
        val current = draftManager.current.value
        // The draft still in edit now refers to the saved copy.
        draftManager.update(current.copy(parent = parent))
        // The copy is made current only while parent effects are written, then current is
        // restored.
        draftManager.setCurrentDraft(parent)
        sessionProvider.updateParentEffects(sessionHelper.sessionParamsFile)
        // Passes true when the preview file is empty or the URI is not a file URI, since toFile
        // throws IllegalArgumentException for other schemes.
        draftManager.setCurrentDraft(
            current,
            try { current.preview.uri.toFile().isEmpty() } catch (e: IllegalArgumentException) { true }
        )
        // Saving ran synchronously, so the pending wait job is dropped and the saved state is
        // published at once.
        draftWaitSavingJob?.cancel()
        _waitingState.value = WaitingState.DraftSaved
        return parent
    }
}
