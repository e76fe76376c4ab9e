package com.fenriro.sdk.veui.ui.editor

import android.util.Log

internal fun EditorViewModel.clearPreviousCaptionsAudioBody() {
    Log.d("EditorViewModel", "Clear previous captions audio files")
    // Deletes the files that clearCaptionsAudioFileEntry selects, through sessionHelper.
    sessionHelper.clearFiles(clearCaptionsAudioFileEntry)
}
