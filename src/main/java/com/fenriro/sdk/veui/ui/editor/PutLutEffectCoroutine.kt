package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Put LUT effect coroutine
 *
 * Creates LUT effect instance, puts in Video Editor
 */
internal suspend fun EditorViewModel.putLutEffectCoroutine(arEffect: ArEffect) {
    // coroutineScope waits for the async block, so this runs in sequence. If createEffectDrawable
    // fails, the error propagates here and no effect is added.
    val effectDrawable: VisualEffectDrawable = coroutineScope {
        val effectDrawableDeferred = async {
            createEffectDrawable(arEffect, this@putLutEffectCoroutine)
        }
        effectDrawableDeferred.await()
    }

    val visualTimedEffect = VisualTimedEffect(effectDrawable)
    effectsRepository.addEffect(visualTimedEffect)

    // Posted after addEffect, so the state includes the new LUT. Nothing is posted while
    // restoration runs.
    if (!isEffectRestorationInProgress.get()) {
        val appliedEffectsState = AppliedEffectsState(
            mColorEffects = effectsRepository.containsColorEffect(),
            mTimeEffects = effectsRepository.containsTimeEffect(),
            mVisualEffects = effectsRepository.containsVisualEffect(),
            mMaskEffects = effectsRepository.containsMaskEffect(),
            mAudioEffects = appliedMusicEffects.isNotEmpty() || effectsRepository.videoVolumeHasChanged(),
            mTextEffects = effectsRepository.containsTextEffect(),
            mStickerEffects = effectsRepository.containsStickerEffect(),
            mNewArEffects = containsInteractionEffect(),
            mBlurEffect = effectsRepository.containsBlurEffect(),
            mCaptionsStyle = effectsRepository.containsCaptionsEffect(),
        )
        appliedEffectsStateData.postValue(appliedEffectsState)
    }
}
