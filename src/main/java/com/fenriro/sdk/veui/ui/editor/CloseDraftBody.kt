package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.playback.VideoPlayer

import kotlin.collections.emptyList

internal fun EditorViewModel.closeDraftBody(update: Boolean) {
    val reset = {
        effectsRepository.reset()
        draftManager.resetPreviousDraft()
        _waitingState.value = EditorViewModel.WaitingState.DraftClosed
    }
    videoPlayer?.apply {
        setEffects(emptyList())
    }
    videoPlayer?.apply {
        setVideoRanges(emptyList())
    }

    // With update, the draft is saved only after serialization completes, and reset runs after the
    // save.
    if (update) {
        serializeAllEffects {
            updateCurrentDraft()
            reset()
        }
    } else {
        reset.invoke()
    }
}
