package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams

internal suspend fun EditorViewModel.restoreEffects(
    serializedEditorEffects: SessionJsonSerializer.SerializedEditorEffects
) {
    // Clear the repository, object effects and history first, so restored effects replace the
    // current ones instead of adding to them.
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
    // Masks go only to the mask deserializer and are left out of the typed visual effects below.
    maskEffectsDeserialization.setEffects(restoredMaskEffects)

    // subtract returns a set, so duplicate entries collapse into one; params that
    // convertToTypedEffect cannot convert are dropped.
    val restoredVisualEffects = responseVisualEffects.subtract(restoredMaskEffects.toSet()).mapNotNull { effectParams ->
        convertToTypedEffect(effectParams)
    }

    // Sorting by creation timestamp re-adds object effects in the order they were first created;
    // effects that come back null are dropped.
    val restoredObjectEffects = serializedEditorEffects.objectEffects
        .sortedBy { it.creationTimestampMs }
        .mapNotNull { objectEffectParams ->
            when (objectEffectParams) {
                is SerializableObjectEffectParams.Sticker -> {
                    putStickerEffect(
                        uuid = objectEffectParams.uuid,
                        effectUri = objectEffectParams.uri,
                        coordinatesParams = objectEffectParams.coordinatesParams,
                        title = objectEffectParams.title,
                        startOnTimelineMs = objectEffectParams.startOnTimelineMs,
                        effectDurationMs = objectEffectParams.effectDurationMs,
                        timelineIndex = objectEffectParams.timelineIndex,
                        creationTimestampMs = objectEffectParams.creationTimestampMs,
                        isHiResEnabled = objectEffectParams.isHiRes,
                        hiResItemUri = objectEffectParams.hiResUrl,
                    )
                }

                is SerializableObjectEffectParams.Text -> {
                    restoreTextEffect(objectEffectParams)
                }

                is SerializableObjectEffectParams.Blur -> {
                    // A blur whose mask bitmap cannot be obtained is skipped entirely.
                    getBlurMaskBitmap(objectEffectParams)?.let { blurMaskBitmap ->
                        putBlurEffect(
                            uuid = objectEffectParams.uuid,
                            blurMaskBitmap = blurMaskBitmap,
                            coordinatesParams = objectEffectParams.coordinatesParams,
                            startOnTimelineMs = objectEffectParams.startOnTimelineMs,
                            effectDurationMs = objectEffectParams.effectDurationMs,
                            timelineIndex = objectEffectParams.timelineIndex,
                            creationTimestampMs = objectEffectParams.creationTimestampMs,
                            blurTitle = objectEffectParams.title,
                            blurTitleIndex = objectEffectParams.titleIndex,
                            blurType = objectEffectParams.type,
                            squareSize = objectEffectParams.squareSize,
                        )
                    }
                }
            }
        }

    // Music effects go straight into the repository and are not part of the combined list below.
    val restoredMusicEffects = toEditorMusicEffect(serializedEditorEffects.musicEffects)
    effectsRepository.setMusicEffects(restoredMusicEffects)

    // Visual effects come before object effects in the combined list that is added to the
    // repository.
    val restoredEffects = (restoredVisualEffects + restoredObjectEffects)
    // Drawable types 3 and 1 are registered with the action effects helper
    restoredEffects
        .filter { it.drawable.type == 3 || it.drawable.type == 1 }
        .forEach { timedEffect ->
            actionEffectsHelper?.put(timedEffect.drawable, timedEffect.drawable.type)
        }

    // The effects are added only after the action effects helper has been given the drawables of
    // type 3 and 1.
    effectsRepository.addEffects(restoredEffects)
    isEffectRestorationInProgress.set(false)
    if (!isEffectRestorationInProgress.get()) {
        appliedEffectsStateData.postValue(
            EditorViewModel.AppliedEffectsState(
                color = effectsRepository.containsColorEffect(),
                speed = effectsRepository.containsTimeEffect(),
                visual = effectsRepository.containsVisualEffect(),
                mask = effectsRepository.containsMaskEffect(),
                music = appliedMusicEffects.isNotEmpty() || effectsRepository.videoVolumeHasChanged(),
                text = effectsRepository.containsTextEffect(),
                sticker = effectsRepository.containsStickerEffect(),
                interaction = containsInteractionEffect(),
                blur = effectsRepository.containsBlurEffect(),
                cc = effectsRepository.containsCaptionsEffect(),
            )
        )
    }

    effectsWaitLoadingJob?.cancel()

    // This runs last, after the repository and the applied-effects state have been updated.
    _waitingState.value = EditorViewModel.WaitingState.EffectsLoaded
}
