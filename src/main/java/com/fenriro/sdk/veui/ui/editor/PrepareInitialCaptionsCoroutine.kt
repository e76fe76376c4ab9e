package com.fenriro.sdk.veui.ui.editor

import android.util.Log
import androidx.lifecycle.viewModelScope

/**
 * Prepare initial captions when editor opens
 *
 * Clean previous captions and audio. Upload captions.
 */
internal suspend fun EditorViewModel.prepareInitialCaptionsCoroutine(listOfVideoRecords: List<VideoPlayerRecord>) {
    // Old captions audio is cleared and awaited first, so the upload never overlaps that cleanup.
    clearPreviousCaptionsAudioAsync().await()
    Log.d("EditorViewModel", "Prepare initial captions")
    captionsProcess.upload(
        viewModelScope,
        captionsPreference.getCaptionsLanguage(),
        listOfVideoRecords
    )
}
