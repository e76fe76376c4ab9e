package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.veui.ui.PlayState

/**
 * Start video playback coroutine
 *
 * Runs VE playback, updates state.
 * Can start playback from beginning.
 */
internal suspend fun EditorViewModel.startPlaybackCoroutine(
    needRestoreEffects: Boolean,
    restartPlayback: Boolean
) {
    arEffectHandler.prepareData()
    // Audio counts as applied when music was added or the video volume changed. No state is posted
    // while restoration runs.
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

    // Effects are restored before the seek and play calls below.
    if (needRestoreEffects) {
        restoreEffects()
    }

    // A restart, or no published position yet, starts playback from 0.
    val currentPosition = if (restartPlayback) {
        0
    } else {
        editorPositionUpdateData.value ?: 0
    }
    videoPlayer?.seekTo(currentPosition)
    videoPlayer?.play(true)
    playState.value = PlayState.PLAYING
}
